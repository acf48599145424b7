/*
 * Exposes a window of a caller's byte array, m_cb bytes starting at m_of, as a read buffer.
 * Offsets passed to its methods are relative to the window's start and are checked against m_cb,
 * not against the array. The array is shared, so later writes to it by the caller show through.
 * toByteArray and toBinary copy just the window out.
 */
package com.tangosol.io;

import com.tangosol.util.Binary;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * A ReadBuffer over a range of a byte array (the array is not copied).
 */
public class ByteArrayReadBuffer
        implements ReadBuffer
    {
    public ByteArrayReadBuffer(byte[] ab)
        {
        this(ab, 0, ab.length);
        }

    public ByteArrayReadBuffer(byte[] ab, int of, int cb)
        {
        // With a 10-byte array, of 8 and cb 2 passes, but of 8 and cb 3 fails because 11 exceeds
        // 10.
        if (of < 0 || cb < 0 || of + cb > ab.length)
            {
            throw new IndexOutOfBoundsException("of=" + of + ", cb=" + cb + ", length=" + ab.length);
            }
        m_ab = ab;
        m_of = of;
        m_cb = cb;
        }

    public int length()
        {
        return m_cb;
        }

    public byte byteAt(int of)
        {
        if (of < 0 || of >= m_cb)
            {
            throw new IndexOutOfBoundsException("of=" + of + ", length=" + m_cb);
            }
        return m_ab[m_of + of];
        }

    public void copyBytes(int ofBegin, int ofEnd, byte[] abDest, int ofDest)
        {
        if (ofBegin < 0 || ofEnd > m_cb || ofBegin > ofEnd)
            {
            throw new IndexOutOfBoundsException("[" + ofBegin + ", " + ofEnd + "), length=" + m_cb);
            }
        System.arraycopy(m_ab, m_of + ofBegin, abDest, ofDest, ofEnd - ofBegin);
        }

    public byte[] toByteArray()
        {
        byte[] ab = new byte[m_cb];
        System.arraycopy(m_ab, m_of, ab, 0, m_cb);
        return ab;
        }

    public Binary toBinary()
        {
        return new Binary(toByteArray());
        }

    public BufferInput getBufferInput()
        {
        // The stream is bounded to the window, so the input ends after m_cb bytes.
        return new WrapperBufferInput(new DataInputStream(new ByteArrayInputStream(m_ab, m_of, m_cb)));
        }

    private final byte[] m_ab;
    private final int    m_of;
    private final int    m_cb;
    }
