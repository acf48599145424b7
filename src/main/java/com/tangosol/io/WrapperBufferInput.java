/*
 * Adapts a DataInput to the BufferInput interface, so packed ints can be read from any DataInput,
 * stream or not.
 */
package com.tangosol.io;

import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A BufferInput that reads from a DataInput (or the InputStream it is).
 */
public class WrapperBufferInput
        extends DataInputStream
        implements ReadBuffer.BufferInput
    {
    public WrapperBufferInput(DataInput in)
        {
        // An InputStream is used as is; any other DataInput is wrapped so it is read one byte at a
        // time.
        super(in instanceof InputStream ? (InputStream) in : new WrapperDataInputStream(in));
        }

    public int readPackedInt()
            throws IOException
        {
        return ExternalizableHelper.readInt(this);
        }
    }
