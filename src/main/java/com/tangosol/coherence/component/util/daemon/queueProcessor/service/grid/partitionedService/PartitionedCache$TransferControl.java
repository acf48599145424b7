package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import java.util.ArrayList;
import java.util.List;

/**
 * The transfer control of the cache service; it also keeps the backing map events that came
 * for a partition being transferred out, to be applied once the transfer is over.
 */
public class PartitionedCache$TransferControl
        extends com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$TransferControl
    {
    // ---- Fields declarations ----

    // the DeferredEvents that joined a transfer
    private List __m_Events = new ArrayList();

    // Default constructor
    public PartitionedCache$TransferControl()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public PartitionedCache$TransferControl(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    /**
     * Synchronized with drainEvents, so each event lands in exactly one drained list.
     */
    public synchronized void addEvent(PartitionedCache$Storage$DeferredEvent event)
        {
        __m_Events.add(event);
        }

    /**
     * Take the events kept so far.
     */
    public synchronized List drainEvents()
        {
        // The caller owns the returned list. It is empty, never null, when nothing was added, and
        // events added later go to the next drain.
        List list = __m_Events;
        __m_Events = new ArrayList();
        return list;
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return PartitionedCache$TransferControl.class;
        }
    //-- Java CLASS
    }
