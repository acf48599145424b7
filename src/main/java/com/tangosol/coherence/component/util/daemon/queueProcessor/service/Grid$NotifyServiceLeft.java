package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * Internal message: another member left this service (it is already out of the service member
 * set). Open polls stop waiting for it and the member listeners are told.
 */
public class Grid$NotifyServiceLeft
        extends    com.tangosol.coherence.component.net.Message
    {
    // ---- Fields declarations ----
    
    /**
     * Property NotifyMember
     *
     * The member that left.
     */
    private com.tangosol.coherence.component.net.Member __m_NotifyMember;
    
    /**
     * Property NotifyService
     *
     * The info of this service.
     */
    private com.tangosol.coherence.component.net.ServiceInfo __m_NotifyService;
    
    /**
     * Property NotifyMemberJoined
     *
     * The time the member had joined the service.
     */
    private long __m_NotifyMemberJoined;
    
    /**
     * Property MemberConfigMap
     *
     * The configuration map the member had in the service.
     */
    private java.util.Map __m_MemberConfigMap;
    
    // Default constructor
    public Grid$NotifyServiceLeft()
        {
        // The default constructor builds a fully initialized instance with no name and no parent.
        this(null, null, true);
        }

    // Initializing constructor
    public Grid$NotifyServiceLeft(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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
            setMessageType(-12);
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

    // Accessor for the property "NotifyMemberJoined"
    public void setNotifyMemberJoined(long lNotifyMemberJoined)
        {
        // The join time and the config map describe the member as it was, since it is already out
        // of the service member set.
        __m_NotifyMemberJoined = lNotifyMemberJoined;
        }

    // Accessor for the property "MemberConfigMap"
    public java.util.Map getMemberConfigMap()
        {
        return __m_MemberConfigMap;
        }

    // Accessor for the property "MemberConfigMap"
    public void setMemberConfigMap(java.util.Map oMemberConfigMap)
        {
        __m_MemberConfigMap = oMemberConfigMap;
        }

    // Declared at the super level
    public void onReceived()
        {
        super.onReceived();
        
        Grid service = (Grid) getService();
        // Polls are closed for the member before the listeners run. A listener therefore never
        // sees an open poll still waiting on a member that has left.
        service.closePolls(getNotifyMember());
        // MEMBER_LEFT goes out only after the polls were closed.
        service.dispatchMemberEvent(getNotifyMember(), com.tangosol.net.MemberEvent.MEMBER_LEFT);
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            Class clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/Grid$NotifyServiceLeft".replace('/', '.'));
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
