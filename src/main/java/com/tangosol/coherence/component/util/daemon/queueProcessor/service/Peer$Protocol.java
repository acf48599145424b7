package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * The Peer protocol (child "Protocol" of a Peer): the Messages of Channel 0, made by the
 * Peer's MessageFactory child.
 */
public class Peer$Protocol
        extends    com.tangosol.coherence.component.Util
        implements com.tangosol.net.messaging.Protocol
    {
    // ---- Fields declarations ----

    /**
     * The only version of the protocol.
     */
    public static final int VERSION = 1;

    private com.tangosol.net.messaging.Protocol.MessageFactory __m_MessageFactory;

    // Default constructor
    public Peer$Protocol()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Peer$Protocol(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public String getName()
        {
        return "Peer";
        }

    public int getCurrentVersion()
        {
        return VERSION;
        }

    /**
     * The Peer's MessageFactory for the version, or null for another version.
     */
    public synchronized com.tangosol.net.messaging.Protocol.MessageFactory getMessageFactory(int nVersion)
        {
        // Only version 1 is known; any other version gets null, not an exception.
        if (nVersion != VERSION)
            {
            return null;
            }
        // The factory is made once, on first use, and kept. Synchronized, so concurrent callers
        // share one factory. It is a child of the Peer, which is how its Messages find their Peer.
        com.tangosol.net.messaging.Protocol.MessageFactory factory = __m_MessageFactory;
        if (factory == null)
            {
            __m_MessageFactory = factory = (com.tangosol.net.messaging.Protocol.MessageFactory) get_Parent()._newChild("MessageFactory");
            }
        return factory;
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return Peer$Protocol.class;
        }
    //-- Java CLASS
    }
