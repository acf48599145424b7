/*
 * Presents a DataInput as an InputStream, one unsigned byte per read, so WrapperBufferInput can
 * build a DataInputStream over a DataInput that is not a stream.
 */
package com.tangosol.io;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that reads from a DataInput.
 */
public class WrapperDataInputStream
        extends InputStream
    {
    public WrapperDataInputStream(DataInput in)
        {
        m_in = in;
        }

    public int read()
            throws IOException
        {
        try
            {
            return m_in.readUnsignedByte();
            }
        catch (EOFException e)
            {
            // The DataInput signals the end with EOFException; -1 is the InputStream end-of-stream
            // value.
            return -1;
            }
        }

    public int available()
            throws IOException
        {
        // Only a BufferInput can report how much is left; for any other DataInput the estimate is
        // 0.
        return m_in instanceof ReadBuffer.BufferInput ? ((ReadBuffer.BufferInput) m_in).available() : 0;
        }

    private final DataInput m_in;
    }
