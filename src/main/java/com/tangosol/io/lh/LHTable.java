package com.tangosol.io.lh;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * An LH table: the primary and overflow files of an LH file on a volume,
 * together with their header state and locks.
 */
class LHTable
    {
    /**
     * Resize states.
     */
    static final int RESIZE_STATE_NONE      = 0;
    /**
     * Further resize states: queued for a resize, being resized, and waiting.
     */
    static final int RESIZE_STATE_IN_QUEUE  = 1;
    static final int RESIZE_STATE_RESIZING  = 2;
    static final int RESIZE_STATE_WAITING   = 3;

    /**
     * The extension for the "primary" file.
     */
    public static final String TYPE_PRIMARY = ".tp";

    /**
     * The extension for the "overflow" file.
     */
    public static final String TYPE_OVERFLOW = ".to";

    /**
     * Constructor.
     */
    LHTable(LHVolume Volume, String Name)
        {
        this.Volume      = Volume;
        this.strName     = Name;

        // Each lock object below guards one piece of table state, so unrelated updates need not
        // block each other.
        syncLHQueues     = new Object();

        syncLK           = new Object();
        syncOV           = new Object();

        syncAlpha        = new Object();
        syncRecordCount  = new Object();
        syncVerified     = new Object();

        syncGroupLocks   = new Object();

        syncResize       = new Object();
        syncLocks        = new Object();

        RecordLocks      = new Hashtable();
        }

    /**
     * Returns file name fully qualified with volume path.
     */
    String Name()
        {
        // The path has no extension; TYPE_PRIMARY or TYPE_OVERFLOW is appended when a file is
        // opened.
        return new File(Volume.m_Name, strName).getPath();
        }

    /**
     * Returns whether the primary file is opened.
     */
    boolean isLKOpen()
        {
        return LK != null;
        }

    /**
     * Open the "primary" file and extract the initial parameters from its
     * group 0 header.
     */
    void InitializeFileUse()
            throws LHException
        {
        synchronized (syncLK)
            {
            if (LK == null)
                {
                String PathLK = Name() + TYPE_PRIMARY;

                // determine whether the file is read only
                ReadOnly = Volume.m_ReadOnly;

                // Volume is writable, but a security manager that denies writing to the primary
                // file makes this table read only instead of failing.
                if (!ReadOnly)
                    {
                    SecurityManager security = System.getSecurityManager();
                    if (security != null)
                        {
                        try
                            {
                            security.checkWrite(PathLK);
                            }
                        catch (SecurityException e)
                            {
                            ReadOnly = true;
                            }
                        }
                    }

                try
                    {
                    // Opened read only when the volume or the security check requires it; the
                    // overflow file later uses the same mode.
                    LK = new LHOSFile(PathLK, ReadOnly);
                    }
                catch (IOException ioe)
                    {
                    throw new LHIOException(Name(), false,
                            "Opening", ioe.getMessage());
                    }
                }

            // Zero means the header has not been read yet (see CloseFiles), so the header is
            // reread after a close even if the file is still open.
            if (Group0HeaderSize == 0)
                {
                // 26 bytes is the larger header form; a 22 byte header is read from the same
                // bytes.
                LHBuffer Group0Header = new LHBuffer(26);
                try
                    {
                    LK.read(0L, Group0Header.buffer, 26);
                    }
                catch (IOException ioe)
                    {
                    throw new LHIOException(Name(),
                            false, "Reading", 0, 0, ioe.getMessage());
                    }

                Group0HeaderSize = Group0Header.getType();
                if (Group0HeaderSize != 26
                        && Group0HeaderSize != 22)
                    {
                    LHGroupFormatException lhe;
                    lhe = new LHGroupFormatException(Name(), 0, false, 0, 0,
                            "Frame type \"" + Group0HeaderSize + "\" invalid");
                    // Reset to 0 so that a later call reads the header again instead of using the
                    // invalid size.
                    Group0HeaderSize = 0;

                    throw lhe;
                    }

                FrameSize = Group0Header.getGroup0FrameSize();

                Threshold = Group0Header.getGroup0Threshold();

                Modulo = Group0Header.getPrimaryModulo();

                Alpha = Group0Header.getGroup0Alpha();
                // i is the header size plus one; i1 is set but not read below.
                int i = Group0HeaderSize + 1;
                int i1 = 13 + 1;

                // keep Alpha within the bounds implied by the modulo and
                // the frame size
                int MinAlpha = i + ((Modulo - 1) * 14);
                // Example: header 26, Modulo 4 gives a minimum Alpha of 27 + 3 * 14 = 69; the
                // maximum for frame size 512 is 4 * 512 = 2048.
                if (Alpha < MinAlpha)
                    {
                    Alpha = MinAlpha;
                    }
                else if (Alpha > Modulo * FrameSize)
                    {
                    Alpha = Modulo * FrameSize;
                    }

                // only the 26 byte header carries a record count
                if (Group0HeaderSize == 26)
                    {
                    RecordCount = Group0Header.getGroup0RecordCount();
                    }
                else
                    {
                    RecordCount = 0;
                    }

                SizeLock           = Group0Header.getGroup0SizeLock();

                // Threshold is in 256ths of a frame: threshold 204 with frame size 512 gives 408,
                // and LowThreshold 9/10 of that, 367.
                HighThreshold      = Threshold * FrameSize / 256;
                LowThreshold       = ((HighThreshold * 9) / 10);

                // The pending values start equal to the header values, and nothing is verified
                // yet.
                NewAlpha           = Alpha;
                NewRecordCount     = RecordCount;
                ModuloVerified     = 0;
                AlphaVerified      = 0;
                RecordCountVerified = 0;

                // Runs once all the sizes above are set, since the resize check reads them.
                LHSubs.CheckForResize(this);
                }
            }
        }
    /**
     * Force the overflow file to be opened.
     */
    void EnsureOVOpen()
            throws LHException
        {
        // Opened lazily on first need; the lock keeps concurrent callers from opening it twice.
        synchronized (syncOV)
            {
            if (OV == null)
                {
                String PathOV = Name() + TYPE_OVERFLOW;

                try
                    {
                    OV = new LHOSFile(PathOV, ReadOnly);
                    }
                catch (IOException ioe)
                    {
                    // Reported with the primary flag false even though this is the overflow file.
                    throw new LHIOException(Name(), false,
                            "Opening", ioe.getMessage());
                    }
                }
            }
        }

    /**
     * Close the "primary" file and the overflow file.
     */
    void CloseFiles()
        {
        if (OV != null)
            {
            try
                {
                OV.close();
                }
            catch (IOException e) {}
            OV = null;
            }
        // Cleared so the next InitializeFileUse rereads the group 0 header; close failures are
        // ignored so both files are always released.
        Group0HeaderSize = 0; // 0 implies undefined
        if (LK != null)
            {
            try
                {
                LK.close();
                }
            catch (IOException e) {}
            LK = null;
            }
        }

    /**
     * Volume class.
     */
    LHVolume         Volume; 
    
    /**
     * Table name.
     */
    String           strName;      

    /**
     * File object for the primary file.
     */
    File FileLK;

    /**
     * File object for the overflow file.
     */
    File FileOV;    

    boolean          DeleteOnExit;

    /**
     * true if read only access.
     */
    boolean          ReadOnly;

    /**
     * Frame size in bytes.
     */
    int              FrameSize;

    /**
     * Group 0 header size (26 or 22), or 0 if not yet read.
     */
    int              Group0HeaderSize;

    /**
     * What threshold triggers a Resize
     */
    int              Threshold;

    /**
     * How many records in this file
     */
    volatile int     RecordCount;

    /**
     * Fill level in bytes derived from Threshold and FrameSize; LowThreshold is nine tenths of it.
     */
    int              HighThreshold;

    int              LowThreshold;

    /**
     * Number of primary groups, read from the group 0 header.
     */
    volatile int     Modulo;

    volatile int     Alpha;

    /**
     * Pending Alpha and record count, set equal to the header values when the header is read.
     */
    volatile int     NewAlpha;

    volatile int     NewRecordCount;

    /**
     * Last verified Modulo value.
     */
    int              ModuloVerified;

    /**
     * Last verified Alpha value.
     */
    int              AlphaVerified;

    /**
     * Last verified record count.
     */
    int              RecordCountVerified;

    LHLock           FileLocks;

    int              SelectLocks;

    int              SizeLock; 

    /**
     * Resize state.
     */
    int              ResizeState;

    LHTable          ResizeQueueNext;

    Object           syncLHQueues;

    volatile boolean LKUpdated;

    /**
     * Primary file.
     */
    LHOSFile         LK;

    /**
     * Guards opening of the primary file.
     */
    Object           syncLK;

    volatile boolean OVUpdated;

    /**
     * Overflow file.
     */
    LHOSFile         OV;        

    /**
     * Guards opening of the overflow file.
     */
    Object           syncOV;

    /**
     * Each lock object guards the state its name points to.
     */
    Object           syncAlpha;

    Object           syncRecordCount;

    Object           syncVerified;

    Object           syncGroupLocks;

    Object           syncResize;

    Object           syncLocks;

    LHGroupLock      GroupLocks;

    Hashtable        RecordLocks;

    JLHSelect        LHSelectQueueHead;

    JLHSelect        LHSelectQueueTail;

    JLHFile          LHFileQueueHead;

    JLHFile          LHFileQueueTail;
    }
