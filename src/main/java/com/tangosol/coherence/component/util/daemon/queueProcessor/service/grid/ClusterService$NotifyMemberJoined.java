package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyMemberJoined;

/**
 * Internal: a member joined the cluster. The ClusterService has already recorded it
 * (ClusterService.onMemberJoined), so there is nothing more to do here.
 */
public class ClusterService$NotifyMemberJoined
        extends Grid$NotifyMemberJoined
    {
    // Default constructor
    public ClusterService$NotifyMemberJoined()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$NotifyMemberJoined(String sName, Component compParent, boolean fInit)
        {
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

        // Only the message type is set here; handling comes unchanged from
        // Grid$NotifyMemberJoined.
        setMessageType(-5);

        set_Constructed(true);
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$NotifyMemberJoined.class;
        }
    }
