package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Poll;

/**
 * The Poll of a ServiceJoining: when it closes, the join request is answered.
 */
public class ClusterService$ServiceJoining$Poll
        extends Poll
    {
    // Default constructor
    public ClusterService$ServiceJoining$Poll()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$ServiceJoining$Poll(String sName, Component compParent, boolean fInit)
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

        set_Constructed(true);
        }

    public void close()
        {
        // Taken before super.close so onPollClosed runs on the first close only; later close calls
        // do nothing more.
        boolean fWasClosed = isClosed();
        super.close();
        if (!fWasClosed)
            {
            ((ClusterService$ServiceJoining) get_Parent()).onPollClosed();
            }
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$ServiceJoining$Poll.class;
        }
    }
