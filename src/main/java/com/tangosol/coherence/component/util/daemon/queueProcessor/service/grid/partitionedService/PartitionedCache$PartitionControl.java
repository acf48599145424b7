package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The partition control of the cache service: threads enter it to change the partition's data
 * (never while another thread holds the lock), and the backing map events that came while the
 * partition was locked run when it is unlocked.
 */
public class PartitionedCache$PartitionControl
        extends com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$PartitionControl
    {
    // ---- Fields declarations ----

    // the DeferredEvents to run at unlock
    private List __m_UnlockActions = new ArrayList();

    // Default constructor
    public PartitionedCache$PartitionControl()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public PartitionedCache$PartitionControl(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    /**
     * Enter the partition, waiting up to cWait ms (0 = not at all) while another thread holds
     * its lock.
     */
    public synchronized boolean enter(long cWait)
        {
        // The deadline is fixed once: cWait 500 at time 1000 gives 1500, and each wakeup waits
        // only for what is left.
        long ldtEnd = System.currentTimeMillis() + cWait;
        while (!isEnterable())
            {
            long cRemain = ldtEnd - System.currentTimeMillis();
            // Object.wait(0) would wait with no limit, so a zero or negative wait, or a spent
            // deadline, must return here before wait is reached.
            if (cWait <= 0L || cRemain <= 0L)
                {
                return false;
                }
            try
                {
                // Waiting releases this monitor. The loop checks isEnterable again after every
                // wakeup, since a wakeup alone does not mean the partition can be entered.
                wait(cRemain);
                }
            catch (InterruptedException e)
                {
                // The interrupt flag is set again so the caller can still see it; the interrupt
                // counts as a failed enter.
                Thread.currentThread().interrupt();
                return false;
                }
            }
        return true;
        }

    /**
     * enter records nothing, so there is nothing to release.
     */
    public void exit()
        {
        }

    /**
     * Synchronized with the swap in unlock(), so each action lands in exactly one batch.
     */
    public synchronized void addUnlockAction(PartitionedCache$Storage$DeferredEvent action)
        {
        __m_UnlockActions.add(action);
        }

    /**
     * Unlock, then run the events deferred while locked.
     */
    public void unlock()
        {
        List listActions;
        synchronized (this)
            {
            // The list is swapped under the monitor. Actions added from here on wait for the next
            // unlock, and this batch can be run without the monitor held.
            listActions       = __m_UnlockActions;
            __m_UnlockActions = new ArrayList();
            }
        // The events run only after the partition is unlocked and outside this monitor.
        super.unlock();

        for (Iterator iter = listActions.iterator(); iter.hasNext(); )
            {
            ((Runnable) iter.next()).run();
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return PartitionedCache$PartitionControl.class;
        }
    //-- Java CLASS
    }
