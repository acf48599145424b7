/*
 * Request that asks the receiving end to accept a channel by its id, carrying an optional identity
 * token. On the wire it is the id as an int, then the token with a length prefix. run finds that
 * channel on the receiving connection and gives it the Subject asserted from the token.
 * instantiateResponse builds an AcceptChannelResponse that repeats the channel id.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.component.net.extend.Channel;
import com.tangosol.coherence.component.net.extend.Connection;

/**
 * Sent over Channel 0: the other end accepts the Channel of the id that was created here.
 */
public class Peer$MessageFactory$AcceptChannelRequest
        extends com.tangosol.coherence.component.net.extend.message.Request
    {
    // ---- Fields declarations ----

    /**
     * The type id of this Message.
     */
    public static final int TYPE_ID = 3;

    private int __m_ChannelId;
    private byte[] __m_IdentityToken;

    // Default constructor
    public Peer$MessageFactory$AcceptChannelRequest()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Peer$MessageFactory$AcceptChannelRequest(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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

    /**
     * The response comes from the same factory and is given this request's channel id before it is
     * returned.
     */
    protected com.tangosol.net.messaging.Response instantiateResponse(com.tangosol.net.messaging.Protocol.MessageFactory factory)
        {
        Peer$MessageFactory$AcceptChannelResponse response = (Peer$MessageFactory$AcceptChannelResponse)
            factory.createMessage(Peer$MessageFactory$AcceptChannelResponse.TYPE_ID);
        response.setChannelId(getChannelId());
        return response;
        }

    public void run()
        {
        Peer       peer       = get_Module();
        Connection connection = (Connection) getChannel().getConnection();
        // The lookup is on the connection that carries this request, so the id must name a channel
        // already created on this end; a missing or closed channel raises
        // IllegalArgumentException.
        Channel    channel    = (Channel) connection.getChannel(getChannelId());
        if (channel == null || !channel.isOpen())
            {
            throw new IllegalArgumentException("no channel " + getChannelId() + " to accept on " + connection);
            }
        // The Peer first turns the token bytes into an identity and then asserts it; the resulting
        // Subject becomes the channel's subject.
        channel.setSubject(peer.assertIdentityToken(peer.deserializeIdentityToken(getIdentityToken())));
        }

    public void readExternal(com.tangosol.io.ReadBuffer.BufferInput in)
            throws java.io.IOException
        {
        super.readExternal(in);
        // The read order must match writeExternal: the channel id first, then the token.
        setChannelId(in.readInt());
        setIdentityToken(readBytes(in));
        }

    public void writeExternal(com.tangosol.io.WriteBuffer.BufferOutput out)
            throws java.io.IOException
        {
        super.writeExternal(out);
        out.writeInt(getChannelId());
        writeBytes(out, getIdentityToken());
        }

    // a byte array or null: its length (-1 for null), then the bytes
    static byte[] readBytes(java.io.DataInput in)
            throws java.io.IOException
        {
        // A negative length, which writeBytes writes for null, gives back null. A zero-length
        // array writes 0 and reads back as an empty array, so null and empty stay distinct.
        int cb = in.readInt();
        if (cb < 0)
            {
            return null;
            }
        byte[] ab = new byte[cb];
        // readFully blocks until exactly cb bytes are read, or throws EOFException if the stream
        // ends first.
        in.readFully(ab);
        return ab;
        }

    static void writeBytes(java.io.DataOutput out, byte[] ab)
            throws java.io.IOException
        {
        // -1 marks null. For example, a 3-byte token is written as the int 3 followed by its three
        // bytes, seven bytes in all.
        out.writeInt(ab == null ? -1 : ab.length);
        if (ab != null)
            {
            out.write(ab);
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return Peer$MessageFactory$AcceptChannelRequest.class;
        }
    //-- Java CLASS
    }
