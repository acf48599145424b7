package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.component.net.extend.Channel;
import com.tangosol.coherence.component.net.extend.Connection;

/**
 * The answer to an OpenChannelRequest: at the asking end the Channel of the id opens and
 * becomes the result, or, on a failure, goes.
 */
public class Peer$MessageFactory$OpenChannelResponse
        extends com.tangosol.coherence.component.net.extend.message.Response
    {
    // ---- Fields declarations ----

    /**
     * The type id of this Message.
     */
    public static final int TYPE_ID = 2;

    private int __m_ChannelId;

    // Default constructor
    public Peer$MessageFactory$OpenChannelResponse()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Peer$MessageFactory$OpenChannelResponse(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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

    public void run()
        {
        Connection connection = (Connection) getChannel().getConnection();
        // OpenChannel registered this Channel under the id before the request was sent.
        Channel    channel    = (Channel) connection.getChannel(getChannelId());
        // Null when the Channel has closed in the meantime; the response then changes nothing.
        if (channel != null)
            {
            if (isFailure())
                {
                // On a failure the Channel made for the request is closed rather than left
                // unopened.
                channel.closeInternal(false, null);
                }
            else
                {
                channel.openInternal();
                // The opened Channel becomes the result for whoever waits on the request.
                setResult(channel);
                }
            }
        }

    public void readExternal(com.tangosol.io.ReadBuffer.BufferInput in)
            throws java.io.IOException
        {
        super.readExternal(in);
        setChannelId(in.readInt());
        }

    public void writeExternal(com.tangosol.io.WriteBuffer.BufferOutput out)
            throws java.io.IOException
        {
        super.writeExternal(out);
        out.writeInt(getChannelId());
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return Peer$MessageFactory$OpenChannelResponse.class;
        }
    //-- Java CLASS
    }
