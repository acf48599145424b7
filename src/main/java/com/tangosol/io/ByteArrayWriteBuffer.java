package com.tangosol.io;

import com.tangosol.util.Binary;

import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * A WriteBuffer in a byte array that grows as it is written, up to a maximum size.
 */
public class ByteArrayWriteBuffer
        implements WriteBuffer
    {
    public ByteArrayWriteBuffer(int cbCap)
        {
        this(cbCap, Integer.MAX_VALUE);
        }

    public ByteArrayWriteBuffer(int cbCap, int cbMax)
        {
        // A capacity of 0 is allowed, and the buffer grows on first write.
        if (cbCap < 0 || cbMax < cbCap)
            {
            throw new IllegalArgumentException("capacity=" + cbCap + ", maximum=" + cbMax);
            }
        m_ab    = new byte[cbCap];
        m_cbMax = cbMax;
        }

    /**
    * Write cb bytes of abSrc from ofSrc on at offset ofDest, which may be at most length().
    */
    public synchronized void write(int ofDest, byte[] abSrc, int ofSrc, int cb)
        {
        // ofDest may be at most length(), so a write can never leave a gap of unwritten bytes.
        if (ofDest < 0 || ofDest > m_cb || cb < 0)
            {
            throw new IndexOutOfBoundsException("of=" + ofDest + ", cb=" + cb + ", length=" + m_cb);
            }
        int cbEnd = ofDest + cb;
        if (cbEnd > m_ab.length)
            {
            // cbEnd below 0 means ofDest + cb overflowed int.
            if (cbEnd > m_cbMax || cbEnd < 0)
                {
                throw new IndexOutOfBoundsException("size " + cbEnd + " over the maximum " + m_cbMax);
                }
            // The new size is at least double plus 16, capped at the maximum. The long arithmetic
            // keeps the doubling from overflowing. For example, capacity 0 needing 5 gives 16, and
            // capacity 16 needing 20 gives 48.
            byte[] ab = new byte[(int) Math.min(m_cbMax, Math.max(cbEnd, 2L * m_ab.length + 16))];
            // Only the m_cb bytes written so far are copied.
            System.arraycopy(m_ab, 0, ab, 0, m_cb);
            m_ab = ab;
            }
        System.arraycopy(abSrc, ofSrc, m_ab, ofDest, cb);
        // A write that lies inside the content does not shrink it.
        m_cb = Math.max(m_cb, cbEnd);
        }

    /**
    * Keep only the cb bytes from offset of on, moved to the start.
    */
    public synchronized void retain(int of, int cb)
        {
        if (of < 0 || cb < 0 || of + cb > m_cb)
            {
            throw new IndexOutOfBoundsException("of=" + of + ", cb=" + cb + ", length=" + m_cb);
            }
        // arraycopy copes with overlapping source and destination. For example, retain(2, 3) on 10
        // bytes moves bytes 2 to 4 to 0 to 2 and leaves length 3, with capacity unchanged.
        System.arraycopy(m_ab, of, m_ab, 0, cb);
        m_cb = cb;
        }

    /**
    * Return the number of bytes it holds without growing.
    */
    public synchronized int getCapacity()
        {
        return m_ab.length;
        }

    public synchronized int length()
        {
        return m_cb;
        }

    public synchronized byte[] toByteArray()
        {
        byte[] ab = new byte[m_cb];
        System.arraycopy(m_ab, 0, ab, 0, m_cb);
        return ab;
        }

    public Binary toBinary()
        {
        return new Binary(toByteArray());
        }

    public BufferOutput getBufferOutput()
        {
        return getBufferOutput(0);
        }

    /**
    * Return a new output that writes from the end of what is written.
    */
    public BufferOutput getAppendingBufferOutput()
        {
        return getBufferOutput(length());
        }

    /**
    * Return a new output that writes from offset of on.
    */
    public BufferOutput getBufferOutput(final int of)
        {
        return new WrapperBufferOutput(new DataOutputStream(new OutputStream()
            {
            public void write(int b)
                {
                // A single byte goes through the array write so that it advances m_ofNext the same
                // way.
                write(new byte[] {(byte) b}, 0, 1);
                }

            public void write(byte[] ab, int ofSrc, int cb)
                {
                // Each output keeps its own position, so several outputs over one buffer write
                // independently.
                ByteArrayWriteBuffer.this.write(m_ofNext, ab, ofSrc, cb);
                m_ofNext += cb;
                }

            private int m_ofNext = of;
            }));
        }

    private byte[] m_ab;
    private int    m_cb;
    private final int m_cbMax;
    }
