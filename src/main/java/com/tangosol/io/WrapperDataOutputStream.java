/*
 * Presents a DataOutput as an OutputStream, passing single bytes and array ranges straight
 * through.
 */
package com.tangosol.io;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that writes to a DataOutput.
 */
public class WrapperDataOutputStream
        extends OutputStream
    {
    public WrapperDataOutputStream(DataOutput out)
        {
        m_out = out;
        }

    public void write(int b)
            throws IOException
        {
        m_out.write(b);
        }

    public void write(byte[] ab, int of, int cb)
            throws IOException
        {
        // Passes the whole range in one call rather than OutputStream's default of one byte at a
        // time.
        m_out.write(ab, of, cb);
        }

    private final DataOutput m_out;
    }
