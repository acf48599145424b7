package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.component.net.extend.Channel;

/**
 * Close a Channel on the service thread.
 */
public class Peer$MessageFactory$CloseChannel
        extends com.tangosol.coherence.component.net.extend.message.Request
    {
    // ---- Fields declarations ----

    /**
     * The type id of this Message (negative: reserved, it stays in its Peer).
     */
    public static final int TYPE_ID = -8;

    /**
     * The Cause and the Notify flag are handed to closeInternal as set; a Cause left unset passes
     * as null.
     */
    private Throwable __m_Cause;
    private Channel __m_ChannelClose;
    /**
     * Notify is false unless set, as with any boolean field.
     */
    private boolean __m_Notify;

    // Default constructor
    public Peer$MessageFactory$CloseChannel()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Peer$MessageFactory$CloseChannel(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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

    // Accessor for the property "Cause"
    public Throwable getCause()
        {
        return __m_Cause;
        }

    // Accessor for the property "Cause"
    public void setCause(Throwable value)
        {
        __m_Cause = value;
        }

    // Accessor for the property "ChannelClose"
    public Channel getChannelClose()
        {
        return __m_ChannelClose;
        }

    // Accessor for the property "ChannelClose"
    public void setChannelClose(Channel value)
        {
        __m_ChannelClose = value;
        }

    // Accessor for the property "Notify"
    public boolean isNotify()
        {
        return __m_Notify;
        }

    // Accessor for the property "Notify"
    public void setNotify(boolean value)
        {
        __m_Notify = value;
        }

    public void run()
        {
        // ChannelClose must be set before run; the close happens on the thread that runs this
        // Message.
        getChannelClose().closeInternal(isNotify(), getCause());
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return Peer$MessageFactory$CloseChannel.class;
        }
    //-- Java CLASS
    }
