package com.tangosol.coherence.component.util;

/**
 * The pool of worker threads of a cluster or service (the node runs its work on the service
 * threads for now).
 */
public class DaemonPool
        extends com.tangosol.coherence.component.Util
    {
    // Default constructor
    public DaemonPool()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public DaemonPool(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return DaemonPool.class;
        }
    //-- Java CLASS
    }
