package com.tangosol.net.messaging;

/**
 * A Connection failed, or an operation failed on it.
 */
public class ConnectionException
        extends RuntimeException
    {
    /**
     * For a failure with no underlying cause.
     */
    public ConnectionException(String sMessage, Connection connection)
        {
        this(sMessage, null, connection);
        }

    public ConnectionException(String sMessage, Throwable cause, Connection connection)
        {
        super(sMessage, cause);
        m_connection = connection;
        }

    /**
    * Return the Connection, or null if there was none yet.
    */
    public Connection getConnection()
        {
        return m_connection;
        }

    public String toString()
        {
        return m_connection == null ? super.toString() : super.toString() + " (" + m_connection + ')';
        }

    /**
     * Transient: the Connection is not serialised with the exception, so a deserialised copy
     * returns null from getConnection.
     */
    private final transient Connection m_connection;
    }
