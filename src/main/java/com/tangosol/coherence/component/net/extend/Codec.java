package com.tangosol.coherence.component.net.extend;

/**
 * The default Codec: the Message's type id (packed), then what the Message writes of itself;
 * decoding makes the Message of that type with the Channel's MessageFactory and reads it back.
 */
public class Codec
        extends    com.tangosol.coherence.component.Util
        implements com.tangosol.net.messaging.Codec
    {
    // Default constructor
    public Codec()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Codec(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public void encode(com.tangosol.net.messaging.Channel channel, com.tangosol.net.messaging.Message message,
            com.tangosol.io.WriteBuffer.BufferOutput out)
            throws java.io.IOException
        {
        // The type id comes first; decode reads it back first to pick the Message to make.
        out.writePackedInt(message.getTypeId());
        ((Message) message).writeExternal(out);
        }

    public com.tangosol.net.messaging.Message decode(com.tangosol.net.messaging.Channel channel,
            com.tangosol.io.ReadBuffer.BufferInput in)
            throws java.io.IOException
        {
        int     nType   = in.readPackedInt();
        // The Channel's MessageFactory decides which Message a type id makes, so both ends must
        // map ids the same way.
        Message message = (Message) channel.getMessageFactory().createMessage(nType);
        // The Channel is set before readExternal, so reading can reach the Channel.
        message.setChannel(channel);
        message.readExternal(in);
        return message;
        }

    public String toString()
        {
        return get_Name();
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return Codec.class;
        }
    //-- Java CLASS
    }
