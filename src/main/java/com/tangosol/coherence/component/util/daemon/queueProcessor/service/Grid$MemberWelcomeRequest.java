package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * Sent by a member that starts the service to the other service members, which answer with
 * their member configuration (MemberWelcome; the senior adds the service configuration:
 * ConfigSync). When all have answered or left, the Poll closes and the service starts. The
 * type is negative so that a member still starting the service answers too.
 */
public class Grid$MemberWelcomeRequest
        extends    com.tangosol.coherence.component.net.message.RequestMessage
    {
    // ---- Fields declarations ----
    
    /**
     * Property ChildClasses
     *
     * Map of child classes.
     */
    private static com.tangosol.util.ListMap __mapChildren;
    
    // Default constructor
    public Grid$MemberWelcomeRequest()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Grid$MemberWelcomeRequest(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);
        
        if (fInit)
            {
            __init();
            }
        }

    /**
     * Static initializer
     */
    static
        {
        __initStatic();
        }
    
    // Adds all of the children of this class into the children map
    private static void __initStatic()
        {
        // register child classes
        __mapChildren = new com.tangosol.util.ListMap();
        // The Poll registered here is the child whose close starts the service.
        __mapChildren.put("Poll", Grid$MemberWelcomeRequest$Poll.get_CLASS());
        }

    // Main initializer
    public void __init()
        {
        // private initialization
        __initPrivate();
        
        // property initialization
        try
            {
            setMessageType(-13);
            }
        catch (java.lang.Exception e)
            {
            throw new com.tangosol.util.WrapperException(e);
            }
        
        // signal the end of the initialization
        set_Constructed(true);
        }

    //++ getter for autogen property _ChildClasses
    protected java.util.Map get_ChildClasses()
        {
        return __mapChildren;
        }
    //-- getter for autogen property _ChildClasses

    // Declared at the super level
    public void onReceived()
        {
        super.onReceived();
        
        Grid service = (Grid) getService();
        com.tangosol.coherence.component.net.Member memberThis = service.getThisMember();
        
        // Only the oldest service member answers with ConfigSync. The cast requires ConfigSync to
        // extend MemberWelcome.
        Grid$MemberWelcome msg = (Grid$MemberWelcome) service.instantiateMessage(
            memberThis == service.getServiceOldestMember() ? "ConfigSync" : "MemberWelcome");
        // Linking the answer to this request lets the requester's Poll count it as a response.
        msg.respondTo(this);
        // Copies are sent, so local changes made while the answer waits to be sent do not alter
        // it. The copies are shallow, so the values themselves are shared.
        msg.setMemberConfigMap(new java.util.HashMap(service.getThisMemberConfigMap()));
        if (msg instanceof Grid$ConfigSync)
            {
            ((Grid$ConfigSync) msg).setServiceConfigMap(new java.util.HashMap(service.getServiceConfigMap()));
            }
        // The response is posted only after both maps are set.
        service.post(msg);
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            Class clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/Grid$MemberWelcomeRequest".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
