/*
 * Unchecked exception made from a message or a wrapped cause, with no fields beyond those of
 * RuntimeException.
 */
package com.tangosol.coherence.transaction.exception;

public class UnableToAcquireLockException
        extends RuntimeException
    {
    public UnableToAcquireLockException(String sMsg)
        {
        super(sMsg);
        }

    public UnableToAcquireLockException(Throwable cause)
        {
        super(cause);
        }

    private static final long serialVersionUID = 1L;
    }
