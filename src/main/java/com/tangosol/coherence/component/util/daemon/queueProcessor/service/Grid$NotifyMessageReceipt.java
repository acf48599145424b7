package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * Internal message telling the service, on its own thread, that a message it asked to be
 * notified about (NotifySent) has been delivered.
 */
public class Grid$NotifyMessageReceipt
        extends    com.tangosol.coherence.component.net.Message
    {
    // ---- Fields declarations ----
    
    /**
     * Property NotifyMessage
     *
     * The delivered message.
     */
    private com.tangosol.coherence.component.net.Message __m_NotifyMessage;
    
    // Default constructor
    public Grid$NotifyMessageReceipt()
        {
        // Builds an unnamed component with no parent and runs __init.
        this(null, null, true);
        }

    // Initializing constructor
    public Grid$NotifyMessageReceipt(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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
            setMessageType(-3);
            }
        catch (java.lang.Exception e)
            {
            throw new com.tangosol.util.WrapperException(e);
            }
        
        // signal the end of the initialization
        set_Constructed(true);
        }

    // Accessor for the property "NotifyMessage"
    public com.tangosol.coherence.component.net.Message getNotifyMessage()
        {
        // This is null unless set before the message is posted.
        return __m_NotifyMessage;
        }

    // Accessor for the property "NotifyMessage"
    public void setNotifyMessage(com.tangosol.coherence.component.net.Message oNotifyMessage)
        {
        __m_NotifyMessage = oNotifyMessage;
        }

    // Declared at the super level
    public void onReceived()
        {
        super.onReceived();
        
        com.tangosol.coherence.component.net.Message msg = getNotifyMessage();
        // With no message attached, the receipt does nothing.
        if (msg != null)
            {
            // The delivery callback runs here, on the service thread that handles this receipt,
            // rather than on the thread that saw the delivery.
            msg.onDelivery();
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            // The '/'-separated name becomes a dotted class name before lookup. A failure is
            // rethrown as NoClassDefFoundError.
            Class clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/Grid$NotifyMessageReceipt".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
