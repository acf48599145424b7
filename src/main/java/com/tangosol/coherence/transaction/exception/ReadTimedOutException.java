/*
 * Unchecked exception whose message is built from three numbers: the milliseconds waited, the
 * version required and the consistent read version.
 */
package com.tangosol.coherence.transaction.exception;

public class ReadTimedOutException
        extends RuntimeException
    {
    public ReadTimedOutException(long cBlockedMillis, long lRequired, long lActual)
        {
        super("Read timed out after " + cBlockedMillis + "ms waiting for version " + lRequired
              + "; the consistent read version is " + lActual);
        }

    private static final long serialVersionUID = 1L;
    }
