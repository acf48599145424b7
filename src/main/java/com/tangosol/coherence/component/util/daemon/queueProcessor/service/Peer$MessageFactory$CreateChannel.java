package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.component.net.extend.Channel;
import com.tangosol.coherence.component.net.extend.Connection;

/**
 * Create (and open) a Channel of the Protocol for the other end to accept; the result is its
 * URI, "channel:" id "#" protocol name.
 */
public class Peer$MessageFactory$CreateChannel
        extends com.tangosol.coherence.component.net.extend.message.Request
    {
    // ---- Fields declarations ----

    /**
     * The type id of this Message (negative: reserved, it stays in its Peer).
     */
    public static final int TYPE_ID = -4;

    private ClassLoader __m_ClassLoader;
    private Connection __m_Connection;
    private com.tangosol.net.messaging.Protocol __m_Protocol;
    private com.tangosol.net.messaging.Channel.Receiver __m_Receiver;

    // Default constructor
    public Peer$MessageFactory$CreateChannel()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Peer$MessageFactory$CreateChannel(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public int getTypeId()
        {
        return TYPE_ID;
        }

    // Accessor for the property "ClassLoader"
    public ClassLoader getClassLoader()
        {
        return __m_ClassLoader;
        }

    // Accessor for the property "ClassLoader"
    public void setClassLoader(ClassLoader value)
        {
        __m_ClassLoader = value;
        }

    // Accessor for the property "Connection"
    public Connection getConnection()
        {
        return __m_Connection;
        }

    // Accessor for the property "Connection"
    public void setConnection(Connection value)
        {
        __m_Connection = value;
        }

    // Accessor for the property "Protocol"
    public com.tangosol.net.messaging.Protocol getProtocol()
        {
        return __m_Protocol;
        }

    // Accessor for the property "Protocol"
    public void setProtocol(com.tangosol.net.messaging.Protocol value)
        {
        __m_Protocol = value;
        }

    // Accessor for the property "Receiver"
    public com.tangosol.net.messaging.Channel.Receiver getReceiver()
        {
        return __m_Receiver;
        }

    // Accessor for the property "Receiver"
    public void setReceiver(com.tangosol.net.messaging.Channel.Receiver value)
        {
        __m_Receiver = value;
        }

    public void run()
        {
        Connection connection = getConnection();
        // On a closed connection the Message fails before an id is taken, so no Channel is made.
        if (!connection.isOpen())
            {
            throw new com.tangosol.net.messaging.ConnectionException("connection is closed", connection);
            }
        // A new id comes from the connection for each Channel made here.
        int                                 nId      = connection.generateChannelId();
        com.tangosol.net.messaging.Protocol protocol = getProtocol();
        // The Channel is made with no Subject and opened at once. AcceptChannelRequest at this end
        // rejects a Channel that is missing or not open, so it must be open before the other end
        // asks.
        connection.createChannelInternal(nId, protocol, getReceiver(), null).openInternal();
        try
            {
            // For id 5 and protocol "foo" this gives "channel:5#foo", which AcceptChannel parses
            // back to id 5 and "foo".
            ensureResponse().setResult(new java.net.URI("channel", String.valueOf(nId), protocol.getName()));
            }
        catch (java.net.URISyntaxException e)
            {
            // The checked URISyntaxException is rethrown unchecked, since run declares none.
            throw new IllegalArgumentException(e);
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return Peer$MessageFactory$CreateChannel.class;
        }
    //-- Java CLASS
    }
