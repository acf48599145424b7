/*
 * An event about a Connection, carrying a numeric id that is matched against the three constants
 * and an optional throwable. dispatch routes the event to the ConnectionListener method of its id,
 * and toString names the id.
 */
package com.tangosol.net.messaging;

import java.util.EventListener;
import java.util.EventObject;

/**
 * A Connection was opened, closed, or closed because of an error.
 */
public class ConnectionEvent
        extends EventObject
    {
    public static final int CONNECTION_OPENED = 1;
    public static final int CONNECTION_CLOSED = 2;
    public static final int CONNECTION_ERROR  = 3;

    /**
     * The Connection becomes the event source, which getConnection casts back; e may be null and
     * is shown only by toString.
     */
    public ConnectionEvent(Connection connection, int nId, Throwable e)
        {
        super(connection);
        m_nId = nId;
        m_e   = e;
        }

    public Connection getConnection()
        {
        return (Connection) getSource();
        }

    public int getId()
        {
        return m_nId;
        }

    /**
    * Deliver the event to the listener (a ConnectionListener).
    */
    public void dispatch(EventListener listener)
        {
        ConnectionListener l = (ConnectionListener) listener;
        // An id other than the three constants matches no case, so no listener method is called.
        switch (m_nId)
            {
            case CONNECTION_OPENED:
                l.connectionOpened(this);
                break;
            case CONNECTION_CLOSED:
                l.connectionClosed(this);
                break;
            case CONNECTION_ERROR:
                l.connectionError(this);
                break;
            }
        }

    public String toString()
        {
        // Index 0 is a blank filler so that each constant indexes its own name, e.g.
        // CONNECTION_CLOSED (2) gives CLOSED.
        String[] asName = {"", "OPENED", "CLOSED", "ERROR"};
        return "ConnectionEvent{" + asName[m_nId] + ", " + getSource()
            + (m_e == null ? "" : ", " + m_e) + '}';
        }

    private final int       m_nId;
    private final Throwable m_e;
    }
