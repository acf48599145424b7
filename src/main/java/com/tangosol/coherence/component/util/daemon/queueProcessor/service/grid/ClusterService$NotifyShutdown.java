package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyShutdown;

/**
 * Internal: the ClusterService is shut down. This member tells the others it is leaving
 * (ClusterService.doMemberLeaving), leaves (ClusterService.doMemberLeft) and then stops as
 * every service does.
 */
public class ClusterService$NotifyShutdown
        extends Grid$NotifyShutdown
    {
    // Default constructor
    public ClusterService$NotifyShutdown()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$NotifyShutdown(String sName, Component compParent, boolean fInit)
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

        setMessageType(-2);

        set_Constructed(true);
        }

    public void onReceived()
        {
        ClusterService service = (ClusterService) getService();
        // Only a joined member announces that it is leaving; a joining member just stops.
        if (service.getState() == ClusterService.STATE_JOINED)
            {
            // Others are told it is leaving before it leaves.
            service.doMemberLeaving();
            service.doMemberLeft();
            }

        // The base handling runs last, so the service stops only after the departure steps above.
        super.onReceived();
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$NotifyShutdown.class;
        }
    }
