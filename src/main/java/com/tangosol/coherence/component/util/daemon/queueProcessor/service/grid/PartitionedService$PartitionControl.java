package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

/**
 * The control of one partition: a gate that threads enter to change the partition's data, and
 * a lock the service thread takes while the partition moves (in or out) between members.
 */
public class PartitionedService$PartitionControl
        extends com.tangosol.coherence.component.Util
    {
    // ---- Fields declarations ----

    /**
     * Lock type: primary data is being transferred in.
     */
    public static final int LOCK_PRIMARY_XFER_IN = 1;

    /**
     * Lock type: primary data is being transferred out.
     */
    public static final int LOCK_PRIMARY_XFER_OUT = 3;

    /**
     * Transfer state: the partition's content has been sent to its new owner.
     */
    public static final int XFER_SENT = 2;

    // the partition
    private int __m_PartitionId;

    // the lock type, 0 when not locked
    private int __m_LockType;

    // the transfer state, 0 when no transfer
    private int __m_TransferState;

    // the thread that holds the lock
    private Thread __m_LockingThread;

    // Default constructor
    public PartitionedService$PartitionControl()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public PartitionedService$PartitionControl(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public int getPartitionId()
        {
        return __m_PartitionId;
        }

    public void setPartitionId(int iPartition)
        {
        __m_PartitionId = iPartition;
        }

    public synchronized int getLockType()
        {
        return __m_LockType;
        }

    public synchronized int getTransferState()
        {
        return __m_TransferState;
        }

    public synchronized void setTransferState(int nState)
        {
        __m_TransferState = nState;
        }

    public synchronized boolean isLocked()
        {
        return __m_LockType != 0;
        }

    /**
     * Take the lock of the given type for the calling thread (the service thread, which is the
     * only one that moves partitions).
     */
    public synchronized void lock(int nType)
        {
        // The lock does not wait and does not check a current holder: a second call replaces both
        // the type and the locking thread.
        __m_LockType      = nType;
        __m_LockingThread = Thread.currentThread();
        }

    /**
     * Release the lock (and the transfer state); the subclass runs what waited for it.
     */
    public void unlock()
        {
        synchronized (this)
            {
            __m_LockType      = 0;
            // The transfer state is cleared with the lock, so the next lock always starts with no
            // transfer state.
            __m_TransferState = 0;
            __m_LockingThread = null;
            // Wakes every thread waiting on this control's monitor, so those that could not enter
            // re-check isEnterable.
            notifyAll();
            }
        }

    /**
     * True when the lock is held by the calling thread, or not held.
     */
    protected synchronized boolean isEnterable()
        {
        // The locking thread may enter its own locked partition; any other thread enters only when
        // the lock type is 0.
        return __m_LockType == 0 || __m_LockingThread == Thread.currentThread();
        }

    public String toString()
        {
        // The getters are synchronized, so this takes the control's monitor twice and may wait
        // while it is held elsewhere.
        return "PartitionControl{Partition=" + getPartitionId() + ", LockType=" + getLockType()
            + ", TransferState=" + getTransferState() + '}';
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return PartitionedService$PartitionControl.class;
        }
    //-- Java CLASS
    }
