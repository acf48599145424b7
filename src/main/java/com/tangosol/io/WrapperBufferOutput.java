/*
 * Adapts a DataOutput to the BufferOutput interface, so packed ints can be written to any
 * DataOutput, stream or not.
 */
package com.tangosol.io;

import com.tangosol.util.ExternalizableHelper;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A BufferOutput that writes to a DataOutput (or the OutputStream it is).
 */
public class WrapperBufferOutput
        extends DataOutputStream
        implements WriteBuffer.BufferOutput
    {
    public WrapperBufferOutput(DataOutput out)
        {
        // An OutputStream is used directly; any other DataOutput is wrapped so the bytes still
        // reach it in order.
        super(out instanceof OutputStream ? (OutputStream) out : new WrapperDataOutputStream(out));
        }

    public void writePackedInt(int n)
            throws IOException
        {
        // Writes through this stream, so the packed bytes stay in order with the other writes.
        ExternalizableHelper.writeInt(this, n);
        }
    }
