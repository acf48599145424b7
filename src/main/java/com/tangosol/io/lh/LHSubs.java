package com.tangosol.io.lh;

import com.tangosol.util.Base;

import java.io.IOException;

/**
 * LHSubs provides lower-level local-storage functionality for a Linear Hashed
 * file.
 */
class LHSubs
        implements Runnable
{
    
    //
    // Instance Data Initialization Methods
    //
    
    // Instances are pooled for reuse.
    
    private static Object syncFreeQueue = new Object();
    private static LHSubs FreeQueueHead = null;
    
    private LHSubs FreeQueueNext;
    
    /**
     * Get a new or recycled LHSubs used to manipulate an LHTable.
     *
     * @param Table  an LHTable
     *
     * @return an LHSubs
     */
    static LHSubs InitData(LHTable Table)
    {
        // The free queue is a single list shared by all tables; every access to it holds
        // syncFreeQueue.
        synchronized (syncFreeQueue)
            {
            // Get a new or recycled object
            LHSubs sub;
            if (FreeQueueHead == null)
                {
                sub     = new LHSubs();
                sub.F   = new LHBuffer(Table.FrameSize);
                }
            else
                {
                sub            = FreeQueueHead;
                FreeQueueHead  = sub.FreeQueueNext;
                // A recycled instance with a smaller buffer gets a new one, and its other buffers
                // are dropped so that they are rebuilt at the new frame size.
                if (sub.F.buffer.length < Table.FrameSize)
                    {
                    sub.F  = new LHBuffer(Table.FrameSize);
                    sub.M  = null;
                    sub.S  = null;
                    sub.FB = null;
                    }
                }
            
            sub.Table = Table;
            
            return sub;
            }
        }
    
    /**
     * Instances are created through InitData() or by startResize().
     */
    private LHSubs()
        {
        // construct a header buffer
        Group0Header.group    = 0;
        Group0Header.overflow = false;
        Group0Header.frame    = 0;
        
        Group0Lock   = new LHGroupLock();
        GroupFLock   = new LHGroupLock();
        FreeListLock = new LHGroupLock();
        }
    
    /**
     * Recycle a LHSubs used to manipulate an LHTable.
     */
    void TermData()
        {
        // Locks still held are released before the instance goes back to the queue, since
        // UnlockGroup ignores locks that are not held.
        UnlockFreeList();
        UnlockGroupF();
        UnlockGroup0();
        synchronized (syncFreeQueue)
            {
            FreeQueueNext  = FreeQueueHead;
            FreeQueueHead  = this;
            }
        }
    
    
    //
    // Asynchronous Resize Thread
    //
    
    private static Object syncResizeQueue         = new Object();
    private static boolean ResizeThreadActive     = false;
    private static boolean ResizeThreadSuspended;
    private static boolean ResizeThreadStop;
    private static LHTable ResizeQueueHead;
    private static LHTable ResizeQueueTail;
    
    /**
     * Starts the Asynchronous Resize Thread, on which all LHTables reside
     * while it is waiting for the NewAlpha value to exceed the upper or lower
     * resize trigger value.
     */
    static void startResize()
        {
        synchronized (syncResizeQueue)
           {
           if (!ResizeThreadActive)
               {
               ResizeThreadActive    = true;
               ResizeThreadSuspended = false;
               ResizeThreadStop      = false;
               ResizeQueueHead       = null;
               ResizeQueueTail       = null;
               
               // The resize thread is a daemon so that it never keeps the JVM alive; its own
               // instance owns the buffers and locks reused across resizes.
               Thread thread = Base.makeThread(null, new LHSubs(), "ResizeLH");
               thread.setDaemon(true);
               thread.start();
               }
           }
        }
    
    /**
     * Stop the Asynchronous Resize Thread.
     * <p>
     * When called, the Asynchronous Resize Thread will, after its current load-
     * check or resize, exit the run() loop and end.
     */
    static void stopResize()
        {
        synchronized (syncResizeQueue)
           {
           if (ResizeThreadActive)
               {
               // The thread ends only after the resize in progress; if it is waiting it is woken
               // so that it sees the stop.
               ResizeThreadStop = true;
               if (ResizeThreadSuspended)
                   {
                   ResizeThreadSuspended = false;
                   syncResizeQueue.notifyAll();
                   }
               ResizeThreadActive = false;
               }
           }
        }
    
    /**
     * Tests the need for, and if needed request a resize of the LHTable.
     *
     * @param Table  an LHTable instance to check for resizing
     */
    static void CheckForResize(LHTable Table)
        {
        if (!Table.ReadOnly)
           {
           synchronized (syncResizeQueue)
               {
               if (ResizeThreadActive)
                  {
                  boolean Queued = false;
                  synchronized (Table.syncResize)
                      {
                      // ResizeState 0 means not queued. A table is queued at most once, and never
                      // while selects are running.
                      if ((Table.ResizeState == 0) && (Table.SelectLocks == 0))
                         {
                         // test first for expansion
                         if (((Table.SizeLock <= 1) &&
                                  (Table.NewAlpha >
                                      Table.HighThreshold * Table.Modulo)) ||
                             // test for reduction
                             ((Table.SizeLock == 0) &&
                                  (Table.NewAlpha <
                                      Table.LowThreshold * (Table.Modulo - 1))))
                             {
                             // request expansion or reduction
                             if (ResizeQueueHead == null)
                                 ResizeQueueHead           = Table;
                             else
                                 ResizeQueueTail.ResizeQueueNext = Table;
                             ResizeQueueTail = Table;
                             Table.ResizeQueueNext = null;
                             Table.ResizeState     = 1;
                             Queued = true;
                             }
                         }
                     }
                  // if a table was queued and the resize thread is suspended,
                  // then allow it to continue
                 if (Queued && ResizeThreadSuspended)
                     {
                     ResizeThreadSuspended = false;
                     syncResizeQueue.notifyAll();
                     }
                 }
             }
          }
        }
    
    /**
     * Unlinks an LHTable from the Asynchronous Resize Thread.  If the
     * LHTable instance is currently being resized, then the resize is
     * allowed to complete before the LHTable is unlinked.
     */
    static void UnlinkFromResize(LHTable Table)
        {
        while (true)
            {
            boolean bWaited = false;
            boolean bLinked = true;
            synchronized (Table.syncResize)
                {
                if (ResizeThreadActive)
                    {
                    // State 2 is resizing and 3 is resizing with a waiter; run() notifies
                    // syncResize when it leaves a state of 3.
                    if (Table.ResizeState >= 2)
                        {
                        // resize is in process on this Table, so wait for it
                        Table.ResizeState = 3;
                        try
                            {
                            Table.syncResize.wait();
                            }
                        catch (InterruptedException e) {}
                        bWaited = true;
                        }
                    if (Table.ResizeState == 0)
                        {
                        // nothing to do
                        bLinked = false;
                        }
                    }
                else
                    bLinked = false;
                }
            
            // If we have waited, check again; if not linked, exit.
            // Otherwise, check for queued requests, and unlink if found.
            if (!bWaited)
                {
                if (bLinked)
                    {
                    synchronized (syncResizeQueue)
                        {
                        if (ResizeThreadActive)
                            {
                            synchronized (Table.syncResize)
                                {
                                if (Table.ResizeState == 0)
                                    {
                                    // nothing to do
                                    bLinked = false;
                                    }
                                else if (Table.ResizeState == 1)
                                    {
                                    // task was queued, so unlink and exit
                                    if (ResizeQueueHead != Table)
                                        {
                                        // The loop starts at the head, which is known not to be
                                        // Table, and follows the links to find the entry before
                                        // it.
                                        for (LHTable ResizeTable = ResizeQueueHead;
                                                ResizeTable.ResizeQueueNext != null;
                                                ResizeTable = ResizeTable.ResizeQueueNext)
                                            {
                                            if (ResizeTable.ResizeQueueNext == Table)
                                                {
                                                ResizeTable.ResizeQueueNext =
                                                    Table.ResizeQueueNext;
                                                if (ResizeTable.ResizeQueueNext == null)
                                                    ResizeQueueTail = ResizeTable;
                                                break;
                                                }
                                            }
                                        }
                                    else
                                        {
                                        ResizeQueueHead = Table.ResizeQueueNext;
                                        if (ResizeQueueHead == null)
                                            ResizeQueueTail = null;
                                        }
                                    Table.ResizeState = 0;
                                    bLinked = false;
                                    }
                                }
                            }
                        else
                            bLinked = false;
                        }
                    if (!bLinked)
                        return;
                    }
                else
                    return;
                }
            }
        }
    
    /**
     * The Asynchronous Resize Thread.  The run() method below is designed to
     * run asynchronously but without ever resizing more than 1 LHTables at
     * one time.
     */
    @Override
    public void run()
        {
        // allocate buffers and locks which are reused between resizes
        LHBuffer[]    MBuffers  = null;
        LHGroupLock[] GroupLocks = new LHGroupLock[4];
        for (int i = 0; i < GroupLocks.length; ++i)
            GroupLocks[i] = new LHGroupLock();
        
        // process queued resize requests until stopped
        while (true)
            {
            // wait for the resize queue mutex, then check if being stopped or
            // sleeping until a Table is queued
            boolean Resize;
            boolean Empty = true;
            boolean Expand = false;
            // A queued table is taken off the queue and its need rechecked, since the load may
            // have changed while it waited.
            synchronized (syncResizeQueue)
                {
                if (ResizeThreadStop)
                    // shutdown the resize thread
                    return;
                else if ((Table = ResizeQueueHead) == null)
                    {
                    // sleep until waken by a queued resize request
                    Resize = false;
                    ResizeThreadSuspended = true;
                    try
                        {
                        syncResizeQueue.wait();
                        }
                    catch (InterruptedException e) {}
                    if (ResizeThreadStop)
                        // awoken to shutdown the resize thread
                        return;
                    }
                else
                    {
                    Empty = false;
                    // get type of resize needed
                    synchronized (Table.syncResize)
                        {
                        ResizeQueueHead = Table.ResizeQueueNext;
                        if (ResizeQueueHead == null)
                            ResizeQueueTail = null;
                        if (Table.SelectLocks == 0)
                            {
                            // test first for expansion
                            if (((Table.SizeLock <= 1) &&
                                    (Table.NewAlpha > Table.HighThreshold * Table.Modulo)))
                                {
                                Expand = true;
                                Resize = true;
                                }
                            // test for reduction
                            else if (((Table.SizeLock == 0) &&
                                    (Table.NewAlpha < Table.LowThreshold * (Table.Modulo - 1))))
                                Resize = true;
                            else
                                Resize = false;
                            }
                        else
                            Resize = false;
                        if (Resize)
                            Table.ResizeState = 2;
                        else
                            Table.ResizeState = 0;
                        }
                    }
                }
            
            // The loop returns to the top after waking, since the wake may have been for a stop or
            // a new table.
            if (Empty)
                continue;
            
            // accomplish the resize that was queued.  remember that the queue
            // is not mutexed and the state of the Table could change while
            // waiting for the needed locks.
            if (Resize)
                {
                try
                    {
                    // F is rebuilt when the frame size has grown, and the other buffers are
                    // dropped so that they are reallocated at the new size.
                    Table.InitializeFileUse();
                    if (F == null)
                        F = new LHBuffer(Table.FrameSize);
                    else if (Table.FrameSize > F.buffer.length)
                        {
                        F  = new LHBuffer(Table.FrameSize);
                        M  = null;
                        S  = null;
                        FB = null;
                        MBuffers = null;
                        }
                    if (MBuffers == null)
                        {
                        MBuffers = new LHBuffer[3];
                        MBuffers[0]  = new LHBuffer(F.buffer.length);
                        MBuffers[1]  = new LHBuffer(F.buffer.length);
                        }
                    if (Expand)
                        Expand(MBuffers, GroupLocks);
                    else
                        {
                        if (MBuffers[2] == null)
                            MBuffers[2]  = new LHBuffer(F.buffer.length);
                        Contract(MBuffers, GroupLocks);
                        }
                    }
                catch (Throwable e)
                    {
                    // for anything that happens while resizing, throw away
                    // the current task
                    Resize = false;
                    }
                }
            
            // wait for the resize queue mutex, and check whether a further
            // resize is needed
            synchronized (syncResizeQueue)
                {
                synchronized (Table.syncResize)
                    {
                    boolean bWaiting = (Table.ResizeState == 3);
                    // A table that still needs the same kind of resize is queued again at the
                    // tail, so that other tables get a turn.
                    if (Resize)
                        {
                        Resize = false;
                        if (Table.SelectLocks == 0)
                            {
                            if (Expand)
                                {
                                if ((Table.SizeLock <= 1) &&
                                        (Table.NewAlpha > Table.HighThreshold * Table.Modulo))
                                    Resize = true;
                                }
                            else if ((Table.SizeLock == 0) &&
                                    (Table.NewAlpha < Table.LowThreshold * (Table.Modulo - 1)))
                                Resize = true;
                            }
                        }
                    if (Resize)
                        {
                        // requeue request
                        if (ResizeQueueHead == null)
                            ResizeQueueHead = Table;
                        else
                            ResizeQueueTail.ResizeQueueNext = Table;
                        ResizeQueueTail            = Table;
                        Table.ResizeQueueNext  = null;
                        Table.ResizeState          = 1;
                        }
                    else
                        Table.ResizeState = 0;
                    if (bWaiting)
                        Table.syncResize.notifyAll();
                    }
                }
            }
        }
    
    /**
     * The process of expanding the LHTable by 1 group, increasing
     * Table.Modulo.
     *
     * @param MBuffers    the buffers used to rewrite the affected groups
     * @param GroupLocks  the locks used for the affected groups
     */
    private void Expand(LHBuffer[] MBuffers, LHGroupLock[] GroupLocks) throws LHException
        {
        try
            {
            // initialize the l, n and p values from the Modulo
            CalculateLNP(Table.Modulo);
            
            // determine the lock and update sequence to be used
            int bucketmin;
            int stepsize;
            // For a modulo of 1, p is -1 and every group from 0 up is touched with a step of 1;
            // otherwise only the groups p, p + 2^l, ... share the low bits of the group being
            // split and can give or receive records.
            if (p == -1)
                {
                bucketmin = 0;
                stepsize = 1;
                }
            else
                {
                bucketmin = p;
                stepsize = 1 << l;
                }
            
            // acquire the locks of the groups involved in this expansion
            int bucket  = bucketmin;
            int lockIndex = 0;
            // Locks are taken in ascending group order, the same order in every resize, which
            // keeps two resizes from each waiting on the other's groups. At most four groups take
            // part, matching the four GroupLocks.
            while (bucket <= Table.Modulo)
                {
                if (bucket == 0)
                    // Group0 must be locked exclusively
                    LockGroup0(true);
                else
                    LockGroup(bucket, true, GroupLocks[lockIndex]);
                bucket += stepsize;
                ++lockIndex;
                }
            
            // test again for expansion as the Modulo has not been increased
            // yet and could have moved
            if (Table.NewAlpha > Table.HighThreshold * Table.Modulo)
                {
                // record the new modulo
                int NewModulo = Table.Modulo + 1;
                CalculateLNP(NewModulo);
                // The modulo is published before the records are moved so that SetupKeyId, on
                // seeing a changed modulo, recomputes its group and waits on the locks held here.
                Table.Modulo = NewModulo;
                synchronized (Table.syncVerified)
                    {
                    // The verified count only advances if it had covered every group; otherwise
                    // the new group is left for the verification scan to reach.
                    if (Table.ModuloVerified == NewModulo - 1)
                        Table.ModuloVerified = NewModulo;
                    }
                
                // prepare the new group's new (blank) frame
                MBuffers[0].group           = NewModulo - 1;
                MBuffers[0].overflow        = false;
                MBuffers[0].frame           = NewModulo - 1;
                // 13 is both the type and the header length of a non-zero primary frame, so
                // writing starts just after the header.
                MBuffers[0].index           = 13;
                MBuffers[0].putType(13);
                MBuffers[0].putDataForward(0);
                MBuffers[0].putDataForwardSkip(0);
                MBuffers[0].putPrimaryModulo(NewModulo);
                // Running length of the new group: the 13-byte header, one more for the
                // end-of-group marker, and each moved record added below.
                int      i  = 14;
                
                // M buffer for the new group
                LHBuffer M0 = MBuffers[0];
                
                // repack any records from the F's that should belong to the
                // new group
                for (lockIndex = 0, bucket = bucketmin; bucket < NewModulo - 1;
                    bucket += stepsize, ++lockIndex)
                    {
                    // retrieve the current frame
                    F.group = bucket;
                    GetPrimaryFrame();
                    
                    // copy the primary frame header into the rewrite buffer
                    MBuffers[1].group    = F.group;
                    MBuffers[1].overflow = F.overflow;
                    MBuffers[1].frame    = F.frame;
                    MBuffers[1].index    = F.index;
                    System.arraycopy(F.buffer, 0, MBuffers[1].buffer, 0, F.index);
                    MBuffers[1].putPrimaryModulo(NewModulo);
                    
                    // M buffer for the current group
                    LHBuffer M1 = MBuffers[1];
                    
                    // process records within the group
                    int grplen = grouplength;
                    while (!CheckEndOfGroup())
                        {
                        // determine the new group the record maps to
                        int NewGroup = HashKeyId(GetNextKeyId());
                        // When a group is split, each record either stays or moves to the new
                        // group NewModulo - 1; any other result means the stored layout does not
                        // match this hash.
                        if (NewGroup == NewModulo - 1)
                            {
                            // copy the record to the new group's buffer
                            M = M0;
                            CopyLengthsKeyIdRecord();
                            // The length counts the length prefix, the record (identifier
                            // included) and the trailing 0xFF marker.
                            i        += len_reclength + reclength + 1;
                            M0        = M;
                            }
                        else if (NewGroup != bucket)
                            // hash function compatibility break!
                            throw new LHGroupCalculationException(
                                Table.Name(), F.group);
                        else
                            {
                            // keep the record in its current group
                            M = M1;
                            CopyLengthsKeyIdRecord();
                            grplen   += len_reclength + reclength + 1;
                            M1        = M;
                            }
                        }
                    M        = M1;
                    // A skip may have swapped the buffers, so the ones in use are kept.
                    MBuffers[1] = M1;
                    // 0x80 marks the end of the group; the frames that follow in the old chain are
                    // no longer needed and go back to the free list.
                    OutByte(0x80);
                    ReleaseOverflowFrames();
                    ComputeDelta(grouplength, grplen);
                    // Group 0 is held through LockGroup0 and released in the finally block, not
                    // through GroupLocks.
                    if (bucket != 0)
                        UnlockGroup(GroupLocks[lockIndex]);
                    }
                M = M0;
                MBuffers[0] = M0;
                OutByte(0x80);
                ReleaseOverflowFrames();
                
                // save the new free list
                SaveFreeList();
                // The new group started at zero length, so its full length is added to NewAlpha.
                ComputeDelta(0, i);
                UnlockGroup(GroupLocks[lockIndex]);
                
                // update the Group 0 header and flush the files
                LoadGroup0Header(true);
                UnloadGroup0Header();
                if (Table.Volume.m_FlushAllUpdates)
                    {
                    FlushFile(false);
                    FlushFile(true);
                    }
                else if (Table.Volume.m_FlushFileSizeUpdates)
                    {
                    FlushFile(false);
                    }
                }
            }
        finally
            {
            // unlock the groups, free list and Group0 if still held
            UnlockFreeList();
            // UnlockGroup does nothing for a lock that is not held, so this cleanup is correct
            // whether the resize completed, skipped or threw.
            for (int i = 0; i < 4; ++i)
                UnlockGroup(GroupLocks[i]);
            UnlockGroup0();
            }
        }
    
    /**
     * The process of contracting the LHTable by 1 group, decreasing
     * Table.Modulo.
     *
     * @param MBuffers    the buffers used to rewrite the affected groups
     * @param GroupLocks  the locks used for the affected groups
     */
    private void Contract(LHBuffer[] MBuffers, LHGroupLock[] GroupLocks) throws LHException
        {
        try
            {
            // initialize the l, n and p values
            int NewModulo = Table.Modulo - 1;
            CalculateLNP(NewModulo);
            
            // determine the lock and update sequence to be used
            int bucketmin;
            int stepsize;
            if (p == -1)
                {
                bucketmin = 0;
                stepsize = 1;
                }
            else
                {
                bucketmin = p;
                stepsize = 1 << l;
                }
            
            int bucket  = bucketmin;
            int lockIndex = 0;
            // The group count is still the old one here, so the group being removed (NewModulo) is
            // also locked.
            while (bucket <= Table.Modulo)
                {
                if (bucket == 0)
                    // Group0 must be locked exclusively
                    LockGroup0(true);
                else
                    LockGroup(bucket, true, GroupLocks[lockIndex]);
                bucket += stepsize;
                ++lockIndex;
                }
            
            // test again for contraction as the Modulo has not been decreased
            // yet and could have moved
            if (Table.NewAlpha < Table.LowThreshold * (Table.Modulo - 1))
                {
                // record the new modulo
                Table.Modulo = NewModulo;
                
                // initialize data for M processing (one per lock)
                int[] oldlengths = new int[3];
                int[] lengths    = new int[3];
                
                // read each of the receiving groups up to its end, so that
                // the regrouped records can be appended to it
                for (lockIndex = 0, bucket = bucketmin;
                    bucket < Table.Modulo;
                    bucket += stepsize, ++lockIndex)
                    {
                    F.group = bucket;
                    GetPrimaryFrame();
                    F.putPrimaryModulo(NewModulo);
                    // A primary frame that already has a chain is rewritten at once so that its
                    // new stored modulo lands on disk before records are appended.
                    if (bucket != 0 && F.getDataForward() != 0)
                        WriteFrame(F, 13);
                    
                    // Every record is skipped so that F ends positioned at the end-of-group
                    // marker, where the incoming records are appended.
                    while (!CheckEndOfGroup())
                        {
                        // skip the record
                        GetRecordLengths(false);
                        SkipCount(recidlength);
                        SkipRecord();
                        }
                    
                    // keep the frame for M processing and take a spare
                    // buffer for F
                    LHBuffer temp = MBuffers[lockIndex];
                    MBuffers[lockIndex] = F;
                    F                 = temp;
                    lengths[lockIndex] = oldlengths[lockIndex] = grouplength;
                    }
                
                // read the primary frame of the group being removed
                F.group = NewModulo;
                GetPrimaryFrame();
                
                // remember the first overflow frame of the removed group
                int ovfr = F.getDataForward();
                
                // redistribute the records of the removed group
                while (!CheckEndOfGroup())
                    {
                    // determine the new group the record maps to
                    int NewGroup = HashKeyId(GetNextKeyId());
                    // A record from the removed group must land on a group below the new modulo
                    // that shares its low bits with bucketmin; anything else means the layout does
                    // not match the hash.
                    if ((NewGroup >= NewModulo) || ((stepsize - 1 & NewGroup) != bucketmin))
                        // hash function compatibility break!
                        throw new LHGroupCalculationException(
                            Table.Name(), F.group);
                    
                    // copy the record to the new group's buffer
                    lockIndex = NewGroup >> l;
                    M              = MBuffers[lockIndex];
                    CopyLengthsKeyIdRecord();
                    lengths[lockIndex]  += len_reclength + reclength + 1;
                    MBuffers[lockIndex]  = M;
                    }
                
                // record the delta for the "empty" regrouping group
                M = F;
                // The removed group's whole length is taken out of NewAlpha.
                ComputeDelta(grouplength, 0);
                
                // final M processing
                for (lockIndex = 0, bucket = bucketmin;
                    bucket < Table.Modulo;
                    bucket += stepsize, ++lockIndex)
                    {
                    M = MBuffers[lockIndex];
                    OutByte(0x80);
                    ReleaseOverflowFrames();
                    ComputeDelta(oldlengths[lockIndex], lengths[lockIndex]);
                    if (bucket != 0)
                        UnlockGroup(GroupLocks[lockIndex]);
                    }
                
                // walk the remaining overflow frames of the removed group
                for ( ; ovfr != 0; ovfr = F.getDataForward())
                    {
                    F.overflow = true;
                    F.frame    = ovfr;
                    ReadFrame(F, 14);
                    PutFreeFrame(ovfr);
                    }
                
                // store the current freelist to the file, and release it
                SaveFreeList();
                
                // set the files to properly reflect the Modulo
                SetFileSize(false, NewModulo);
                synchronized (Table.syncVerified)
                    {
                    if (Table.ModuloVerified == NewModulo + 1)
                        Table.ModuloVerified = NewModulo;
                    }

                // lockIndex now points one past the receiving groups, at the lock taken for the
                // removed group.
                UnlockGroup(GroupLocks[lockIndex]);

                // update the Group 0 header and flush the files
                LoadGroup0Header(true);
                UnloadGroup0Header();
                if (Table.Volume.m_FlushAllUpdates)
                   {
                   FlushFile(false);
                   FlushFile(true);
                   }
                else if (Table.Volume.m_FlushFileSizeUpdates)
                   {
                   FlushFile(false);
                   }
                }
            }
        finally
            {
            // unlock the groups, free list and Group0 if still held
            UnlockFreeList();
            for (int i = 0; i < 4; ++i)
                UnlockGroup(GroupLocks[i]);
            UnlockGroup0();
            }
        }
    
    
    //
    // Page Storage and Retrieval, Group File
    //
    
    LHBuffer                  Group0Header = new LHBuffer(26);
    private LHGroupLock       Group0Lock;
    private LHGroupLock       GroupFLock;
    private int               l;
    private int               n;
    private int               p;
    int                       len_reclength;
    int                       reclength;
    int                       len_recidlength;
    int                       recidlength;
    private int               groupkeyidslength;
    private int               groupreccount;
    int                       framesave;
    int                       indexsave;
    boolean                   overflowsave;
    LHBuffer                  F;
    LHBuffer                  M;
    private LHBuffer          S;
    private LHBuffer          FB;
    private boolean           skip_ptr;
    private boolean           skip_buffer_needed;
    private LHTable           Table;
    int                       grouplength;
    private LHGroupLock       FreeListLock;
    private boolean           updatefreelist;
    private boolean           extended;
    private int               maxfree;
    private int               nreleased;
    private int               halfmax;
    private int               quartermax;
    private int               halffreelist;
    private boolean           FreeListInited;
    private int               seed;
    
    /**
     * Determine whether the end of the current group has been reached,
     * loading the next overflow frame as needed.  At the end of a group,
     * the verified group information is maintained when possible.
     */
    boolean CheckEndOfGroup() throws LHException
        {
            // Once F reaches the end of its frame the group continues in the next overflow frame;
            // a missing link raises a format exception.
            if (F.index >= Table.FrameSize)
                GetNextOverflowFrame();
            if (!F.EndOfGroup())
                return false;
            
            // maintain the verified group information when possible
            if (Table.SizeLock > 1 || Table.SelectLocks > 0)
                {
                synchronized (Table.syncVerified)
                    {
                    if (F.group == Table.ModuloVerified)
                        {
                        ++Table.ModuloVerified;
                        // A group counts toward alpha by at most one frame, the same cap
                        // ComputeDelta uses.
                        Table.AlphaVerified += grouplength <= Table.FrameSize ?
                                   grouplength : Table.FrameSize;
                        Table.RecordCountVerified += groupreccount;
                        if (Table.ModuloVerified == Table.Modulo)
                            {
                            synchronized (Table.syncAlpha)
                                {
                                Table.NewAlpha = Table.AlphaVerified;
                                }
                            synchronized (Table.syncRecordCount)
                                {
                                Table.NewRecordCount = Table.RecordCountVerified;
                                }
                            }
                        }
                    }
                }
            
            return true;
        }
    
    /**
     * Locate the record with the given key in the group to which the key
     * hashes.
     *
     * @param key  the key (generally a record or search key)
     * @param exclusive  if true, get the group with an exclusive lock
     *
     * @return true if the record was found
     */
    boolean FindKeyId(byte[] key, boolean exclusive)
            throws LHException
        {
            SetupKeyId(key, exclusive);
            while (!CheckEndOfGroup())
                // attempt a quick comparison of the length of the key
                // with the length of the RecordId
                {
                // The record's start position is saved so that CopyLengthsKeyIdRecord, or a
                // caller, can seek back to it.
                overflowsave = F.overflow;
                framesave    = F.frame;
                indexsave    = F.index;
                GetRecordLengths(false);
                int i = recidlength;
                // Only identifiers of the same length can match; on a mismatch i holds the bytes
                // left unread and SkipCount skips past them.
                if (i == key.length)
                    // it might produce a match so compare keys
                    {
                    for (int j = 0; ; ++j)
                        // see if it corresponds byte for byte
                        {
                        if (i == 0)
                            // found the record
                            return true;
                        int c = NextByte(false);
                        --i;
                        if ((key[j] & 0xFF) != c)
                            break;
                        }
                    }
                // skip the rest of the record
                SkipCount(i);
                SkipRecord();
                }
            // not found;
            indexsave = 0;
            return false;
        }
    
    /**
     * Hash a record identifier and load the appropriate locked group.
     *
     * @param key  the key (generally a record or search key)
     * @param exclusive  if true, get the group with an exclusive lock
     */
    private void SetupKeyId(byte[] key, boolean exclusive)
            throws LHException
        {
        // compute the hash number for the key
        int iKeyId = CalcKeyId(key, 0, key.length, 0);

        // initialize the l and p values from the Modulo
        int modulo = Table.Modulo;
        CalculateLNP(modulo);
        
        // determine the group to which the key hashes, and lock the group
        F.group = HashKeyId(iKeyId);
        while (true)
            {
            if (F.group == 0)
                LockGroup0(exclusive);
            else
                LockGroupF(exclusive);
            // The lock is held before the modulo is read again; if a resize changed the modulo
            // while this thread waited, the group is recomputed and relocked until both agree.
            if (modulo == Table.Modulo)
                // the current group is valid since the modulo has not
                // changed since it was computed
                break;
            
            // recompute l and p, and if the key now hashes to another
            // group, release the previous lock and lock that group
            modulo = Table.Modulo;
            CalculateLNP(modulo);
            int NewGroup = HashKeyId(iKeyId);
            if (NewGroup == F.group)
                // it hashed to the same group!
                break;
            if (F.group == 0)
                UnlockGroup0();
            else
                UnlockGroupF();
            F.group = NewGroup;
            }

        // load the primary frame and ensure that the group is still
        // valid for the modulo recorded in it
        GetPrimaryFrame();
        int groupModulo = F.getPrimaryModulo();
        // The modulo stored in the frame may differ from the table's value during a resize, so the
        // group is checked against it as well.
        if (groupModulo != modulo)
            {
            CalculateLNP(groupModulo);
            if (HashKeyId(iKeyId) != F.group)
                throw new LHGroupCalculationException(
                    Table.Name(), F.group, key);
            }
        }
    
    /**
     * Determine the key identifier for a record.
     *
     * @param key     the array of bytes constituting the key
     * @param offset  the offset into the array of the first byte of the key
     * @param length  the number of bytes in the key
     * @param hashid  initial hashid
     */
    private int CalcKeyId(byte[] key, int offset, int length, int hashid)
        {
        for ( ; length > 0; --length, ++offset)
            hashid += (hashid << 3) + key[offset];
        return hashid;
        }
    
    /**
     * Determine the identifier for the next key in the currently locked
     * group.
     */
    private int GetNextKeyId() throws LHException
        {
        int iHashId = 0;
        overflowsave = F.overflow;
        framesave    = F.frame;
        indexsave    = F.index;
        GetRecordLengths(false);
        int i;
        for (int length = recidlength; length > 0; length -= i)
            {
            // An identifier can cross frame boundaries, so it is hashed in pieces, with hashid
            // carried from one piece to the next.
            if (F.index >= Table.FrameSize)
                GetNextOverflowFrame();
            i    = Table.FrameSize - F.index;
            if (length < i)
                i    = length;
            iHashId = CalcKeyId(F.buffer, F.index, i, iHashId);
            F.index += i;
            }
        return iHashId;
        }
    
    /**
     * Copy the record lengths, record identifier and record data from F
     * to M.
     */
    private void CopyLengthsKeyIdRecord() throws LHException
        {
        // reseek to the beginning of the record lengths
        if (F.overflow != overflowsave || F.frame != framesave)
            {
            F.overflow = overflowsave;
            F.frame    = framesave;
            ReadFrame(F, Table.FrameSize);
            }
        F.index  = indexsave;
        indexsave = 0;
        
        // determine the number of bytes to copy and copy the entire record
        for (int length = len_reclength + len_recidlength + recidlength,
                i; length > 0; length -= i)
            {
            if (F.index >= Table.FrameSize)
                GetNextOverflowFrame();
            i    = Table.FrameSize - F.index;
            if (length < i)
                i    = length;
            MoveToFile(F.buffer, F.index, i);
            F.index += i;
            }
        CopyRecord();
        }
    
    /**
     * Get the record length.
     * (NOTE: caller has to worry about getting buffer position correct.)
     *
     */
    void GetRecordLengths(boolean copy) throws LHException
        {
        // get the reclength (length of the record plus its identifier)
        int c = NextByte(copy);
        reclength = c & 0x7F;
        len_reclength = 1;
        // Lengths are stored big-endian in 7-bit groups, with the high bit set only on the last
        // byte. For example, 0x01 0x85 decodes to (1 << 7) | 5 = 133.
        while ((c & 0x80) == 0)
            {
            c = NextByte(copy);
            reclength = (reclength << 7) | (c & 0x7F);
            ++len_reclength;
            }
        
        // get the recidlength (length of just the record identifier)
        c = NextByte(copy);
        recidlength = c & 0x7F;
        len_recidlength = 1;
        while ((c & 0x80) == 0)
            {
            c = NextByte(copy);
            recidlength = (recidlength << 7) | (c & 0x7F);
            ++len_recidlength;
            }
        // Each record adds its length prefix, its reclength (identifier included) and the 0xFF
        // marker to the group length.
        ++groupreccount;
        grouplength += (len_reclength + reclength + 1);
        groupkeyidslength += (recidlength + 1);
        }
    
    /**
     * Skip the given number of bytes in F.
     * (NOTE: caller has to worry about getting buffer position correct.)
     */
    void SkipCount(int length) throws LHException
        {
        for (int i; length > 0; length -= i)
            {
            if (F.index >= Table.FrameSize)
                GetNextOverflowFrame();
            i    = Table.FrameSize - F.index;
            if (length < i)
                i    = length;
            F.index += i;
            }
        }
    
    /**
     * Return the record data, withOUT the identifier.
     * (NOTE: caller has to worry about getting buffer position correct.)
     */
    byte[] ExtractRecord() throws LHException
        {
        int length = reclength - recidlength - len_recidlength;
        byte[] record = new byte[length];
        MoveFromFile(record, 0, length);
        CheckRecordMarker(false);
        return record;
        }
    
    /**
     * Skip the record data, withOUT the identifier.
     * (NOTE: caller has to worry about getting buffer position correct.)
     */
    void SkipRecord() throws LHException
        {
        int length = reclength - recidlength - len_recidlength;
        int i = Table.FrameSize - F.index;
        if (length <= i)
            F.index += length;
        else
            {
            // The record runs past this frame. The skip pointer written for a spanning record
            // names the frame where it ends, so the chain jumps straight there instead of walking
            // the frames in between.
            F.putDataForward(F.getDataForwardSkip());
            GetNextOverflowFrame();
            // Overflow frames carry a 14-byte header, so the remaining record bytes are found
            // modulo the usable space per frame. This assumes the record ends in the frame reached
            // by the skip pointer.
            F.index = 14 +
                    (length - i) % (Table.FrameSize - 14);
            }
        CheckRecordMarker(false);
        }
    
    /**
     * Gets the end of record marker (0xFF), and throws an exception if not
     * found.
     */
    void CheckRecordMarker(boolean copy) throws LHException
        {
        int ch = NextByte(copy);
        if (ch != 0xFF)
            throw new LHGroupFormatException(Table.Name(),
                  F.group, F.overflow, F.frame, F.index - 1,
                  "Expecting End Of Record marker (0xff), found 0x" +
                     Integer.toHexString(ch));
        }
    
    /**
     * Move data from the open Group File into a lower buffer.
     *
     * @param buffer  the buffer to which the data will be copied
     * @param offset  the offset into the buffer at which to start copying
     * @param length  the number of bytes to copy
     */
    void MoveFromFile(byte[] buffer, int offset, int length) throws LHException
        {
        for (int i; length > 0; length -= i)
            {
            if (F.index >= Table.FrameSize)
                GetNextOverflowFrame();
            i = Table.FrameSize - F.index;
            if (length < i)
                i = length;
            System.arraycopy(F.buffer, F.index, buffer, offset, i);
            F.index += i;
            offset  += i;
            }
        }
    
    /**
     * Copy the record identifier from F to M.
     */
    void CopyKeyId() throws LHException
        {
        for (int i, length = recidlength; length > 0; length -= i)
            {
            if (F.index >= Table.FrameSize)
                GetNextOverflowFrame();
            i    = Table.FrameSize - F.index;
            if (length < i)
                i    = length;
            MoveToFile(F.buffer, F.index, i);
            F.index += i;
            }
        }
    
    /**
     * This method is used by CopyLengthsKeyIdRecord() to write the record
     * data.
     */
    void CopyRecord() throws LHException
        {
        int length = reclength - recidlength - len_recidlength;
        SkipCheck(length);
        for (int i; length > 0; length -= i)
            {
            if (F.index >= Table.FrameSize)
                GetNextOverflowFrame();
            i    = Table.FrameSize - F.index;
            if (length < i)
                i    = length;
            MoveToFile(F.buffer, F.index, i);
            F.index += i;
            }
        CheckRecordMarker(true);
        SkipFinish();
        }
    
    /**
     * Determine whether the record data will span past the next frame, in
     * which case a skip pointer is to be recorded.
     */
    void SkipCheck(int length)
        {
        // Room is what is left in M plus one more whole frame. A record that could reach beyond
        // the next frame gets a skip pointer.
        int room = Table.FrameSize - M.index + Table.FrameSize;
        skip_buffer_needed = skip_ptr =
            length >= (room - 14);
        }
    
    void SkipFinish() throws LHException
        {
        if (skip_ptr)
            {
            skip_ptr = false;
            // S is the frame where the record started; it is written only now, when the frame
            // holding the record's end is known.
            S.putDataForwardSkip(M.frame);
            WriteFrame(S, Table.FrameSize);
            }
        }
    
    /**
     * Move data from an upper buffer into the open M frame buffer, flushing
     * frames as they fill.
     *
     * @param b    buffer from which to get data
     * @param off  offset into b from which to start reading
     * @param len  length of bytes to read
     */
    void MoveToFile(byte[] b, int off, int len) throws LHException
        {
        for (int n; len > 0; len -= n)
            {
            if (M.index >= Table.FrameSize)
                FlushFrame();
            n = Table.FrameSize - M.index;
            if (len < n)
                n = len;
            System.arraycopy(b, off, M.buffer, M.index, n);
            M.index += n;
            off     += n;
            }
        }
    
    /**
     * Get the next byte from the open Group Frame buffer.
     */
    private int NextByte(boolean copy) throws LHException
        {
        if (F.index >= Table.FrameSize)
            GetNextOverflowFrame();
        int c;
        if (copy)
            {
            c = F.GetNextByte();
            OutByte(c);
            }
        else
            c = F.GetNextByte();
        return c;
        }
    
    /**
     * Store the variable length recordid and reclength information in the
     * current M buffer.
     *
     * @param recidlength  the number of bytes in the record identifier alone
     * @param reclength    the number of bytes in the record data
     */
    void PutRecordLengths(int recidlength, int reclength) throws LHException
        {
        byte[] temp = new byte[20];
        int i = 20;
        // reclength becomes the data plus the identifier plus one byte for each byte of the
        // identifier length.
        reclength += recidlength + 1;
        temp[--i] = (byte) (recidlength | 0x80);
        for (recidlength >>= 7; recidlength > 0; recidlength >>= 7)
            {
            ++reclength;
            temp[--i] = (byte) (recidlength & 0x7F);
            }
        this.reclength = reclength;
        // len_reclength is first set to the position where the reclength bytes end; subtracting
        // the start later leaves their count.
        len_reclength = i;
        temp[--i] = (byte) (reclength | 0x80);
        for (reclength >>= 7; reclength > 0; reclength >>= 7)
            temp[--i] = (byte) (reclength & 0x7F);
        len_reclength -= i;
        // If M is full, the first length byte is written through OutByte so that the saved record
        // start falls in the new frame.
        if (M.index < Table.FrameSize)
            indexsave = M.index;
        else
            {
            OutByte(temp[i++]);
            indexsave = M.index - 1;
            }
        overflowsave = M.overflow;
        framesave    = M.frame;
        MoveToFile(temp, i, 20 - i);
        }
    
    /**
     * Write a byte into the open Group File.
     *
     * @param b  the byte to write
     */
    void OutByte(int b) throws LHException
        {
        if (M.index >= Table.FrameSize)
            FlushFrame();
        M.PutNextByte(b);
        }
    
    /**
     * Apply the change in a group's length to NewAlpha and AlphaVerified.
     * M is assumed to hold the group.
     */
    void ComputeDelta(int oldlength, int newlength)
        {
        // a group counts at most one frame
        if (oldlength > Table.FrameSize)
            oldlength = Table.FrameSize;
        if (newlength > Table.FrameSize)
            newlength = Table.FrameSize;

        // determine whether the buffer grew or shrunk and modify Alpha
        if (newlength > oldlength)
            {
            newlength -= oldlength;
            synchronized (Table.syncAlpha)
                {
                Table.NewAlpha += newlength;
                }
            synchronized (Table.syncVerified)
                {
                if (M.group < Table.ModuloVerified)
                    Table.AlphaVerified += newlength;
                }
            }
        else if (oldlength > newlength)
            {
            oldlength -= newlength;
            synchronized (Table.syncAlpha)
                {
                // NewAlpha is never allowed below zero.
                if (oldlength <= Table.NewAlpha)
                    Table.NewAlpha -= oldlength;
                else
                    Table.NewAlpha  = 0;
                }
            synchronized (Table.syncVerified)
                {
                if (M.group < Table.ModuloVerified)
                    if (oldlength <= Table.AlphaVerified)
                        Table.AlphaVerified -= oldlength;
                    else
                        Table.AlphaVerified  = 0;
                }
            }
        }
    
    /**
     * Write the Group 0 header when the stored Alpha or record count is too
     * far out of date.
     */
    void FlushGroup0() throws LHException
        {
        // set when the header needs to be written
        boolean flush = false;
        
        // calculate delta, then test
        int delta;
        synchronized (Table.syncAlpha) {
        if (Table.NewAlpha >= Table.Alpha)
            delta = Table.NewAlpha - Table.Alpha;
        else
            delta = Table.Alpha - Table.NewAlpha;
        }
        // The header is rewritten only when stored alpha is off by more than two frames or the
        // record count by more than 20, which limits header writes.
        if (delta > Table.FrameSize * 2)
            flush = true;
        
        // with a modern header, test the record count
        if (Table.Group0HeaderSize == 26)
            {
            // calculate delta of group0 record count and NewRecordCount
            synchronized (Table.syncRecordCount) {
            if (Table.NewRecordCount >= Table.RecordCount)
                delta = Table.NewRecordCount - Table.RecordCount;
            else
                delta = Table.RecordCount - Table.NewRecordCount;
            }
            
            // test if the record count is off by more than 20
            if (delta > 20)
                {
                flush = true;
                }
            }
        
        // if needed, reload the header and test again
        if (flush)
            {
            // The check is repeated under the exclusive group 0 lock, because another thread may
            // already have written the header.
            LoadGroup0Header(true);

            flush = false;

            // calculate delta of group0 alpha and NewAlpha
            synchronized (Table.syncAlpha) {
            if (Table.NewAlpha >= Table.Alpha)
                delta = Table.NewAlpha - Table.Alpha;
            else
                delta = Table.Alpha - Table.NewAlpha;
            }
            if (delta > Table.FrameSize * 2)
                {
                flush = true;
                }
            
            // with a modern header, test the record count
            if (Table.Group0HeaderSize == 26)
                {
                // calculate delta of group0 record count and NewRecordCount
                synchronized (Table.syncRecordCount) {
                if (Table.NewRecordCount >= Table.RecordCount)
                    delta = Table.NewRecordCount - Table.RecordCount;
                else
                    delta = Table.RecordCount - Table.NewRecordCount;
                }
                
                // test if the record count is off by more than 20
                if (delta > 20)
                    {
                    flush = true;
                    }
                }
            
            // write the header if still needed
            if (flush)
                {
                UnloadGroup0Header();
                }
            }
        }
    
    /**
    * Load a Group 0 header buffer.
    */
    void LoadGroup0Header(boolean exclusive) throws LHException
        {
        LockGroup0(exclusive);
        ReadFrame(Group0Header, Table.Group0HeaderSize);
        int i = Group0Header.getType();
        if (i != Table.Group0HeaderSize)
            throw new LHGroupFormatException(Table.Name(), 0, false, 0, 0,
                                "Frame type \"" + i + "\" invalid");
        }
    
    /**
     * Store a Group 0 header buffer.
     */
    void UnloadGroup0Header() throws LHException
        {
        WriteFrame(Group0Header, Table.Group0HeaderSize);
        }
    
    /**
     * Get a primary frame into the open group frame buffer.
     */
    void GetPrimaryFrame() throws LHException
        {
        F.overflow = false;
        F.frame    = F.group;
        ReadFrame(F, Table.FrameSize);
        F.index = F.getType();
        if (F.group == 0)
            {
            if (F.index != 26 &&
                    F.index != 22)
                throw new LHGroupFormatException(
                    Table.Name(), 0, false, 0, 0,
                    "Frame type \"" + F.index + "\" invalid");
            }
        else if (F.index != 13)
            throw new LHGroupFormatException(
                    Table.Name(), F.group, false, F.frame, 0,
                    "Frame type \"" + F.index + "\" invalid");
        groupreccount = 0;
        // The +1 accounts for the end-of-group marker byte.
        grouplength = F.index + 1;
        groupkeyidslength = 0;
        }
    
    /**
     * Load the next overflow frame of the current group into F.
     */
    void GetNextOverflowFrame() throws LHException
        {
        // get the forward link to the next frame
        int nextf = F.getDataForward();
        if (nextf == 0)
            throw new LHGroupFormatException(Table.Name(), F.group,
                F.overflow, F.frame, 1, "No forward link");
        Table.EnsureOVOpen();
        
        F.overflow = true;
        F.frame    = nextf;
        ReadFrame(F, Table.FrameSize);
        F.index = F.getType();
        if (F.index != 14)
            throw new LHGroupFormatException(
                    Table.Name(), F.group, F.overflow, F.frame, 0,
                    "Frame type \"" + F.index + "\" invalid");
        int i = F.getOverflowGroup();
        if (i != F.group)
            throw new LHGroupFormatException(Table.Name(),
                    F.group, F.overflow, F.frame, 9,
                    "Frame group number \"" + i + "\" invalid");
        }
    
    /**
     * Write out the current M frame and move M to the next overflow frame,
     * taking one from the free list if none is linked.
     */
    private void FlushFrame() throws LHException
        {
        // get or allocate the next frame
        int i = M.getDataForward();
        boolean newFrame = false;
        // A zero or negative forward link means the chain ends here, so a frame is taken from the
        // free list, near the current frame if possible.
        if (i <= 0)
            {
            newFrame = true;
            i        = GetFreeFrame(
                (M.overflow ? M.frame : 0));
            M.putDataForward(i);
            }
        
        // when a skip pointer is needed, the current frame is kept in S
        // until the record is complete
        if (skip_buffer_needed)
            {
            skip_buffer_needed = false;
            LHBuffer temp = S;
            if (temp == null)
                temp = new LHBuffer(F.buffer.length);
            S = M;
            M = temp;
            M.group = S.group;
            }
        else
            {
            // normal case (non-split record)
            M.putDataForwardSkip(i);
            WriteFrame(M, Table.FrameSize);
            }
        
        M.overflow = true;
        M.frame    = i;
        if (newFrame)
            {
            M.putType(14);
            M.putDataForward(0);
            M.putDataForwardSkip(0);
            M.putOverflowGroup(M.group);
            M.index = 14;
            }
        else
            {
            ReadFrame(M, 14);
            M.index = M.getType();
            if (M.index != 14)
                throw new LHGroupFormatException(Table.Name(),
                        M.group, M.overflow, M.frame, 0,
                        "Frame type \"" + M.index + "\" invalid");
            i = M.getOverflowGroup();
            if (i != M.group)
                throw new LHGroupFormatException(Table.Name(),
                        M.group, M.overflow, M.frame, 9,
                        "Frame group number \"" + i + "\" invalid");
            }
        }
    
    /**
     * Returns all overflow frames linked as the forward (next) frame from the
     * current open group file frame to the free list.
     */
    void ReleaseOverflowFrames() throws LHException
        {
        // get the list of frames to release, then clear the next and flush
        // them
        int i = M.getDataForward();
        M.putDataForward(0);
        M.putDataForwardSkip(0);
        // The unused tail is filled so that no bytes from earlier contents remain after the
        // end-of-group marker.
        M.fill(M.index, Table.FrameSize - M.index,
               Table.Volume.m_FillCharacter);
        WriteFrame(M, Table.FrameSize);
        
        // read each frame in, make sure it is an overflow frame, and release
        // it
        while (i > 0)
            {
            M.overflow = true;
            M.frame    = i;
            ReadFrame(M, 14);
            int type = M.getType();
            if (type != 14)
                throw new LHGroupFormatException(Table.Name(),
                        M.group, M.overflow, M.frame, 0,
                        "Frame type \"" + type + "\" invalid");
            int group = M.getOverflowGroup();
            if (group != M.group)
                throw new LHGroupFormatException(Table.Name(),
                        M.group, M.overflow, M.frame, 9,
                        "Frame group number \"" + group + "\" invalid");
            PutFreeFrame(i);
            i = M.getDataForward();
            }
        }
    
    
    //
    // Free List Manager
    //
    
    /**
     * Get the free frame from the free list which is closest to where it is
     * desired.
     */
    private int GetFreeFrame(int lastframe) throws LHException
        {
        // load the free list
        GetFreeList();
        updatefreelist = true;
        
        // sort the loaded list and read any next lists that might contain
        // better records
        SortFreeList();
        int size = FB.getFreeListSize();
        // When few elements are loaded and another list follows, it is merged in so that there is
        // a choice of nearby frames.
        if (FB.getFreeListNextList() != 0 && size <= quartermax)
            {
            ReadNextList();
            size = FB.getFreeListSize();
            }
        
        // find the free frame closest to the last one
        int i = size;
        int frame = 0;
        while (i > 0)
            {
            frame = FB.getFreeListElement(--i);
            if (frame > lastframe)
                {
                break;
                }
            }
        
        // determine if the element just above (and prior) in the list is the
        // one closer or not
        if (i + 1 < size)
            {
            int nextframe = FB.getFreeListElement(i + 1);
            if ((lastframe - nextframe) < (frame - lastframe))
                {
                frame = nextframe;
                ++i;
                }
            }
        
        // element 0 holds the first frame past the end of the file
        if (i == 0)
            {
            // allocate a new frame
            FB.putFreeListElement(0, frame + 1);
            extended = true;
            }
        else
            {
            // scrunch all the others down one since one has been removed
            while (++i < size)
                FB.putFreeListElement(i - 1, FB.getFreeListElement(i));
            FB.putFreeListElement(i - 1, 0);
            FB.putFreeListSize(size - 1);
            }
        return frame;
        }
    
    /**
     * Method to add a broken overflow segment back onto the list.
     *
     * @param ovframe  the frame to be free'd
     */
    private void PutFreeFrame(int ovframe) throws LHException
        {
        // load the free list
        GetFreeList();
        
        // get the size, and if the list is full, split the free frame list
        // and recalculate the size
        int size = FB.getFreeListSize();
        // maxfree is how many 4-byte entries fit after the 7-byte header; for example, a 2048-byte
        // frame gives (2048 - 7) / 4 = 510.
        if (size >= maxfree)
            {
            SplitHalf();
            size = FB.getFreeListSize();
            }
        
        // add the element to the end of the list
        updatefreelist         = true;
        FB.putFreeListElement(size, ovframe);
        FB.putFreeListSize(size + 1);
        ++nreleased;
        }
    
    /**
     * Load the current Free List into FB.
     */
    private void GetFreeList() throws LHException
        {
        if (!FreeListInited)
            {
            Table.EnsureOVOpen();
            LockFreeList();
            updatefreelist  = false;
            this.nreleased  = 0;
            extended = false;
            // halffreelist is the number of bytes of a half-full list frame, used to read a next
            // list.
            maxfree   = (Table.FrameSize - 7) / 4;
            halfmax   = maxfree / 2;
            quartermax   = halfmax / 2;
            halffreelist = halfmax * 4 + 7;
            if (FB == null)
                FB = new LHBuffer(F.buffer.length);
            FB.group    = -1;
            FB.overflow = true;
            FB.frame    = 0;
            
            // determine if the file exists and if not then initilize it
            if (FileSize(true) == 0)
                {
                FB.putType(14);
                FB.putFreeListSize(1);
                FB.putFreeListNextList(0);
                FB.putFreeListElement(0, 1);
                FB.fill(7 + 4,
                        Table.FrameSize - 7 - 4,
                        Table.Volume.m_FillCharacter);
                }
            else
                ReadFrame(FB, Table.FrameSize);
            FreeListInited = true;
            }
        }
    
    /**
     * Save the Free List to the Free List database.
     */
    void SaveFreeList() throws LHException
        {
        if (FreeListInited)
            {
            FreeListInited = false;
            if (updatefreelist)
                {
                for (int i;;)
                    {
                    // sort the current list, then load the next list while
                    // it ends at the end of the file
                    SortFreeList();
                    CheckFreeEndOfFile();
                    i = FB.getFreeListNextList();
                    // A following list is merged only while it sits in the file's last frame, so
                    // that trailing free frames can be cut.
                    if (i <= 0 || i != FB.getFreeListElement(0) - 1)
                        break;
                    if (FB.getFreeListSize() > halfmax)
                        SplitHalf();
                    ReadNextList();
                    }
                FB.frame = 0;
                // If nothing is free past frame 0, the overflow file is cut to zero length and the
                // list frame written back.
                if (FB.getFreeListSize() == 1 &&
                        FB.getFreeListElement(0) == 1)
                    {
                    SetFileSize(true, 0);
                    extended = true;
                    WriteFrame(FB, Table.FrameSize);
                    }
                else
                    WriteFrame(FB, Table.FrameSize);
                if (extended && Table.Volume.m_FlushFileSizeUpdates)
                    FlushFile(true);
                }
            UnlockFreeList();
            }
        }
    
    /**
     * Sorts the newly added records in the loaded FB chunk of the free list
     * in descending order using insertion sort.
     * This method also resets nreleased, the number of released records at
     * the end of the list.
     */
    private void SortFreeList() throws LHException
        {
        // Only the last nreleased entries are unsorted; each is moved by insertion into the sorted
        // descending prefix. This needs at least one sorted entry before them, which element 0
        // provides.
        int i = FB.getFreeListSize() - nreleased;
        for (int size = FB.getFreeListSize(); i < size; ++i)
            {
            int v_i = FB.getFreeListElement(i);
            int j   = i;
            while (true)
                {
                int v_j_1 = FB.getFreeListElement(j - 1);
                if (v_j_1 < v_i)
                    {
                    FB.putFreeListElement(j, v_j_1);
                    --j;
                    }
                else
                    {
                    FB.putFreeListElement(j, v_i);
                    break;
                    }
                }
            }
        nreleased = 0;
        }
    
    /**
     * Called before the free list is saved; does nothing here.
     */
    void CheckFreeEndOfFile() throws LHException
        {
        }
    
    /**
     * Splits the free frame list in half, writing the halves to the file,
     * and reloads the list head into FB.
     */
    private void SplitHalf() throws LHException
        {
        SortFreeList();
        
        // set the size and save the list to file
        int size = FB.getFreeListSize();
        // j is how far the list is from full; the upper half is moved by j so that it starts at
        // halfmax.
        int j = maxfree - size;
        size -= halfmax;
        FB.putFreeListSize(size);
        int prev_nextlist = FB.getFreeListNextList();
        int e1 = FB.getFreeListElement(size);
        if (prev_nextlist < e1)
            FB.putFreeListNextList(e1);
        FB.frame = 0;
        WriteFrame(FB, Table.FrameSize);
        
        // rearrange the lists in ram so that the upper half becomes the lower
        // half and scooch the list up
        if (j > 0)
            for (int i = maxfree - 1; i >= halfmax; --i)
                FB.putFreeListElement(i, FB.getFreeListElement(i - j));
        // Each later list on disk is half-merged in turn, so that lists keep linking in descending
        // order.
        while (prev_nextlist > 0)
            {
            FB.frame = prev_nextlist;
            ReadFrame(FB, halffreelist);
            
            // sort the new list and get it's nextlist
            FB.putFreeListSize(maxfree);
            nreleased = halfmax;
            e1 = FB.getFreeListElement(halfmax);
            int e2 = FB.getFreeListElement(0);
            if (e1 > e2)
                {
                FB.putFreeListElement(0, e1);
                FB.putFreeListElement(halfmax, e2);
                }
            SortFreeList();
            prev_nextlist = FB.getFreeListNextList();
            
            // put the nextlist at the end of the list if applicable
            e1 = FB.getFreeListElement(halfmax);
            if (prev_nextlist < e1)
                FB.putFreeListNextList(e1);
            
            // truncate the half list to the last half and write it out
            // with it's next list
            FB.putFreeListSize(halfmax);
            FB.frame = FB.getFreeListElement(0);
            WriteFrame(FB, Table.FrameSize);
            }
        
        // reformat the list to the first half and store it out and reload it
        FB.putFreeListNextList(0);
        for (int i = 0; i < halfmax; ++i)
            FB.putFreeListElement(i, FB.getFreeListElement(halfmax + i));
        FB.putFreeListSize(halfmax);
        FB.frame = FB.getFreeListElement(0);
        WriteFrame(FB, Table.FrameSize);
        FB.frame = 0;
        ReadFrame(FB, Table.FrameSize);
        }
    
    /**
     * Reads the next list into FB.
     */
    private void ReadNextList() throws LHException
        {
        nreleased = FB.getFreeListSize();
        int i;
        // The loaded entries move to the upper half, and the next list is read into the lower
        // half.
        for (i = 0; i < nreleased; ++i)
            FB.putFreeListElement(halfmax + i, FB.getFreeListElement(i));
        FB.frame = FB.getFreeListNextList();
        ReadFrame(FB, halffreelist);
        FB.putFreeListSize(FB.getFreeListSize() + nreleased);
        i = FB.getFreeListElement(halfmax);
        FB.putFreeListElement(halfmax, FB.getFreeListElement(0));
        FB.putFreeListElement(0, i);
        SortFreeList();
        }
    
    
    //
    // File I/O Methods
    //
    
    /**
     * Initialize the frames of an LHTable's group and overflow files.
     *
     * @param modulo1  initialize as modulo 1
     */
    void InitAllFrames(boolean modulo1) throws LHException
        {
        LockGroupAll();
        try
            {
            F.overflow = false;
            F.group    = 0;
            F.frame    = 0;
            F.putType(26);
            F.putDataForward(0);
            F.putDataForwardSkip(0);
            F.putGroup0FrameSize(Table.FrameSize);
            F.putGroup0Threshold(Table.Threshold);
            F.putGroup0SizeLock(Table.SizeLock);
            F.putGroup0RecordCount(0);
            // 0x80 right after group 0's header is its empty end-of-group marker, giving a length
            // of 27.
            F.putInt(26, 1, 0x80);
            F.fill(26 + 1,
                Table.FrameSize - (26 + 1),
                Table.Volume.m_FillCharacter);
            Table.Group0HeaderSize = 26;
            synchronized (Table.syncRecordCount)
               {
               Table.RecordCount    = 0;
               Table.NewRecordCount = 0;
               }
            if (!modulo1)
                {
                synchronized (Table.syncAlpha)
                   {
                   // group 0 is 27 bytes long, every other group 14
                   Table.Alpha    = (Table.Modulo - 1) * 14 + 27;
                   Table.NewAlpha = Table.Alpha;
                   }
                F.putPrimaryModulo(Table.Modulo);
                F.putGroup0Alpha(Table.Alpha);
                WriteFrame(F, Table.FrameSize);
                F.putType(13);
                F.putInt(13, 1, 0x80);
                F.fill(13 + 1,
                       26 - (13 + 1),
                       Table.Volume.m_FillCharacter);
                while (++F.group < Table.Modulo)
                    {
                    F.frame = F.group;
                    WriteFrame(F, Table.FrameSize);
                    }
                if (Table.Volume.m_FlushAllUpdates)
                    FlushFile(false);
                }
            else
                {
                Table.Modulo = 1;
                synchronized (Table.syncAlpha)
                   {
                   Table.Alpha    = Table.Group0HeaderSize;
                   Table.NewAlpha = Table.Group0HeaderSize;
                   }
                F.putPrimaryModulo(Table.Modulo);
                F.putGroup0Alpha(Table.Alpha);
                WriteFrame(F, Table.FrameSize);
                SetFileSize(false, 1);
                if (Table.Volume.m_FlushAllUpdates ||
                        Table.Volume.m_FlushFileSizeUpdates)
                    FlushFile(false);
                }
            synchronized (Table.syncVerified)
                   {
                   Table.ModuloVerified = Table.Modulo;
                   Table.AlphaVerified  = Table.Alpha;
                   Table.RecordCountVerified = Table.RecordCount;
                   }
            Table.EnsureOVOpen();
            SetFileSize(true, 0);
            F.overflow = true;
            F.frame    = 0;
            F.putType(14);
            F.putFreeListNextList(0);
            F.putFreeListSize(1);
            F.putFreeListElement(0, 1);
            WriteFrame(F, Table.FrameSize);
            if (Table.Volume.m_FlushAllUpdates ||
                    Table.Volume.m_FlushFileSizeUpdates)
                FlushFile(true);
            }
        finally
            {
            UnlockGroupAll();
            }
        }
    
    /**
     * Read a specific frame from a file and store it in a specific frame
     * buffer.
     *
     * @param buffer  the frame buffer into which the data is to be stored
     * @param length  the amount of the frame to retrieve
     */
    void ReadFrame(LHBuffer buffer, int length) throws LHException
        {
        LHOSFile fh;
        if (buffer.overflow)
            fh = Table.OV;
        else
            fh = Table.LK;
        try
            {
            fh.read((long) buffer.frame * Table.FrameSize,
                    buffer.buffer, length);
            }
        catch (IOException ignore)
            {
            throw new LHIOException(
                Table.Name(), buffer.overflow, "Reading", buffer.group,
                    buffer.frame, ignore.getMessage());
            }
        }
    
    /**
     * Write a specific frame buffer to the file it came from or is
     * associated with by its "overflow" boolean.  For the Group 0 frame,
     * the current Modulo, Alpha, record count and size lock are stored
     * in it.
     *
     * @param buffer  the frame buffer from which the data is to be written
     * @param length  the amount of the frame to store
     */
    void WriteFrame(LHBuffer buffer, int length) throws LHException
        {
        LHOSFile fh;
        int type = buffer.getType();
        int NewAlpha = 0;
        int NewRecordCount = 0;
        if (buffer.overflow)
            {
            fh = Table.OV;
            if (type != 14)
                {
                throw new LHGroupFormatException(Table.Name(),
                    buffer.group, buffer.overflow, buffer.frame, 0,
                    "Writing invalid frame type " + type);
                }
            }
        else
            {
            fh = Table.LK;
            if (buffer.frame == 0)
                {
                if (type != Table.Group0HeaderSize)
                    {
                    throw new LHGroupFormatException(Table.Name(),
                        buffer.group, buffer.overflow, buffer.frame, 0,
                        "Writing invalid frame type " + type);
                    }
                // Every write of frame 0 stores the current modulo, alpha, record count and size
                // lock, and after a successful write the stored values become Alpha and
                // RecordCount.
                buffer.putPrimaryModulo(Table.Modulo);
                synchronized (Table.syncAlpha)
                    {
                    NewAlpha = Table.NewAlpha;
                    }
                buffer.putGroup0Alpha(NewAlpha);
                if (Table.Group0HeaderSize == 26)
                    {
                    synchronized (Table.syncRecordCount)
                        {
                        NewRecordCount = Table.NewRecordCount;
                        }
                    buffer.putGroup0RecordCount(NewRecordCount);
                    }
                buffer.putGroup0SizeLock(Table.SizeLock);
                }
            else if (type != 13)
                {
                throw new LHGroupFormatException(Table.Name(),
                    buffer.group, buffer.overflow, buffer.frame, 0,
                        "Writing invalid frame type " + type);
                }
            }
        try
            {
            fh.write((long) buffer.frame * Table.FrameSize, buffer.buffer, length);
            }
        catch (IOException ignore)
            {
            throw new LHIOException(
                Table.Name(), buffer.overflow, "Writing", buffer.group,
                    buffer.frame, ignore.getMessage());
            }
        if (buffer.overflow)
            Table.OVUpdated = true;
        else
            {
            Table.LKUpdated = true;
            if (buffer.frame == 0)
                {
                synchronized (Table.syncAlpha)
                    {
                    Table.Alpha = NewAlpha;
                    }
                if (Table.Group0HeaderSize == 26)
                    {
                    synchronized (Table.syncRecordCount)
                        {
                        Table.RecordCount = NewRecordCount;
                        }
                    }
                }
            }
        }
    
    /**
     * Get the number of frames belonging to a specific file.
     *
     * @param overflow  the file to check
     */
    private int FileSize(boolean overflow) throws LHException
        {
        LHOSFile fh;
        if (overflow)
            fh = Table.OV;
        else
            fh = Table.LK;
        long size;
        try
            {
            // A partial trailing frame is not counted.
            size = fh.length() / Table.FrameSize;
            }
        catch (IOException ignore)
            {
            throw new LHIOException(Table.Name(), overflow,
                    "Getting File Size", ignore.getMessage());
            }
        return (int) size;
        }
    
    /**
     * Set the number of frames belonging to a specific file.
     *
     * @param overflow  the file to set
     * @param size     the number of Table.FrameSize-sized frames to set
     */
    private void SetFileSize(boolean overflow, int size) throws LHException
        {
        LHOSFile fh;
        if (overflow)
            fh = Table.OV;
        else
            fh = Table.LK;
        try
            {
            fh.chsize((long) size * Table.FrameSize);
            }
        catch (IOException ignore)
            {
            throw new LHIOException(Table.Name(), overflow,
                "Setting File Size", ignore.getMessage());
            }
        }
    
    /**
     * Flush a specific file.
     *
     * @param overflow  the file to flush
     */
    void FlushFile(boolean overflow) throws LHException
        {
        try
            {
            if (overflow)
                {
                if (Table.OVUpdated)
                    {
                    Table.OVUpdated = false;
                    Table.OV.flush();
                    }
                }
            else
                {
                if (Table.LKUpdated)
                    {
                    Table.LKUpdated = false;
                    Table.LK.flush();
                    }
                }
            }
        catch (IOException ignore)
            {
            throw new LHIOException(Table.Name(), overflow, "Flushing",
                    ignore.getMessage());
            }
        }
    
    
    //
    // Multithread Locking/Unlocking Methods
    //
    
    /**
     * The method to lock Group 0
     *
     * @param exclusive  true for an exclusive lock
     */
    private void LockGroup0(boolean exclusive)
            throws LHException
        {
        // A shared lock cannot be upgraded in place, so it is released and requested again as
        // exclusive.
        if (Group0Lock.locked && exclusive && !Group0Lock.exclusive)
            UnlockGroup(Group0Lock);
        if (!Group0Lock.locked)
            LockGroup(0, exclusive, Group0Lock);
        }
    
    /**
     * The method to lock a Group F
     *
     * @param exclusive  true for an exclusive lock
     */
    void LockGroupF(boolean exclusive) throws LHException
        {
        LockGroup(F.group, exclusive, GroupFLock);
        }

    /**
     * The method to lock the Free List
     */
    private void LockFreeList() throws LHException
        {
        LockGroup(-1, true, FreeListLock);
        }
    
    /**
     * The method to lock All Groups
     */
    private void LockGroupAll() throws LHException
        {
        LockGroup(-2, true, Group0Lock);
        }
    
    /**
     * The method to unlock the Group 0
     */
    private void UnlockGroup0()
        {
        UnlockGroup(Group0Lock);
        }
    
    /**
     * The method to unlock the Lock F
     */
    void UnlockGroupF()
        {
        UnlockGroup(GroupFLock);
        }
    
    /**
     * The method to unlock the Free List
     */
    private void UnlockFreeList()
        {
        UnlockGroup(FreeListLock);
        }
    
    /**
     * The method to unlock all Groups
     */
    private void UnlockGroupAll()
        {
        UnlockGroup(Group0Lock);
        }
    
    /**
     * Lock a group on the synchronized Table.GroupLocks list, waiting
     * while a conflicting lock is held.
     *
     * @param group      the group to lock (-1 for freelist, -2 for all groups)
     * @param exclusive  true for an exclusive lock
     * @param OurLock    the lock to add to the list
     */
    void LockGroup(int group, boolean exclusive, LHGroupLock OurLock)
            throws LHException
        {
        synchronized (OurLock)
            {
            OurLock.group     = group;
            OurLock.exclusive = exclusive;
            OurLock.locked    = false;
            boolean bWaitForLock = false;
            synchronized (Table.syncGroupLocks)
                {
                if (Table.GroupLocks != null)
                    {
                    LHGroupLock PrevLock  = null;
                    LHGroupLock GroupLock = Table.GroupLocks;
                    // A request for all groups (-2) always waits unless the list is empty. Any
                    // request that finds a -2 queued ahead of it also waits, so no new lock gets
                    // past a pending all-groups lock.
                    if (group == -2)
                        bWaitForLock = true;
                    do
                        {
                        if (GroupLock.group == -2)
                            {
                            if (PrevLock != null && group != -2)
                                break;
                            bWaitForLock = true;
                            }
                        if (!bWaitForLock)
                            {
                            if (GroupLock.group == group &&
                                   (exclusive || GroupLock.exclusive))
                                {
                                bWaitForLock = true;
                                }
                            }
                        PrevLock  = GroupLock;
                        GroupLock = GroupLock.NextLock;
                        }
                    while (GroupLock != null);
                    // New locks are appended at the tail, or placed just before a -2, so that they
                    // are granted in arrival order.
                    PrevLock.NextLock = OurLock;
                    OurLock.NextLock     = GroupLock;
                    }
                else
                    {
                    Table.GroupLocks = OurLock;
                    OurLock.NextLock = null;
                    OurLock.locked   = true;
                    }
                }
            if (bWaitForLock)
                {
                boolean bInterrupted = false;
                while (!OurLock.locked)
                    {
                    try
                        {
                        // Waiters are woken by UnlockGroup, which sets locked first. An interrupt
                        // does not end the wait; it is kept for the caller.
                        OurLock.wait();
                        }
                    catch (InterruptedException e)
                        {
                        bInterrupted = true;
                        }
                    }
                if (bInterrupted)
                    Thread.currentThread().interrupt();
                }
            else
                OurLock.locked = true;
            }
        }
    
    /**
     * Unlock a lock that is being held on an LHTable.
     * <p>
     * All locks for the group for which the lock was held, are checked for
     * the next pending lock that could be set to contend and then are
     * awakened.
     *
     * @param OurLock    the lock to release
     */
    void UnlockGroup(LHGroupLock OurLock)
        {
        if (OurLock.locked)
            {
            synchronized (Table.syncGroupLocks)
                {
                boolean bInUse = false;
                if (OurLock != Table.GroupLocks)
                    {
                    for (LHGroupLock GroupLock = Table.GroupLocks;
                            GroupLock != null;
                            GroupLock = GroupLock.NextLock)
                        {
                        if (GroupLock.group == OurLock.group)
                            bInUse = true;
                        if (GroupLock.NextLock == OurLock)
                            {
                            GroupLock.NextLock = OurLock.NextLock;
                            break;
                            }
                        }
                    }
                else
                    {
                    // If an all-groups lock is now at the head of the list, it is granted as soon
                    // as everything ahead of it has left.
                    Table.GroupLocks = OurLock.NextLock;
                    if (Table.GroupLocks != null && Table.GroupLocks.group == -2)
                       {
                       synchronized (Table.GroupLocks)
                           {
                           Table.GroupLocks.locked = true;
                           Table.GroupLocks.notifyAll();
                           }
                       OurLock.locked = false;
                       return;
                       }
                    }
                // If another holder of this group remains ahead in the list, or nobody waits,
                // nothing is passed on.
                if (bInUse || OurLock.NextLock == null)
                    OurLock.locked = false;
                else if (OurLock.group != -2)
                    {
                    LHGroupLock GroupLock = OurLock.NextLock;
                    // Waiters on the same group are woken in order. The first exclusive waiter is
                    // woken alone, unless shared holders remain, while releasing an exclusive lock
                    // wakes the shared waiters that follow it.
                    do
                        {
                        if (GroupLock.group == OurLock.group)
                            if (GroupLock.exclusive)
                                {
                                if (!bInUse)
                                    synchronized (GroupLock)
                                        {
                                        GroupLock.locked = true;
                                        GroupLock.notifyAll();
                                        }
                                break;
                                }
                            else if (!OurLock.exclusive)
                                break;
                            else
                                synchronized (GroupLock)
                                    {
                                    bInUse           = true;
                                    GroupLock.locked = true;
                                    GroupLock.notifyAll();
                                    }
                        GroupLock = GroupLock.NextLock;
                        }
                    while (GroupLock != null);
                    OurLock.locked = false;
                    }
                else
                    {
                    LHGroupLock GroupLock;
                    // Releasing an all-groups lock grants, for each group, the first waiter and
                    // then the shared waiters after it, stopping at the next -2.
                    for (GroupLock = OurLock.NextLock;
                            GroupLock != null && GroupLock.group != -2;
                            GroupLock = GroupLock.NextLock)
                        {
                        GroupLock.unlocked = true;
                        }
                    GroupLock = OurLock.NextLock;
                    while (GroupLock != null && GroupLock.group != -2)
                        {
                        if (GroupLock.unlocked)
                            {
                            GroupLock.unlocked = false;
                            synchronized (GroupLock)
                                {
                                GroupLock.locked = true;
                                GroupLock.notifyAll();
                                }
                            bInUse = GroupLock.exclusive;
                            LHGroupLock locks = GroupLock.NextLock;
                            for (; locks != null && locks.group != -2; locks = locks.NextLock)
                                if (locks.group == GroupLock.group)
                                    {
                                    locks.unlocked = false;
                                    if (!bInUse)
                                        if (locks.exclusive)
                                            bInUse = true;
                                        else
                                            synchronized (locks)
                                                {
                                                locks.locked = true;
                                                locks.notifyAll();
                                                }
                                    }
                            }
                        GroupLock = GroupLock.NextLock;
                        }
                    }
                }
            }
        }
    
    
    //
    // Miscellaneous Methods
    //
    
    /**
     * Calculate l (number of bit-levels), p (low-order split point) and n
     * for a modulo.
     */
    private void CalculateLNP(int ModuloValue)
        {
            // For a modulo of 1 there is only group 0, marked by p = -1, and HashKeyId then
            // returns 0 for every key.
            if (ModuloValue > 1)
                {
                // Worked example: modulo 6 gives u = 3, then l = 1, p = 6 & 1 = 0 and n = (6 - 0)
                // >> 1 = 3; modulo 5 gives l = 1, p = 1 and n = 2.
                int u = ModuloValue >> 1;
                for (l = 0, u >>= 1; u > 0; u >>= 1)
                    ++l;
                p = ModuloValue & ((1 << l) - 1);
                n = (ModuloValue - p) >> l;
                }
            else
                {
                l = 0;
                p = -1;
                n = 2;
                }
        }
    
    /**
     * Determine the group to which a key identifier hashes under the
     * current l, n and p values.
     *
     * @param iHashId  the key identifier to hash
     */
    private int HashKeyId(int iHashId)
        {
            // The hash is replayed deterministically from the key identifier: the seed drives a
            // sequence of base-4 digits, so the same key id under the same l, n and p always
            // yields the same group.
            seed = iHashId;
            if (p != -1)
                {
                int stepmask = 0;
                int stepsize = 0;
                int group = seed & 1;
                // One digit is drawn per bit level; a digit of 2 or 3 moves the key into the upper
                // half at that level, while 0 or 1 leaves the lower bits in place, so a key only
                // moves to a group created by a split of its own group.
                for (int u = 1; u++ <= l; )
                    {
                    int urand = RandomMod4();
                    if (urand >= 2)
                        group = (group & stepmask) + (urand << stepsize);
                    stepmask = (stepmask << 1) + 1;
                    ++stepsize;
                    }
                // Groups whose low bits fall below the split point p have already been split at
                // this level and allow n + 1 digit values; the rest allow only n.
                int u = (p > (group & stepmask)) ? n + 1 : n;
                // draw until the digit is below the limit
                int urand;
                // Rejection sampling: digits at or above the limit are redrawn, so the result
                // never addresses a group at or beyond the modulo.
                do
                    urand = RandomMod4();
                while (urand >= u);
                if (urand >= 2)
                   group = (group & stepmask) + (urand << stepsize);
                return  group;
                }
            else
                return 0;
        }
    
    /**
     *  Generate a modulo 4 random number from the preloaded seed integer
     */
    private int RandomMod4()
        {
        // linear congruential step: seed = Coefficient * seed + Cvalue
        seed = seed * 314159621 + 6700417;
        // The digit comes from bits 16 and 17 of the seed rather than the low bits, which in this
        // kind of linear congruential step repeat with a short period.
        return (seed >> 16) & 3;
        }
    }
