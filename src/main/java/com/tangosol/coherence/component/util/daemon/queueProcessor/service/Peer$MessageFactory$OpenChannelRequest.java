package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.component.net.extend.Channel;
import com.tangosol.coherence.component.net.extend.Connection;

/**
 * Sent over Channel 0: open the Channel of the id to the named Receiver here, with the
 * Receiver's Protocol (which must be the one asked for).
 */
public class Peer$MessageFactory$OpenChannelRequest
        extends com.tangosol.coherence.component.net.extend.message.Request
    {
    // ---- Fields declarations ----

    /**
     * The type id of this Message.
     */
    public static final int TYPE_ID = 1;

    private int __m_ChannelId;
    private String __m_ProtocolName;
    private String __m_ReceiverName;
    private byte[] __m_IdentityToken;

    // Default constructor
    public Peer$MessageFactory$OpenChannelRequest()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Peer$MessageFactory$OpenChannelRequest(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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

    // Accessor for the property "ChannelId"
    public int getChannelId()
        {
        return __m_ChannelId;
        }

    // Accessor for the property "ChannelId"
    public void setChannelId(int value)
        {
        __m_ChannelId = value;
        }

    // Accessor for the property "ProtocolName"
    public String getProtocolName()
        {
        return __m_ProtocolName;
        }

    // Accessor for the property "ProtocolName"
    public void setProtocolName(String value)
        {
        __m_ProtocolName = value;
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

    protected com.tangosol.net.messaging.Response instantiateResponse(com.tangosol.net.messaging.Protocol.MessageFactory factory)
        {
        // The response carries the same channel id, so the asking end finds the Channel it
        // registered under that id.
        Peer$MessageFactory$OpenChannelResponse response = (Peer$MessageFactory$OpenChannelResponse)
            factory.createMessage(Peer$MessageFactory$OpenChannelResponse.TYPE_ID);
        response.setChannelId(getChannelId());
        return response;
        }

    public void run()
        {
        Peer       peer       = get_Module();
        Connection connection = (Connection) getChannel().getConnection();
        String     sName      = getReceiverName();

        // Both checks run before createChannelInternal, so an unknown name or a protocol mismatch
        // leaves no Channel on this end.
        com.tangosol.net.messaging.Channel.Receiver receiver = peer.getReceiver(sName);
        if (receiver == null)
            {
            throw new IllegalArgumentException("no receiver named \"" + sName + "\"");
            }
        com.tangosol.net.messaging.Protocol protocol = receiver.getProtocol();
        // A Receiver with no Protocol is refused in the same way as a mismatch. The comparison is
        // exact, and a null requested name is refused too.
        if (protocol == null || !protocol.getName().equals(getProtocolName()))
            {
            throw new IllegalArgumentException("receiver \"" + sName + "\" does not take protocol " + getProtocolName());
            }

        // Identity comes from the token, which the Peer decodes and asserts before the Channel is
        // made; the resulting Subject belongs to this end.
        javax.security.auth.Subject subject = peer.assertIdentityToken(peer.deserializeIdentityToken(getIdentityToken()));
        // The Channel opens here at once. The asking end opens its Channel only when the response
        // arrives.
        connection.createChannelInternal(getChannelId(), protocol, receiver, subject).openInternal();
        }

    public void readExternal(com.tangosol.io.ReadBuffer.BufferInput in)
            throws java.io.IOException
        {
        super.readExternal(in);
        // Fields are read in the order writeExternal writes them: id, protocol name, receiver
        // name, token.
        setChannelId(in.readInt());
        setProtocolName(in.readUTF());
        setReceiverName(in.readUTF());
        // The token goes through AcceptChannelRequest's helpers in both directions, so both sides
        // agree on its byte form.
        setIdentityToken(Peer$MessageFactory$AcceptChannelRequest.readBytes(in));
        }

    public void writeExternal(com.tangosol.io.WriteBuffer.BufferOutput out)
            throws java.io.IOException
        {
        super.writeExternal(out);
        out.writeInt(getChannelId());
        out.writeUTF(getProtocolName());
        out.writeUTF(getReceiverName());
        Peer$MessageFactory$AcceptChannelRequest.writeBytes(out, getIdentityToken());
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return Peer$MessageFactory$OpenChannelRequest.class;
        }
    //-- Java CLASS
    }
