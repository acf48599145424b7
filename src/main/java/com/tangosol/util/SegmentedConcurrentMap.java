package com.tangosol.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A thread-safe Map whose keys can be locked (any key, present or not). A lock belongs to the
 * thread that took it and is reentrant: it is free again after as many unlocks as locks.
 */
public class SegmentedConcurrentMap
        extends SafeHashMap
        implements ConcurrentMap
    {
    public SegmentedConcurrentMap()
        {
        }

    public boolean lock(Object oKey, long cWait)
        {
        Thread thread = Thread.currentThread();
        // cWait: negative waits without end, 0 tries once, positive waits up to that many
        // milliseconds.
        long   ldtEnd = cWait > 0 ? System.currentTimeMillis() + cWait : 0L;
        synchronized (m_mapLock)
            {
            while (true)
                {
                // Locks live in their own map, apart from the entries, so any key can be locked,
                // present or not.
                Lock lock = (Lock) m_mapLock.get(oKey);
                if (lock == null)
                    {
                    m_mapLock.put(oKey, new Lock(thread));
                    return true;
                    }
                if (lock.m_thread == thread)
                    {
                    lock.m_cHolds++;
                    return true;
                    }
                // A cRemain of 0 means wait(0), which waits until notified, with no timeout.
                long cRemain = cWait < 0 ? 0L : ldtEnd - System.currentTimeMillis();
                if (cWait == 0 || (cWait > 0 && cRemain <= 0))
                    {
                    return false;
                    }
                try
                    {
                    // wait gives up the monitor so unlock can run; the loop checks again because
                    // another thread may take the freed key first.
                    m_mapLock.wait(cRemain);
                    }
                catch (InterruptedException e)
                    {
                    // Restore the interrupt flag for the caller; the lock is not taken.
                    Thread.currentThread().interrupt();
                    return false;
                    }
                }
            }
        }

    public boolean lock(Object oKey)
        {
        // Tries once, without waiting.
        return lock(oKey, 0L);
        }

    /**
    * Release one hold of the calling thread's lock; false if the thread doesn't hold it.
    */
    public boolean unlock(Object oKey)
        {
        synchronized (m_mapLock)
            {
            Lock lock = (Lock) m_mapLock.get(oKey);
            if (lock == null || lock.m_thread != Thread.currentThread())
                {
                return false;
                }
            // Only the last unlock frees the key; e.g. locked twice, the first unlock leaves one
            // hold.
            if (--lock.m_cHolds == 0)
                {
                m_mapLock.remove(oKey);
                // notifyAll, because threads waiting on different keys share this monitor.
                m_mapLock.notifyAll();
                }
            return true;
            }
        }

    private static class Lock
        {
        Lock(Thread thread)
            {
            m_thread = thread;
            }

        final Thread m_thread;
        int          m_cHolds = 1;
        }

    private final Map m_mapLock = new HashMap();
    }
