/*
 * Sends each write reaching this DataOutputStream to the PofWriter as its own byte-array property.
 * The properties are numbered 0, 1, 2 and so on in call order, the layout that PofInputStream
 * reads back.
 */
package com.tangosol.io.pof;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A DataOutput whose bytes go to a PofWriter, each write as the next byte-array property.
 */
public class PofOutputStream
        extends DataOutputStream
    {
    public PofOutputStream(final PofWriter out)
        {
        super(new OutputStream()
            {
            public void write(int b)
                    throws IOException
                {
                // A single byte becomes a one-byte property of its own.
                write(new byte[] {(byte) b}, 0, 1);
                }

            public void write(byte[] ab, int of, int cb)
                    throws IOException
                {
                // Copies just the cb bytes of the slice, because the caller may reuse its array
                // once write returns.
                byte[] abProp = new byte[cb];
                System.arraycopy(ab, of, abProp, 0, cb);
                out.writeByteArray(m_iProp++, abProp);
                }

            private int m_iProp;
            });
        }
    }
