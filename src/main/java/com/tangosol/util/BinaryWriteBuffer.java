package com.tangosol.util;

import com.tangosol.io.ByteArrayWriteBuffer;

/**
 * A growable WriteBuffer whose contents are taken as a Binary.
 */
public class BinaryWriteBuffer
        extends ByteArrayWriteBuffer
    {
    public BinaryWriteBuffer(int cbCap)
        {
        super(cbCap);
        }

    /**
     * cbMax caps how far the buffer may grow past the starting capacity cbCap.
     */
    public BinaryWriteBuffer(int cbCap, int cbMax)
        {
        super(cbCap, cbMax);
        }
    }
