package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.component.net.extend.Channel;

/**
 * Sent over Channel 0: the other end closed the Channel of the id; it closes here too.
 */
public class Peer$MessageFactory$NotifyChannelClosed
        extends com.tangosol.coherence.component.net.extend.Message
    {
    // ---- Fields declarations ----

    /**
     * The type id of this Message.
     */
    public static final int TYPE_ID = 7;

    private int __m_ChannelId;

    // Default constructor
    public Peer$MessageFactory$NotifyChannelClosed()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Peer$MessageFactory$NotifyChannelClosed(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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
        // getChannel() is Channel 0, which carried this notice; the id names another Channel of
        // the same Connection.
        Channel channel = (Channel) getChannel().getConnection().getChannel(getChannelId());
        // Null when no Channel of that id is registered on this Connection, for instance when it
        // has already closed here; the notice then does nothing.
        if (channel != null)
            {
            channel.closeInternal(false, null);
            }
        }

    public void readExternal(com.tangosol.io.ReadBuffer.BufferInput in)
            throws java.io.IOException
        {
        super.readExternal(in);
        // The wire form is the superclass fields followed by the channel id as an int.
        // readExternal and writeExternal must keep the same order.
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
        return Peer$MessageFactory$NotifyChannelClosed.class;
        }
    //-- Java CLASS
    }
