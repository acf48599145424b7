package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * What a protocol-aware stream filter is told about the stream it wraps: the message being
 * written or read.
 */
public class Grid$ProtocolContext
        extends    com.tangosol.coherence.component.Util
        implements com.tangosol.net.internal.ProtocolAwareStream.ProtocolContext
    {
    // ---- Fields declarations ----
    
    /**
     * Property Message
     *
     * The message being written or read.
     */
    private com.tangosol.coherence.component.net.Message __m_Message;
    
    // Default constructor
    public Grid$ProtocolContext()
        {
        // The default constructor builds a fully initialized instance with no name and no parent.
        this(null, null, true);
        }

    // Initializing constructor
    public Grid$ProtocolContext(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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
        
        // signal the end of the initialization
        set_Constructed(true);
        }

    // Accessor for the property "Message"
    public com.tangosol.coherence.component.net.Message getMessage()
        {
        return __m_Message;
        }

    // Accessor for the property "Message"
    public void setMessage(com.tangosol.coherence.component.net.Message oMessage)
        {
        // The context holds one message at a time, and a later set replaces the earlier one.
        __m_Message = oMessage;
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            Class clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/Grid$ProtocolContext".replace('/', '.'));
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
