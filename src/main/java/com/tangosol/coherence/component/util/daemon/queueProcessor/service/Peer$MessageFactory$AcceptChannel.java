package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.component.net.extend.Channel;
import com.tangosol.coherence.component.net.extend.Connection;

/**
 * Accept the Channel that the other end created, by its URI ("channel:" id "#" protocol):
 * the Channel of that id is made here and the other end is asked (AcceptChannelRequest); the
 * result is the Status of that request.
 */
public class Peer$MessageFactory$AcceptChannel
        extends com.tangosol.coherence.component.net.extend.message.Request
    {
    // ---- Fields declarations ----

    /**
     * The type id of this Message (negative: reserved, it stays in its Peer).
     */
    public static final int TYPE_ID = -3;

    private java.net.URI __m_ChannelUri;
    private ClassLoader __m_ClassLoader;
    private Connection __m_Connection;
    private byte[] __m_IdentityToken;
    private com.tangosol.net.messaging.Channel.Receiver __m_Receiver;
    private javax.security.auth.Subject __m_Subject;

    // Default constructor
    public Peer$MessageFactory$AcceptChannel()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Peer$MessageFactory$AcceptChannel(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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

    // the Peer of the MessageFactory that made this Message
    private Peer get_Module()
        {
        return (Peer) get_Parent().get_Parent();
        }

    // Accessor for the property "ChannelUri"
    public java.net.URI getChannelUri()
        {
        return __m_ChannelUri;
        }

    // Accessor for the property "ChannelUri"
    public void setChannelUri(java.net.URI value)
        {
        __m_ChannelUri = value;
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
        java.net.URI uri       = getChannelUri();
        // The scheme-specific part is the id: "channel:5#foo" gives id 5. A part that is not a
        // number throws NumberFormatException.
        int          nId       = Integer.parseInt(uri.getSchemeSpecificPart());
        // The fragment is the protocol name ("foo" above); it is null if the URI has no '#'.
        String       sProtocol = uri.getFragment();

        com.tangosol.net.messaging.Channel.Receiver receiver = getReceiver();
        // The receiver's own protocol is preferred when its name matches the one in the URI.
        com.tangosol.net.messaging.Protocol         protocol = receiver == null ? null : receiver.getProtocol();
        if (protocol == null || !protocol.getName().equals(sProtocol))
            {
            // Otherwise the protocol comes from the Peer, by name; a null name never matches a
            // receiver's protocol and always ends up here.
            protocol = get_Module().getProtocol(sProtocol);
            }
        // Without a protocol the Message fails before any Channel is made on the connection.
        if (protocol == null)
            {
            throw new IllegalArgumentException("unknown protocol " + sProtocol + " in " + uri);
            }

        Connection connection = getConnection();
        // The Channel is made here under the same id the other end used, with the caller's
        // Subject, before the other end is asked to accept it.
        connection.createChannelInternal(nId, protocol, receiver, getSubject());

        // Channel 0 carries the accept request, since the new Channel is not yet accepted at the
        // other end.
        Channel channel0 = (Channel) connection.getChannel(0);
        Peer$MessageFactory$AcceptChannelRequest request = (Peer$MessageFactory$AcceptChannelRequest)
            channel0.createMessage(Peer$MessageFactory$AcceptChannelRequest.TYPE_ID);
        request.setChannelId(nId);
        request.setIdentityToken(getIdentityToken());
        channel0.send(request);

        // The result is the request's Status, not a value from the other end, so the caller can
        // follow the accept as the other end handles it.
        ensureResponse().setResult(request.getStatus());
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return Peer$MessageFactory$AcceptChannel.class;
        }
    //-- Java CLASS
    }
