package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;

/**
 * The ClusterService's incoming message queue: a DualQueue, so that the
 * service thread takes messages off the head while others add to the tail.
 */
public class ClusterService$InQueue
        extends com.tangosol.coherence.component.util.queue.concurrentQueue.DualQueue
    {
    // Default constructor
    public ClusterService$InQueue()
        {
        // A default-constructed queue is initialized at once.
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$InQueue(String sName, Component compParent, boolean fInit)
        {
        // Passing false keeps DualQueue from initializing; this class's __init runs only when
        // fInit is true.
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    // Main initializer
    public void __init()
        {
        __initPrivate();

        set_Constructed(true);
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$InQueue.class;
        }
    }
