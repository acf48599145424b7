package com.tangosol.coherence.component.util.daemon.queueProcessor;

/**
 * The logging daemon; the node uses its thread name delimiter.
 */
public abstract class Logger
        extends com.tangosol.coherence.component.util.daemon.QueueProcessor
    {
    // ---- Fields declarations ----

    /**
     * Separates the parts of a decorated thread name.
     */
    public static final String THREAD_NAME_DELIM = "|";

    // Initializing constructor
    public Logger(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // The base is told not to initialize; __init runs once, here, and only when fInit is true.
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return Logger.class;
        }
    //-- Java CLASS
    }
