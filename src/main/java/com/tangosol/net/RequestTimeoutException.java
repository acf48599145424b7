package com.tangosol.net;

/**
 * A request did not complete within its timeout.
 */
public class RequestTimeoutException
        extends RuntimeException
    {
    /**
     * Unchecked, so callers need not declare it.
     */
    public RequestTimeoutException(String sMessage)
        {
        super(sMessage);
        }
    }
