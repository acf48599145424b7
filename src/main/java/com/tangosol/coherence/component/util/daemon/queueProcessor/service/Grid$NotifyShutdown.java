package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * Internal message that shuts the service down on its own thread: STOPPING (tells the cluster
 * the service is leaving), STOPPED (closes the polls, tells the cluster it left), then the
 * thread exits.
 */
public class Grid$NotifyShutdown
        extends    com.tangosol.coherence.component.net.Message
    {
    // Default constructor
    public Grid$NotifyShutdown()
        {
        // The default constructor builds a fully initialized instance with no name and no parent.
        this(null, null, true);
        }

    // Initializing constructor
    public Grid$NotifyShutdown(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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
            setMessageType(-2);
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
        // States are compared as ordered numbers, and each step runs only if it has not been
        // reached yet. A service already STOPPING goes straight to STOPPED.
        if (service.getServiceState() < Grid.SERVICE_STOPPING)
            {
            service.setServiceState(Grid.SERVICE_STOPPING);
            }
        if (service.getServiceState() < Grid.SERVICE_STOPPED)
            {
            // A service already STOPPED is not set again.
            service.setServiceState(Grid.SERVICE_STOPPED);
            }
        // The thread is stopped in every case, even when both states had already been reached.
        service.stop();
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            Class clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/Grid$NotifyShutdown".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
