package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.component.net.extend.Connection;

/**
 * Open a Connection made by the transport (on the service thread) and raise its CONNECTION_OPENED.
 */
public class Peer$MessageFactory$OpenConnection
        extends com.tangosol.coherence.component.net.extend.message.Request
    {
    // ---- Fields declarations ----

    /**
     * The type id of this Message (negative: reserved, it stays in its Peer).
     */
    public static final int TYPE_ID = -1;

    /**
     * Set by whoever posts this Message. run fails with a NullPointerException if it is left
     * unset.
     */
    private Connection __m_ConnectionOpen;

    // Default constructor
    public Peer$MessageFactory$OpenConnection()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Peer$MessageFactory$OpenConnection(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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

    // Accessor for the property "ConnectionOpen"
    public Connection getConnectionOpen()
        {
        return __m_ConnectionOpen;
        }

    // Accessor for the property "ConnectionOpen"
    public void setConnectionOpen(Connection value)
        {
        __m_ConnectionOpen = value;
        }

    public void run()
        {
        Connection connection = getConnectionOpen();
        // Opened before the Peer raises CONNECTION_OPENED, so listeners find the Connection open.
        connection.openInternal();
        get_Module().onConnectionOpened(connection);
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return Peer$MessageFactory$OpenConnection.class;
        }
    //-- Java CLASS
    }
