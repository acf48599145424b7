/*
 * Unchecked exception that ServiceConnection.checkOpen throws when a closed connection is used.
 */
package com.tangosol.coherence.transaction.exception;

public class ConnectionClosedException
        extends RuntimeException
    {
    public ConnectionClosedException(String sMsg)
        {
        super(sMsg);
        }

    private static final long serialVersionUID = 1L;
    }
