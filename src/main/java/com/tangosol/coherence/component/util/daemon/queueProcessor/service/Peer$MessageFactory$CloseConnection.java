package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.component.net.extend.Connection;

/**
 * Close a Connection on the service thread.
 */
public class Peer$MessageFactory$CloseConnection
        extends com.tangosol.coherence.component.net.extend.message.Request
    {
    // ---- Fields declarations ----

    /**
     * The type id of this Message (negative: reserved, it stays in its Peer).
     */
    public static final int TYPE_ID = -9;

    private Throwable __m_Cause;
    private Connection __m_ConnectionClose;
    /**
     * Notify is false and Cause null unless set; both reach closeInternal unchanged.
     */
    private boolean __m_Notify;

    // Default constructor
    public Peer$MessageFactory$CloseConnection()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Peer$MessageFactory$CloseConnection(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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

    // Accessor for the property "ConnectionClose"
    public Connection getConnectionClose()
        {
        return __m_ConnectionClose;
        }

    // Accessor for the property "ConnectionClose"
    public void setConnectionClose(Connection value)
        {
        __m_ConnectionClose = value;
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
        // ConnectionClose must be set before run. The third argument is always 0L from this
        // Message.
        getConnectionClose().closeInternal(isNotify(), getCause(), 0L);
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return Peer$MessageFactory$CloseConnection.class;
        }
    //-- Java CLASS
    }
