package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * Internal message: a member left the cluster. The service's open polls stop waiting for it.
 */
public class Grid$NotifyMemberLeft
        extends    com.tangosol.coherence.component.net.Message
    {
    // ---- Fields declarations ----
    
    /**
     * Property NotifyMember
     *
     * The member that left the cluster.
     */
    private com.tangosol.coherence.component.net.Member __m_NotifyMember;
    
    // Default constructor
    public Grid$NotifyMemberLeft()
        {
        // Builds an unnamed component with no parent and runs __init.
        this(null, null, true);
        }

    // Initializing constructor
    public Grid$NotifyMemberLeft(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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
            // The type is negative, like the other internal notifications of this service.
            setMessageType(-7);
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
        // This is null unless set before the message is posted. The value is passed to closePolls
        // as it is.
        return __m_NotifyMember;
        }

    // Accessor for the property "NotifyMember"
    public void setNotifyMember(com.tangosol.coherence.component.net.Member oNotifyMember)
        {
        __m_NotifyMember = oNotifyMember;
        }

    // Declared at the super level
    public void onReceived()
        {
        // After the superclass runs, every open Poll of the service stops waiting for this member.
        // Requests sent to the member can then complete instead of waiting for an answer that will
        // not come.
        super.onReceived();
        
        ((Grid) getService()).closePolls(getNotifyMember());
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            // The '/'-separated name becomes a dotted class name before lookup. A failure is
            // rethrown as NoClassDefFoundError.
            Class clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/Grid$NotifyMemberLeft".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
