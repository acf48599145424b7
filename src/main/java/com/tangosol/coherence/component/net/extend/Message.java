package com.tangosol.coherence.component.net.extend;

/**
 * Base of the Messages sent over an extend Channel: the Codec writes the type id and then
 * what writeExternal writes, and reads it back with readExternal.
 */
public abstract class Message
        extends    com.tangosol.coherence.component.Net
        implements com.tangosol.net.messaging.Message
    {
    // ---- Fields declarations ----

    /**
     * Property Channel
     *
     * The Channel the Message was sent or received on.
     */
    private com.tangosol.net.messaging.Channel __m_Channel;

    // Initializing constructor
    public Message(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    // Accessor for the property "Channel"
    public com.tangosol.net.messaging.Channel getChannel()
        {
        return __m_Channel;
        }

    // Accessor for the property "Channel"
    public void setChannel(com.tangosol.net.messaging.Channel channel)
        {
        // Channel.send, Channel.createMessage and Codec.decode set it before the Message is posted
        // or read.
        __m_Channel = channel;
        }

    /**
     * False: the Message may run on a pool thread when the service has one.
     */
    public boolean isExecuteInOrder()
        {
        return false;
        }

    /**
     * Read the state of the Message; nothing in the base.
     */
    public void readExternal(com.tangosol.io.ReadBuffer.BufferInput in)
            throws java.io.IOException
        {
        }

    /**
     * Write the state of the Message; nothing in the base.
     */
    public void writeExternal(com.tangosol.io.WriteBuffer.BufferOutput out)
            throws java.io.IOException
        {
        }

    /**
     * Carry out the Message; nothing in the base.
     */
    public void run()
        {
        }

    public String toString()
        {
        com.tangosol.net.messaging.Channel channel = getChannel();
        // A Message without a Channel prints "none" in place of an id rather than failing.
        return get_Name() + "(Type=" + getTypeId() + ", Channel=" + (channel == null ? "none" : String.valueOf(channel.getId())) + ')';
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return Message.class;
        }
    //-- Java CLASS
    }
