/*
 * Unchecked exception made from a message or a cause; it adds no state beyond RuntimeException.
 */
package com.tangosol.coherence.transaction.exception;

public class RollbackException
        extends RuntimeException
    {
    public RollbackException(String sMsg)
        {
        super(sMsg);
        }

    public RollbackException(Throwable cause)
        {
        super(cause);
        }

    private static final long serialVersionUID = 1L;
    }
