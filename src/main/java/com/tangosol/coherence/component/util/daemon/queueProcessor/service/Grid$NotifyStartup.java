package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * Internal message the service sends itself when its thread starts: processed on the service
 * thread, it moves the service from STARTING to STARTED, which joins it to the cluster.
 */
public class Grid$NotifyStartup
        extends    com.tangosol.coherence.component.net.Message
    {
    // Default constructor
    public Grid$NotifyStartup()
        {
        // The default constructor builds a fully initialized instance with no name and no parent.
        this(null, null, true);
        }

    // Initializing constructor
    public Grid$NotifyStartup(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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
        // private initialization
        __initPrivate();
        
        // property initialization
        try
            {
            // Every instance gets this message type. An exception from the setter is rethrown
            // unchecked.
            setMessageType(-1);
            }
        catch (java.lang.Exception e)
            {
            throw new com.tangosol.util.WrapperException(e);
            }
        
        // signal the end of the initialization
        set_Constructed(true);
        }

    // Declared at the super level
    public void onReceived()
        {
        super.onReceived();
        
        Grid service = (Grid) getService();
        // Only a STARTING service moves on. A repeated message, or one arriving after a stop,
        // changes nothing.
        if (service.getServiceState() == Grid.SERVICE_STARTING)
            {
            service.setServiceState(Grid.SERVICE_STARTED);
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            Class clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/Grid$NotifyStartup".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
