package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$MemberWelcomeRequest;

/**
 * The welcome request of the ClusterService (sent by ClusterService.setState when this
 * member has joined); it works as every service's does.
 */
public class ClusterService$MemberWelcomeRequest
        extends Grid$MemberWelcomeRequest
    {
    // Default constructor
    public ClusterService$MemberWelcomeRequest()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$MemberWelcomeRequest(String sName, Component compParent, boolean fInit)
        {
        // Passing false keeps the parent from initializing; this class's __init runs only when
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

        // The type id ties the wire message to this class; its handling comes from
        // Grid$MemberWelcomeRequest.
        setMessageType(-13);

        set_Constructed(true);
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$MemberWelcomeRequest.class;
        }
    }
