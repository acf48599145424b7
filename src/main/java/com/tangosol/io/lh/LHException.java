package com.tangosol.io.lh;

import java.io.IOException;

/**
 * Base of the exceptions of the LH file store; each kind has its own error code.
 */
public abstract class LHException
    extends IOException
    {
    /**
     * Return the error code.
     */
    public abstract int getErrorCode();
    }
