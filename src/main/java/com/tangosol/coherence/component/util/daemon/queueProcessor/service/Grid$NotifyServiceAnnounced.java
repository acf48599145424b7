package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * Internal message: a service was announced (registered) in the cluster. A Grid service takes
 * no action; subclasses extend onReceived.
 */
public class Grid$NotifyServiceAnnounced
        extends    com.tangosol.coherence.component.net.Message
    {
    // ---- Fields declarations ----
    
    /**
     * Property NotifyService
     *
     * The info of the announced service.
     */
    private com.tangosol.coherence.component.net.ServiceInfo __m_NotifyService;
    
    // Default constructor
    public Grid$NotifyServiceAnnounced()
        {
        // Builds an unnamed component with no parent and runs __init.
        this(null, null, true);
        }

    // Initializing constructor
    public Grid$NotifyServiceAnnounced(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // The superclass gets false so that initialization runs once, here, and only when fInit is
        // true.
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
            // The type is negative, like the other internal notifications of this service.
            setMessageType(-8);
            }
        catch (java.lang.Exception e)
            {
            throw new com.tangosol.util.WrapperException(e);
            }
        
        // signal the end of the initialization
        set_Constructed(true);
        }

    // Accessor for the property "NotifyService"
    public void setNotifyService(com.tangosol.coherence.component.net.ServiceInfo oNotifyService)
        {
        // The field is null until this setter is called.
        __m_NotifyService = oNotifyService;
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            // The '/'-separated name becomes a dotted class name before lookup. A failure is
            // rethrown as NoClassDefFoundError.
            Class clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/Grid$NotifyServiceAnnounced".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
