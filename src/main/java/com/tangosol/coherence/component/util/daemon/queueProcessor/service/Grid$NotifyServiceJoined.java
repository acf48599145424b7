package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * Internal message: another member finished joining this service; the member listeners are
 * told it joined.
 */
public class Grid$NotifyServiceJoined
        extends    com.tangosol.coherence.component.net.Message
    {
    // ---- Fields declarations ----
    
    /**
     * Property NotifyMember
     *
     * The member that joined.
     */
    private com.tangosol.coherence.component.net.Member __m_NotifyMember;
    
    /**
     * Property NotifyService
     *
     * The info of this service.
     */
    private com.tangosol.coherence.component.net.ServiceInfo __m_NotifyService;
    
    // Default constructor
    public Grid$NotifyServiceJoined()
        {
        // The default constructor builds a fully initialized instance with no name and no parent.
        this(null, null, true);
        }

    // Initializing constructor
    public Grid$NotifyServiceJoined(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // Passing false stops the superclass from running __init, so __init runs once, from here,
        // and only when fInit asks for it.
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
            // unchecked, so the constructors declare none.
            setMessageType(-10);
            }
        catch (java.lang.Exception e)
            {
            throw new com.tangosol.util.WrapperException(e);
            }
        
        // signal the end of the initialization
        set_Constructed(true);
        }

    // Accessor for the property "NotifyMember"
    public com.tangosol.coherence.component.net.Member getNotifyMember()
        {
        return __m_NotifyMember;
        }

    // Accessor for the property "NotifyMember"
    public void setNotifyMember(com.tangosol.coherence.component.net.Member oNotifyMember)
        {
        __m_NotifyMember = oNotifyMember;
        }

    // Accessor for the property "NotifyService"
    public void setNotifyService(com.tangosol.coherence.component.net.ServiceInfo oNotifyService)
        {
        __m_NotifyService = oNotifyService;
        }

    // Declared at the super level
    public void onReceived()
        {
        // The base handling runs first. Then the member listeners of this service get
        // MEMBER_JOINED for the member this message carries.
        super.onReceived();
        
        ((Grid) getService()).dispatchMemberEvent(getNotifyMember(), com.tangosol.net.MemberEvent.MEMBER_JOINED);
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            Class clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/Grid$NotifyServiceJoined".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            // Rethrown as an Error, so callers of get_CLASS need not catch a checked exception.
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
