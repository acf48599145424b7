/*
 * Joins several read buffers end to end and reads them as one, using a table of start offsets.
 * m_aof[i] is where buffer i begins, and the last entry is the total length. A global offset is
 * mapped to a buffer through that table, and the local offset is passed on. Copies are split at
 * buffer boundaries. The array of buffers is cloned, and their lengths are read once, at
 * construction.
 */
package com.tangosol.io;

import com.tangosol.util.Binary;

/**
 * A ReadBuffer that presents several ReadBuffers, one after the other, as one.
 */
public class MultiBufferReadBuffer
        implements ReadBuffer
    {
    public MultiBufferReadBuffer(ReadBuffer[] abuf)
        {
        m_abuf = abuf.clone();
        m_aof  = new int[abuf.length + 1];
        for (int i = 0; i < abuf.length; i++)
            {
            // Buffers of lengths 3, 0 and 5 give {0, 3, 3, 8}.
            m_aof[i + 1] = m_aof[i] + abuf[i].length();
            }
        }

    public int length()
        {
        return m_aof[m_abuf.length];
        }

    public byte byteAt(int of)
        {
        int i = indexOf(of);
        return m_abuf[i].byteAt(of - m_aof[i]);
        }

    public void copyBytes(int ofBegin, int ofEnd, byte[] abDest, int ofDest)
        {
        if (ofBegin < 0 || ofEnd > length() || ofBegin > ofEnd)
            {
            throw new IndexOutOfBoundsException("[" + ofBegin + ", " + ofEnd + "), length=" + length());
            }
        while (ofBegin < ofEnd)
            {
            int i     = indexOf(ofBegin);
            int ofTo  = Math.min(ofEnd, m_aof[i + 1]);
            m_abuf[i].copyBytes(ofBegin - m_aof[i], ofTo - m_aof[i], abDest, ofDest);
            ofDest  += ofTo - ofBegin;
            ofBegin  = ofTo;
            }
        }

    public byte[] toByteArray()
        {
        byte[] ab = new byte[length()];
        copyBytes(0, ab.length, ab, 0);
        return ab;
        }

    public Binary toBinary()
        {
        return new Binary(toByteArray());
        }

    public BufferInput getBufferInput()
        {
        // Copies every byte into one array first, then reads from that copy.
        return new ByteArrayReadBuffer(toByteArray()).getBufferInput();
        }

    /**
    * Return the index of the buffer that holds the byte at the offset.
    */
    private int indexOf(int of)
        {
        if (of < 0 || of >= length())
            {
            throw new IndexOutOfBoundsException("of=" + of + ", length=" + length());
            }
        int i = 0;
        // The strict test skips empty buffers: with {0, 3, 3, 8}, offset 3 moves past indexes 0
        // and 1 and lands in buffer 2.
        while (of >= m_aof[i + 1])
            {
            i++;
            }
        return i;
        }

    private final ReadBuffer[] m_abuf;
    private final int[]        m_aof;
    }
