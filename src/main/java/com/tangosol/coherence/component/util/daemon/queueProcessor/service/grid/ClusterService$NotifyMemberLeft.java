package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyMemberLeft;

/**
 * Internal: a member left the cluster; the polls waiting for it are closed
 * (ClusterService.onNotifyMemberLeft).
 */
public class ClusterService$NotifyMemberLeft
        extends Grid$NotifyMemberLeft
    {
    // Default constructor
    public ClusterService$NotifyMemberLeft()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$NotifyMemberLeft(String sName, Component compParent, boolean fInit)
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

        setMessageType(-7);

        set_Constructed(true);
        }

    public void onReceived()
        {
        // Unlike the other notifications, the base onReceived is not called; the service handles
        // the departure.
        ClusterService service = (ClusterService) getService();
        service.onNotifyMemberLeft(getNotifyMember());

        // a joining member no longer waits for the welcome of one that left
        ClusterService$NewMemberWelcome.checkJoined(service);
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$NotifyMemberLeft.class;
        }
    }
