package com.tangosol.io;

import com.tangosol.util.Base;

/**
 * Base class of BinaryStore implementations.
 */
public abstract class AbstractBinaryStore
        extends Base
        implements BinaryStore
    {
    }
