package com.tangosol.io.lh;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Properties;

/**
 * An LH file opened by a session: records read, written and deleted in the groups of its LH
 * table, advisory file, record and group locks, and selects.
 * <p>
 * A write rewrites the record's group in place: the group is read through F while M, which
 * trails F, writes the records back without the old one and with the new one at the end.
 */
class JLHFile
        implements LHFile
    {
    /**
     * Open the file on the table; the options are those of the selects made from it.
     */
    JLHFile(JLHSession Session, LHTable Table, Properties propOptions)
            throws LHException
        {
        this.Session = Session;
        this.Table   = Table;
        this.Options = propOptions;

        // Runs before the file is linked onto any list, so a failure here leaves no entry for
        // close() to remove.
        Table.InitializeFileUse();

        // Appended to the tail of the session's doubly linked list; close() unlinks it under the
        // same monitor.
        synchronized (Session.m_syncSessionObjectList)
            {
            SessionPrevious = Session.m_SessionFileListTail;
            if (SessionPrevious == null)
                Session.m_SessionFileListHead = this;
            else
                SessionPrevious.SessionNext = this;
            Session.m_SessionFileListTail = this;
            }
        // The table's files are closed when this queue and the table's select queue are both
        // empty.
        synchronized (Table.syncLHQueues)
            {
            TablePrevious = Table.LHFileQueueTail;
            if (TablePrevious == null)
                Table.LHFileQueueHead = this;
            else
                TablePrevious.TableNext = this;
            Table.LHFileQueueTail = this;
            }
        // Cleared once, by close(); every operation except getFileName and getGroupLockId checks
        // it first.
        bActive = true;
        }

    // ----- records --------------------------------------------------------

    /**
     * Return the record stored under the key, or null if there is none.
     */
    public byte[] readRecord(byte[] vKey)
            throws LHException
        {
        CheckActive();
        Table.InitializeFileUse();
        LHSubs D = LHSubs.InitData(Table);
        try
            {
            // A missing key gives null, whereas deleteRecord throws for one.
            return D.FindKeyId(vKey, false) ? D.ExtractRecord() : null;
            }
        finally
            {
            // TermData is reached on every path, including when FindKeyId throws.
            D.TermData();
            }
        }

    /**
     * Store the record under the key, replacing the one stored there.
     */
    public void writeRecord(byte[] vKey, byte[] vValue)
            throws LHException
        {
        // With fOld false, the old record is skipped over rather than copied out.
        Rewrite(vKey, vValue, false);
        }

    /**
     * Store the record under the key and return the one it replaced, or null. With fDowngrade,
     * this file's exclusive lock on the record becomes a shared one.
     */
    public byte[] updateRecord(byte[] vKey, byte[] vValue, boolean fDowngrade)
            throws LHException
        {
        byte[] vOld = Rewrite(vKey, vValue, true);
        // The downgrade comes after the rewrite has finished; if this file holds no lock on the
        // key, nothing changes.
        if (fDowngrade)
            {
            // Session monitor before table monitor, the same order as in every lock method here.
            synchronized (Session.syncLocks)
                {
                synchronized (Table.syncLocks)
                    {
                    // This is the same lock name that lockRecord uses for the key.
                    LHLock Lock = FindLock(RECORD + Latin1(vKey));
                    if (Lock != null)
                        Lock.exclusive = false;
                    }
                }
            }
        return vOld;
        }

    /**
     * Delete the record stored under the key.
     *
     * @throws LHRecordNotFoundException if no record has the key
     */
    public void deleteRecord(byte[] vKey)
            throws LHException
        {
        // A null value means delete, and Rewrite throws LHRecordNotFoundException when the key is
        // absent.
        Rewrite(vKey, null, false);
        }

    /**
     * Rewrite the group of the key without its record, and with the new one if it is given.
     *
     * @param vValue  the new record, or null to delete
     * @param fOld    true to return the old record
     *
     * @return the old record if asked for and there was one, else null
     */
    private byte[] Rewrite(byte[] vKey, byte[] vValue, boolean fOld)
            throws LHException
        {
        CheckActive();
        Table.InitializeFileUse();
        // A read-only table is refused before any group is read or changed.
        if (Table.ReadOnly)
            throw new LHReadOnlyException(Table.Name());

        byte[] vOld = null;
        LHSubs D = LHSubs.InitData(Table);
        try
            {
            // When the key is found, the saved overflow, frame and index mark where its record
            // starts. When it is not found, F stands at the end of the group.
            boolean  Found = D.FindKeyId(vKey, true);
            LHBuffer F     = D.F;
            // Deleting a missing key is an error; writing one appends it.
            if (!Found && vValue == null)
                throw new LHRecordNotFoundException(Table.Name());

            // M is kept for reuse while its buffer holds a whole frame; a smaller one is replaced.
            if (D.M == null || D.M.buffer.length < Table.FrameSize)
                D.M = new LHBuffer(Table.FrameSize);
            LHBuffer M = D.M;
            M.group = F.group;
            int Delta = 0;
            if (Found)
                {
                // M starts where the record starts, in a copy of that frame
                M.overflow = D.overflowsave;
                M.frame    = D.framesave;
                // If the record starts in the frame F holds, that frame is copied rather than read
                // again. Either way, M writes over an exact copy.
                if (F.overflow == M.overflow && F.frame == M.frame)
                    System.arraycopy(F.buffer, 0, M.buffer, 0, Table.FrameSize);
                else
                    D.ReadFrame(M, Table.FrameSize);
                M.index = D.indexsave;
                // The group loses the record's length field, its reclength bytes and its end byte.
                // With a 2-byte field and 40 bytes, that is 43.
                Delta  -= D.len_reclength + D.reclength + 1;
                // Either branch moves F past the old record, so the copy loop starts at the next
                // one.
                if (fOld)
                    vOld = D.ExtractRecord();
                else
                    D.SkipRecord();

                // move the rest of the group up over the record
                while (!D.CheckEndOfGroup())
                    {
                    D.GetRecordLengths(true);
                    D.CopyKeyId();
                    D.CopyRecord();
                    }
                }
            else
                {
                // M starts at the end of the group
                M.overflow = F.overflow;
                M.frame    = F.frame;
                M.index    = F.index;
                // M overwrites a copy of F's frame from F's position, so the bytes ahead of the
                // group's end are kept.
                System.arraycopy(F.buffer, 0, M.buffer, 0, Table.FrameSize);
                }

            // The new record always goes at the end of the group, after any records moved up.
            if (vValue != null)
                {
                D.PutRecordLengths(vKey.length, vValue.length);
                D.MoveToFile(vKey, 0, vKey.length);
                D.SkipCheck(vValue.length);
                D.MoveToFile(vValue, 0, vValue.length);
                D.OutByte(0xFF);
                D.SkipFinish();
                // Delta is now the net change in group length. Replacing a 43-byte record with a
                // 50-byte one gives +7.
                Delta += D.len_reclength + D.reclength + 1;
                }

            // the record count goes first, since writing frame 0 stores it
            int Records = (vValue == null ? 0 : 1) - (Found ? 1 : 0);
            // Records is +1 for an insert, -1 for a delete and 0 for a replace.
            synchronized (Table.syncRecordCount)
                {
                Table.NewRecordCount += Records;
                }
            synchronized (Table.syncVerified)
                {
                // Only groups below ModuloVerified count toward the verified total.
                if (F.group < Table.ModuloVerified)
                    Table.RecordCountVerified += Records;
                }

            // After the last record, M writes the 0x80 that ends the group.
            D.OutByte(0x80);
            D.ReleaseOverflowFrames();
            D.ComputeDelta(D.grouplength, D.grouplength + Delta);
            D.SaveFreeList();

            // the resize thread locks group 0 before any other group, so group F is released
            // before the group 0 header is locked
            if (F.group != 0)
                D.UnlockGroupF();
            D.FlushGroup0();
            // With m_FlushAllUpdates set, both files are forced to the device after every write,
            // as flush() does.
            if (Table.Volume.m_FlushAllUpdates)
                {
                D.FlushFile(false);
                D.FlushFile(true);
                }
            }
        finally
            {
            D.TermData();
            }
        // Outside the try, so a write that throws never leads to a resize check.
        LHSubs.CheckForResize(Table);
        return vOld;
        }

    /**
     * Delete every record.
     */
    public void clear()
            throws LHException
        {
        CheckActive();
        Table.InitializeFileUse();
        if (Table.ReadOnly)
            throw new LHReadOnlyException(Table.Name());
        LHSubs D = LHSubs.InitData(Table);
        try
            {
            D.InitAllFrames(false);
            }
        finally
            {
            D.TermData();
            }
        // As in Rewrite, the resize check runs only if the clearing succeeded.
        LHSubs.CheckForResize(Table);
        }

    /**
     * Force what was written onto the device.
     */
    public void flush()
            throws LHException
        {
        CheckActive();
        Table.InitializeFileUse();
        LHSubs D = LHSubs.InitData(Table);
        try
            {
            D.FlushFile(false);
            D.FlushFile(true);
            }
        finally
            {
            D.TermData();
            }
        }

    public int getRecordCount()
            throws LHException
        {
        CheckActive();
        Table.InitializeFileUse();
        return Table.NewRecordCount;
        }

    /**
     * Return the file's path, without the extensions of its primary and overflow files.
     */
    public String getFileName()
        {
        return Table.Name();
        }

    /**
     * Return a cursor over the keys, or the records, with the options this file was opened
     * with.
     */
    public LHSelect select()
            throws LHException
        {
        CheckActive();
        // Each call makes a new cursor with the options given when this file was opened.
        return new JLHSelect(Session, Table, Options);
        }

    /**
     * Close the file, releasing its locks. The table's files are closed after its last user,
     * with the group 0 header stored as it stands.
     */
    public void close()
            throws LHException
        {
        // Only the first call goes past this block; later or racing calls return at once.
        synchronized (this)
            {
            if (!bActive)
                return;
            bActive = false;
            }

        synchronized (Session.syncLocks)
            {
            synchronized (Table.syncLocks)
                {
                if (FileLock != null)
                    ReleaseFileLock(FileLock);
                // ReleaseRecordLock unlinks the head, so each pass releases one lock until none
                // are left.
                while (RecordLocks != null)
                    ReleaseRecordLock(RecordLocks);
                }
            }

        synchronized (Session.m_syncSessionObjectList)
            {
            if (SessionPrevious == null)
                Session.m_SessionFileListHead = SessionNext;
            else
                SessionPrevious.SessionNext = SessionNext;
            if (SessionNext == null)
                Session.m_SessionFileListTail = SessionPrevious;
            else
                SessionNext.SessionPrevious = SessionPrevious;
            }

        // The emptiness test and CloseFiles run inside this monitor, so the constructor cannot
        // link a file between them.
        synchronized (Table.syncLHQueues)
            {
            if (TablePrevious == null)
                Table.LHFileQueueHead = TableNext;
            else
                TablePrevious.TableNext = TableNext;
            if (TableNext == null)
                Table.LHFileQueueTail = TablePrevious;
            else
                TableNext.TablePrevious = TablePrevious;

            if (Table.LHFileQueueTail == null && Table.LHSelectQueueTail == null)
                {
                LHSubs.UnlinkFromResize(Table);
                try
                    {
                    // A read-only table, or one whose files are not open, is closed without
                    // storing the group 0 header.
                    if (Table.isLKOpen() && !Table.ReadOnly)
                        {
                        LHSubs D = LHSubs.InitData(Table);
                        try
                            {
                            D.LoadGroup0Header(true);
                            D.UnloadGroup0Header();
                            D.FlushFile(false);
                            D.FlushFile(true);
                            }
                        finally
                            {
                            D.TermData();
                            }
                        }
                    }
                finally
                    {
                    // In finally, so the files are closed even if storing the header throws.
                    Table.CloseFiles();
                    }
                }
            }
        }

    private void CheckActive()
            throws LHException
        {
        if (!bActive)
            throw new LHNotActiveException("LHFile");
        }

    // ----- advisory locks -------------------------------------------------

    /**
     * Lock the file. A shared lock is refused while another session holds an exclusive one; an
     * exclusive lock is refused while another session holds any file, record or group lock.
     *
     * @return false if refused
     */
    public boolean lockFile(boolean fShared)
            throws LHException
        {
        CheckActive();
        synchronized (Session.syncLocks)
            {
            synchronized (Table.syncLocks)
                {
                for (LHLock Lock = Table.FileLocks; Lock != null; Lock = Lock.NextTable)
                    if (Lock.Session != Session && (Lock.exclusive || !fShared))
                        return false;
                // Record and group locks share Table.RecordLocks, so one pass checks both. Locks
                // held by other files of the same session never refuse.
                if (!fShared)
                    for (Iterator iter = Table.RecordLocks.values().iterator(); iter.hasNext(); )
                        for (LHLock Lock = (LHLock) iter.next(); Lock != null; Lock = Lock.NextTable)
                            if (Lock.Session != Session)
                                return false;

                // A file holds at most one file lock; locking again only changes its mode, up or
                // down.
                if (FileLock == null)
                    {
                    // The new lock becomes the head of both the table's and the session's file
                    // lock lists.
                    LHLock Lock = NewLock(null);
                    Lock.NextTable = Table.FileLocks;
                    if (Lock.NextTable != null)
                        Lock.NextTable.PrevTable = Lock;
                    Table.FileLocks = Lock;
                    Lock.NextSession = Session.FileLocks;
                    if (Lock.NextSession != null)
                        Lock.NextSession.PrevSession = Lock;
                    Session.FileLocks = Lock;
                    FileLock = Lock;
                    }
                FileLock.exclusive = !fShared;
                return true;
                }
            }
        }

    public void unlockFile()
            throws LHException
        {
        CheckActive();
        synchronized (Session.syncLocks)
            {
            synchronized (Table.syncLocks)
                {
                if (FileLock != null)
                    ReleaseFileLock(FileLock);
                }
            }
        }

    /**
     * Lock the record of the key, whether or not one is stored. A lock is refused while another
     * session holds an exclusive file lock, or an exclusive lock on the record; an exclusive
     * lock is also refused while another session holds a shared one on the record.
     *
     * @return false if refused
     */
    public boolean lockRecord(byte[] vKey, boolean fShared)
            throws LHException
        {
        // Each key byte maps to one character, so distinct keys give distinct lock names.
        return Lock(RECORD + Latin1(vKey), fShared);
        }

    public void unlockRecord(byte[] vKey)
            throws LHException
        {
        Unlock(RECORD + Latin1(vKey));
        }

    /**
     * Lock a group number, as records are locked.
     *
     * @return false if refused
     */
    public boolean lockGroup(int nGroup, boolean fShared)
            throws LHException
        {
        // The prefix keeps group 5 ("G5") apart from a record whose key is the single character 5
        // ("R5").
        return Lock(GROUP + nGroup, fShared);
        }

    public void unlockGroup(int nGroup)
            throws LHException
        {
        Unlock(GROUP + nGroup);
        }

    /**
     * Return the identifier that this file's group locks are held under.
     */
    public int getGroupLockId()
        {
        // This is an identity hash, so it is not guaranteed to be unique among live files.
        return System.identityHashCode(this);
        }

    private boolean Lock(String Value, boolean fShared)
            throws LHException
        {
        CheckActive();
        synchronized (Session.syncLocks)
            {
            synchronized (Table.syncLocks)
                {
                // Unlike lockFile, another session's shared file lock does not refuse record or
                // group locks.
                for (LHLock Lock = Table.FileLocks; Lock != null; Lock = Lock.NextTable)
                    if (Lock.Session != Session && Lock.exclusive)
                        return false;
                for (LHLock Lock = (LHLock) Table.RecordLocks.get(Value); Lock != null; Lock = Lock.NextTable)
                    if (Lock.Session != Session && (Lock.exclusive || !fShared))
                        return false;

                // This file's own lock on the value is reused, so locking twice changes the mode
                // rather than stacking.
                LHLock Lock = FindLock(Value);
                if (Lock == null)
                    {
                    Lock = NewLock(Value);
                    // The new lock heads the table's chain for the value, the session's list and
                    // this file's list.
                    Lock.NextTable = (LHLock) Table.RecordLocks.get(Value);
                    if (Lock.NextTable != null)
                        Lock.NextTable.PrevTable = Lock;
                    Table.RecordLocks.put(Value, Lock);
                    Lock.NextSession = Session.RecordLocks;
                    if (Lock.NextSession != null)
                        Lock.NextSession.PrevSession = Lock;
                    Session.RecordLocks = Lock;
                    Lock.NextFile = RecordLocks;
                    if (Lock.NextFile != null)
                        Lock.NextFile.PrevFile = Lock;
                    RecordLocks = Lock;
                    }
                Lock.exclusive = !fShared;
                return true;
                }
            }
        }

    private void Unlock(String Value)
            throws LHException
        {
        CheckActive();
        synchronized (Session.syncLocks)
            {
            synchronized (Table.syncLocks)
                {
                LHLock Lock = FindLock(Value);
                if (Lock != null)
                    ReleaseRecordLock(Lock);
                }
            }
        }

    /**
     * Return this file's record or group lock of the value, or null.
     */
    private LHLock FindLock(String Value)
        {
        // Only this file's locks are searched, so another file of the same session never finds
        // them.
        for (LHLock Lock = RecordLocks; Lock != null; Lock = Lock.NextFile)
            if (Lock.value.equals(Value))
                return Lock;
        return null;
        }

    private LHLock NewLock(String Value)
        {
        LHLock Lock  = new LHLock();
        Lock.File    = this;
        Lock.Table   = Table;
        Lock.Session = Session;
        Lock.value   = Value;
        return Lock;
        }

    /**
     * Release a file lock of this file. The caller holds the session's, then the table's, lock
     * monitor.
     */
    void ReleaseFileLock(LHLock Lock)
        {
        if (Lock.PrevTable == null)
            Table.FileLocks = Lock.NextTable;
        else
            Lock.PrevTable.NextTable = Lock.NextTable;
        if (Lock.NextTable != null)
            Lock.NextTable.PrevTable = Lock.PrevTable;

        if (Lock.PrevSession == null)
            Session.FileLocks = Lock.NextSession;
        else
            Lock.PrevSession.NextSession = Lock.NextSession;
        if (Lock.NextSession != null)
            Lock.NextSession.PrevSession = Lock.PrevSession;

        FileLock = null;
        }

    /**
     * Release a record or group lock of this file. The caller holds the session's, then the
     * table's, lock monitor.
     */
    void ReleaseRecordLock(LHLock Lock)
        {
        // If a head lock has a successor, that successor takes its place in the map. A lone head
        // lock is removed, so the map keeps only values that are locked.
        if (Lock.PrevTable == null)
            {
            if (Lock.NextTable == null)
                Table.RecordLocks.remove(Lock.value);
            else
                Table.RecordLocks.put(Lock.value, Lock.NextTable);
            }
        else
            Lock.PrevTable.NextTable = Lock.NextTable;
        if (Lock.NextTable != null)
            Lock.NextTable.PrevTable = Lock.PrevTable;

        if (Lock.PrevSession == null)
            Session.RecordLocks = Lock.NextSession;
        else
            Lock.PrevSession.NextSession = Lock.NextSession;
        if (Lock.NextSession != null)
            Lock.NextSession.PrevSession = Lock.PrevSession;

        if (Lock.PrevFile == null)
            RecordLocks = Lock.NextFile;
        else
            Lock.PrevFile.NextFile = Lock.NextFile;
        if (Lock.NextFile != null)
            Lock.NextFile.PrevFile = Lock.PrevFile;
        }

    /**
     * The key as a string, one character a byte.
     */
    private static String Latin1(byte[] vKey)
        {
        return new String(vKey, StandardCharsets.ISO_8859_1);
        }

    // ----- data members ---------------------------------------------------

    // the prefixes that keep record and group locks apart
    private static final String RECORD = "R";
    private static final String GROUP  = "G";

    private final JLHSession Session;
    private final LHTable    Table;

    // the options of selects
    private final Properties Options;

    private boolean bActive;

    // this file on its session's list, and on its table's
    JLHFile SessionNext;
    JLHFile SessionPrevious;
    JLHFile TableNext;
    JLHFile TablePrevious;

    // this file's file lock, and its record and group locks
    private LHLock FileLock;
    /**
     * Head of this file's record and group locks, linked through NextFile and PrevFile.
     */
    private LHLock RecordLocks;
    }
