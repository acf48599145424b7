package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * Runnable that the event dispatcher runs to emit one management notification of the bean of
 * the given name.
 */
public class Grid$DispatchNotification
        extends    com.tangosol.coherence.component.Util
        implements Runnable
    {
    // ---- Fields declarations ----
    
    /**
     * Property Name
     *
     * The name of the bean the notification is about.
     */
    private String __m_Name;
    
    /**
     * Property Type
     *
     * The notification type.
     */
    private String __m_Type;
    
    /**
     * Property Message
     *
     * The notification message.
     */
    private String __m_Message;
    
    /**
     * Property UserData
     *
     * The data attached to the notification.
     */
    private Object __m_UserData;
    
    // Default constructor
    public Grid$DispatchNotification()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Grid$DispatchNotification(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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
        
        // signal the end of the initialization
        set_Constructed(true);
        }

    // Accessor for the property "Name"
    public String getName()
        {
        return __m_Name;
        }

    // Accessor for the property "Name"
    public void setName(String oName)
        {
        __m_Name = oName;
        }

    // Accessor for the property "Type"
    public String getType()
        {
        return __m_Type;
        }

    // Accessor for the property "Type"
    public void setType(String oType)
        {
        __m_Type = oType;
        }

    // Accessor for the property "Message"
    public String getMessage()
        {
        return __m_Message;
        }

    // Accessor for the property "Message"
    public void setMessage(String oMessage)
        {
        __m_Message = oMessage;
        }

    // Accessor for the property "UserData"
    public Object getUserData()
        {
        return __m_UserData;
        }

    // Accessor for the property "UserData"
    public void setUserData(Object oUserData)
        {
        __m_UserData = oUserData;
        }

    //++ getter for autogen property _Module
    private com.tangosol.coherence.Component get_Module()
        {
        // the parent is the Grid service
        return this.get_Parent();
        }
    //-- getter for autogen property _Module

    // From interface: java.lang.Runnable
    public void run()
        {
        // get_Module casts the parent to Grid, so this must be created as a child of a Grid
        // service.
        com.tangosol.net.management.Registry registry = ((Grid) get_Module()).getCluster().getManagement();
        // Without a management registry, the notification is dropped.
        if (registry != null)
            {
            // Name is both the notification source and, in trigger, the bean to notify. The
            // sequence number is -1. The timestamp is taken when the dispatcher runs this, not
            // when it was queued.
            javax.management.Notification notification = new javax.management.Notification(
                getType(), getName(), -1L, System.currentTimeMillis(), getMessage());
            notification.setUserData(getUserData());
            registry.getNotificationManager().trigger(getName(), notification);
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            Class clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/Grid$DispatchNotification".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
