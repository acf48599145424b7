package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.util.AtomicCounter;
import com.tangosol.util.Binary;
import com.tangosol.util.internal.BMEventFabric;

import java.util.Iterator;
import java.util.Map;

/**
 * Keeps the status of each entry a request is working on (in its Storage's EntryStatusMap) and
 * the backing map events raised meanwhile: each thread queues its events, each status its own.
 */
public class PartitionedCache$ResourceCoordinator
        extends com.tangosol.coherence.component.Util
    {
    // ---- Fields declarations ----

    private final BMEventFabric __m_EventFabric = new BMEventFabric();

    private final AtomicCounter __m_IdCounter = AtomicCounter.newAtomicCounter();

    // the event queue of each thread
    private final ThreadLocal __m_EventQueue = new ThreadLocal()
        {
        // Each thread gets its own BY_THREAD queue on its first getEventQueue call.
        protected Object initialValue()
            {
            return new BMEventFabric.EventQueue(BMEventFabric.EventQueue.BY_THREAD);
            }
        };

    // Default constructor
    public PartitionedCache$ResourceCoordinator()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public PartitionedCache$ResourceCoordinator(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public BMEventFabric getEventFabric()
        {
        return __m_EventFabric;
        }

    public BMEventFabric.EventQueue getEventQueue()
        {
        return (BMEventFabric.EventQueue) __m_EventQueue.get();
        }

    public AtomicCounter getIdCounter()
        {
        return __m_IdCounter;
        }

    /**
     * The active status of the key, made when there is none.
     */
    public PartitionedCache$Storage$EntryStatus ensureStatus(PartitionedCache$Storage storage, Binary binKey)
        {
        Map map = storage.getEntryStatusMap();
        // The lookup and the put are done under the map's monitor, so two threads asking for the
        // same key get the same status.
        synchronized (map)
            {
            PartitionedCache$Storage$EntryStatus status = (PartitionedCache$Storage$EntryStatus) map.get(binKey);
            if (status == null)
                {
                // releaseStatus finds the map again through status.getStorage(), the status's
                // parent.
                status = (PartitionedCache$Storage$EntryStatus) storage._newChild("EntryStatus");
                status.setKey(binKey);
                map.put(binKey, status);
                }
            return status;
            }
        }

    public PartitionedCache$Storage$EntryStatus getStatus(PartitionedCache$Storage storage, Binary binKey)
        {
        // This never returns null. A key with no status gets a new one here, as in ensureStatus.
        return ensureStatus(storage, binKey);
        }

    /**
     * Hold the key's status while the key is moved.
     */
    public void lockForTransfer(PartitionedCache$Storage storage, Binary binKey)
        {
        // The status made here stays in the map until unlock or releaseStatus removes it.
        ensureStatus(storage, binKey);
        }

    public void unlock(PartitionedCache$Storage storage, Binary binKey)
        {
        // Nothing is made here; a key with no status is left as it is.
        PartitionedCache$Storage$EntryStatus status =
            (PartitionedCache$Storage$EntryStatus) storage.getEntryStatusMap().get(binKey);
        if (status != null)
            {
            releaseStatus(status);
            }
        }

    /**
     * End the status: later events of its key take a new one.
     */
    public void releaseStatus(PartitionedCache$Storage$EntryStatus status)
        {
        Map map = status.getStorage().getEntryStatusMap();
        // The lock order is the map, then the status, as in releaseAll. Keeping one order keeps
        // the two from blocking each other.
        synchronized (map)
            {
            synchronized (status)
                {
                // The flag is set under the status's monitor, so threads that synchronize on the
                // status see it.
                status.setActive(false);
                }
            // The two-argument remove takes the key out only while it still maps to this status. A
            // status released twice cannot remove a newer status of the same key.
            map.remove(status.getKey(), status);
            }
        }

    /**
     * End every status of the storage.
     */
    public void releaseAll(PartitionedCache$Storage storage)
        {
        Map map = storage.getEntryStatusMap();
        synchronized (map)
            {
            for (Iterator iter = map.values().iterator(); iter.hasNext(); )
                {
                PartitionedCache$Storage$EntryStatus status = (PartitionedCache$Storage$EntryStatus) iter.next();
                synchronized (status)
                    {
                    status.setActive(false);
                    }
                // Removing through the iterator is the only way to take values out while iterating
                // over them.
                iter.remove();
                }
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return PartitionedCache$ResourceCoordinator.class;
        }
    //-- Java CLASS
    }
