package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * Internal message: a member is leaving the cluster. A Grid service reacts when the member
 * leaves the service (NotifyServiceLeaving / NotifyServiceLeft); subclasses extend onReceived.
 */
public class Grid$NotifyMemberLeaving
        extends    com.tangosol.coherence.component.net.Message
    {
    // ---- Fields declarations ----
    
    /**
     * Property NotifyMember
     *
     * The member that is leaving the cluster.
     */
    private com.tangosol.coherence.component.net.Member __m_NotifyMember;
    
    // Default constructor
    public Grid$NotifyMemberLeaving()
        {
        // Builds an unnamed component with no parent and runs __init.
        this(null, null, true);
        }

    // Initializing constructor
    public Grid$NotifyMemberLeaving(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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
            setMessageType(-6);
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
        // This is null unless set before the message is posted.
        return __m_NotifyMember;
        }

    // Accessor for the property "NotifyMember"
    public void setNotifyMember(com.tangosol.coherence.component.net.Member oNotifyMember)
        {
        __m_NotifyMember = oNotifyMember;
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            // The '/'-separated name becomes a dotted class name before lookup. A failure is
            // rethrown as NoClassDefFoundError, an unchecked Error.
            Class clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/Grid$NotifyMemberLeaving".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
