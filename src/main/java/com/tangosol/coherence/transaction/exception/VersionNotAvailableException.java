/*
 * Unchecked exception that only wraps a cause; it has no constructor that takes a message.
 */
package com.tangosol.coherence.transaction.exception;

public class VersionNotAvailableException
        extends RuntimeException
    {
    public VersionNotAvailableException(Throwable cause)
        {
        super(cause);
        }

    private static final long serialVersionUID = 1L;
    }
