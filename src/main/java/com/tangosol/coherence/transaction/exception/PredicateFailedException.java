/*
 * Unchecked exception made from either a message or a cause, which both constructors hand straight
 * to RuntimeException.
 */
package com.tangosol.coherence.transaction.exception;

public class PredicateFailedException
        extends RuntimeException
    {
    public PredicateFailedException(String sMsg)
        {
        super(sMsg);
        }

    public PredicateFailedException(Throwable cause)
        {
        super(cause);
        }

    private static final long serialVersionUID = 1L;
    }
