package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;

/**
 * A roll call among the members; its acknowledgement by the transport is the answer.
 */
public class ClusterService$QuorumRollCall
        extends com.tangosol.coherence.component.net.Message
    {
    // Default constructor
    public ClusterService$QuorumRollCall()
        {
        // Passes null name and parent, and true so that __init runs once.
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$QuorumRollCall(String sName, Component compParent, boolean fInit)
        {
        // The superclass gets false so it skips its own init; this class's __init runs instead,
        // and only when fInit is set.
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

        // Each message class here sets its own type number; 54 must stay unique among them.
        setMessageType(54);

        set_Constructed(true);
        }

    public void onReceived()
        {
        super.onReceived();

        // being delivered is the answer
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$QuorumRollCall.class;
        }
    }
