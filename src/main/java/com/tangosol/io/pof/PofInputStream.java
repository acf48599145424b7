/*
 * Joins a PofReader's byte-array properties 0, 1, 2 and so on into one continuous byte stream for
 * the DataInputStream methods.
 */
package com.tangosol.io.pof;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A DataInput that reads the bytes a PofOutputStream wrote, property by property.
 */
public class PofInputStream
        extends DataInputStream
    {
    public PofInputStream(final PofReader in)
        {
        super(new InputStream()
            {
            public int read()
                    throws IOException
                {
                // Loops instead of checking once, so an empty byte-array property is passed over
                // and the next index is fetched.
                while (m_ab == null || m_of >= m_ab.length)
                    {
                    m_ab = in.readByteArray(m_iProp++);
                    m_of = 0;
                    }
                // Masking with 0xFF yields 0 to 255, so a stored byte of -1 is not mistaken for
                // end of stream.
                return m_ab[m_of++] & 0xFF;
                }

            private byte[] m_ab;
            private int    m_of;
            private int    m_iProp;
            });
        }
    }
