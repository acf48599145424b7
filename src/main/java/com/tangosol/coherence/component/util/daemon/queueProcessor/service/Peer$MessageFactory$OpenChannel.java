package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.component.net.extend.Channel;
import com.tangosol.coherence.component.net.extend.Connection;

/**
 * Open a Channel to the Receiver of a name at the other end: the Channel is made here and
 * the other end is asked (OpenChannelRequest); the result is the Status of that request.
 */
public class Peer$MessageFactory$OpenChannel
        extends com.tangosol.coherence.component.net.extend.message.Request
    {
    // ---- Fields declarations ----

    /**
     * The type id of this Message (negative: reserved, it stays in its Peer).
     */
    public static final int TYPE_ID = -2;

    private ClassLoader __m_ClassLoader;
    private Connection __m_Connection;
    /**
     * Sent as is. The other end deserializes and asserts it to get the Subject of its own side of
     * the Channel.
     */
    private byte[] __m_IdentityToken;
    private com.tangosol.net.messaging.Protocol __m_Protocol;
    private com.tangosol.net.messaging.Channel.Receiver __m_Receiver;
    private String __m_ReceiverName;
    /**
     * The Subject of this end of the Channel; the other end derives its Subject from
     * IdentityToken.
     */
    private javax.security.auth.Subject __m_Subject;

    // Default constructor
    public Peer$MessageFactory$OpenChannel()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Peer$MessageFactory$OpenChannel(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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

    // Accessor for the property "IdentityToken"
    public byte[] getIdentityToken()
        {
        return __m_IdentityToken;
        }

    // Accessor for the property "IdentityToken"
    public void setIdentityToken(byte[] value)
        {
        __m_IdentityToken = value;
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

    // Accessor for the property "ReceiverName"
    public String getReceiverName()
        {
        return __m_ReceiverName;
        }

    // Accessor for the property "ReceiverName"
    public void setReceiverName(String value)
        {
        __m_ReceiverName = value;
        }

    // Accessor for the property "Subject"
    public javax.security.auth.Subject getSubject()
        {
        return __m_Subject;
        }

    // Accessor for the property "Subject"
    public void setSubject(javax.security.auth.Subject value)
        {
        __m_Subject = value;
        }

    public void run()
        {
        Connection connection = getConnection();
        // The Channel is registered here under the new id before the request goes out.
        // OpenChannelResponse looks it up by that id and ignores an id it cannot find.
        int        nId        = connection.generateChannelId();
        connection.createChannelInternal(nId, getProtocol(), getReceiver(), getSubject());

        // Requests to the other end of the Connection go through Channel 0.
        Channel channel0 = (Channel) connection.getChannel(0);
        Peer$MessageFactory$OpenChannelRequest request = (Peer$MessageFactory$OpenChannelRequest)
            channel0.createMessage(Peer$MessageFactory$OpenChannelRequest.TYPE_ID);
        request.setChannelId(nId);
        // Only the Protocol's name travels; the other end compares it with its Receiver's
        // Protocol.
        request.setProtocolName(getProtocol().getName());
        request.setReceiverName(getReceiverName());
        request.setIdentityToken(getIdentityToken());
        channel0.send(request);

        // The result is the request's Status, not the Channel. The opened Channel is what
        // OpenChannelResponse sets as its own result.
        ensureResponse().setResult(request.getStatus());
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return Peer$MessageFactory$OpenChannel.class;
        }
    //-- Java CLASS
    }
