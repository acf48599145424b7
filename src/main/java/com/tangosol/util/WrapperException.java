package com.tangosol.util;

/**
 * An unchecked exception that carries a checked one.
 */
public class WrapperException
        extends RuntimeException
    {
    public WrapperException(Throwable e)
        {
        super(e);
        }

    /**
     * The cause comes first and the message second.
     */
    public WrapperException(Throwable e, String sMsg)
        {
        super(sMsg, e);
        }

    /**
    * Return the exception carried.
    */
    public Throwable getOriginalException()
        {
        // The carried exception is held as this exception's cause.
        return getCause();
        }
    }
