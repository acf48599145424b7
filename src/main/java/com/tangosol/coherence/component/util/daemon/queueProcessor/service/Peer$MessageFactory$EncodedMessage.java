package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.component.net.extend.Connection;

/**
 * The bytes of a received Message with their Connection, queued by Peer.receive and decoded
 * on the service thread (onNotify); running it does nothing.
 */
public class Peer$MessageFactory$EncodedMessage
        extends com.tangosol.coherence.component.net.extend.Message
    {
    // ---- Fields declarations ----

    /**
     * The type id of this Message (negative: reserved, it stays in its Peer).
     */
    public static final int TYPE_ID = -5;

    /**
     * Both properties are plain holders, filled by the code that queues this Message; nothing here
     * checks them for null.
     */
    private Connection __m_Connection;
    private com.tangosol.io.ReadBuffer __m_ReadBuffer;

    // Default constructor
    public Peer$MessageFactory$EncodedMessage()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Peer$MessageFactory$EncodedMessage(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // Passing false leaves initialisation to this constructor, which runs __init only when
        // fInit is true.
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

    // Accessor for the property "ReadBuffer"
    public com.tangosol.io.ReadBuffer getReadBuffer()
        {
        return __m_ReadBuffer;
        }

    // Accessor for the property "ReadBuffer"
    public void setReadBuffer(com.tangosol.io.ReadBuffer value)
        {
        __m_ReadBuffer = value;
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return Peer$MessageFactory$EncodedMessage.class;
        }
    //-- Java CLASS
    }
