package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * Internal message that closes, on the service thread, the Poll of a request that could not be
 * dispatched, releasing the thread that waits for it.
 */
public class Grid$NotifyPollClosed
        extends    com.tangosol.coherence.component.net.Message
    {
    // ---- Fields declarations ----
    
    /**
     * Property NotifyMessage
     *
     * The request whose Poll is to be closed.
     */
    private com.tangosol.coherence.component.net.message.RequestMessage __m_NotifyMessage;
    
    // Default constructor
    public Grid$NotifyPollClosed()
        {
        // Builds an unnamed component with no parent and runs __init.
        this(null, null, true);
        }

    // Initializing constructor
    public Grid$NotifyPollClosed(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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
            setMessageType(-4);
            }
        catch (java.lang.Exception e)
            {
            throw new com.tangosol.util.WrapperException(e);
            }
        
        // signal the end of the initialization
        set_Constructed(true);
        }

    // Accessor for the property "NotifyMessage"
    public com.tangosol.coherence.component.net.message.RequestMessage getNotifyMessage()
        {
        // This must be set before the message is received, because onReceived dereferences it
        // without a null check.
        return __m_NotifyMessage;
        }

    // Accessor for the property "NotifyMessage"
    public void setNotifyMessage(com.tangosol.coherence.component.net.message.RequestMessage oNotifyMessage)
        {
        __m_NotifyMessage = oNotifyMessage;
        }

    // Declared at the super level
    public void onReceived()
        {
        super.onReceived();
        
        // The request may never have had a Poll, so a null Poll is skipped.
        com.tangosol.coherence.component.net.Poll poll = getNotifyMessage().getRequestPoll();
        // Responses may have closed the Poll already. It is closed only while still open, so the
        // close work happens once.
        if (poll != null && !poll.isClosed())
            {
            poll.close();
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            // The '/'-separated name becomes a dotted class name before lookup. A failure is
            // rethrown as NoClassDefFoundError.
            Class clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/Grid$NotifyPollClosed".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
