package com.tangosol.io;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A pool of WriteBuffers: allocate gives a released buffer of a size that fits, else a new one;
 * release keeps a buffer for reuse while the buffers kept stay within cSegments * cbSegment bytes.
 * Sizes start at cbMinBuffer and, for larger requests, grow by factors of 2^nGrowthFactor
 * (0: exactly the size asked), so that released buffers fit later requests.
 */
public class MultiplexingWriteBufferPool
    {
    public MultiplexingWriteBufferPool(int cSegments, int cbSegment, int cbMinBuffer, int nGrowthFactor)
        {
        if (cSegments < 1 || cbSegment < 1 || cbMinBuffer < 0 || nGrowthFactor < 0)
            {
            throw new IllegalArgumentException("segments=" + cSegments + ", segment size=" + cbSegment
                + ", minimum buffer=" + cbMinBuffer + ", growth factor=" + nGrowthFactor);
            }
        // The product is taken as a long so it cannot overflow int.
        m_cbPoolMax = (long) cSegments * cbSegment;
        m_cbMin     = cbMinBuffer;
        m_nGrowth   = nGrowthFactor;
        }

    /**
    * Return an empty buffer that holds at least cbPreferred bytes before it grows.
    */
    public synchronized WriteBuffer allocate(int cbPreferred)
        {
        int cb = sizeFor(cbPreferred);
        for (Iterator<ByteArrayWriteBuffer> iter = m_listFree.iterator(); iter.hasNext(); )
            {
            ByteArrayWriteBuffer buf = iter.next();
            // The first buffer that fits is taken, not the smallest one.
            if (buf.getCapacity() >= cb)
                {
                iter.remove();
                m_cbFree -= buf.getCapacity();
                // retain(0, 0) empties the buffer but keeps its capacity.
                buf.retain(0, 0);
                return buf;
                }
            }
        // A new buffer has no maximum and can grow past the size asked.
        return new ByteArrayWriteBuffer(cb);
        }

    /**
    * Give a buffer back; it must not be used after.
    */
    public synchronized void release(WriteBuffer buffer)
        {
        if (buffer instanceof ByteArrayWriteBuffer)
            {
            ByteArrayWriteBuffer buf = (ByteArrayWriteBuffer) buffer;
            // A buffer that would take the pool past its byte budget is dropped. So is any buffer
            // that is not a ByteArrayWriteBuffer.
            if (m_cbFree + buf.getCapacity() <= m_cbPoolMax)
                {
                m_listFree.add(buf);
                m_cbFree += buf.getCapacity();
                }
            }
        }

    private int sizeFor(int cb)
        {
        if (cb <= m_cbMin)
            {
            return m_cbMin;
            }
        // With a minimum of 0, shifting could never grow the size, so the size asked is used as
        // is.
        if (m_nGrowth == 0 || m_cbMin == 0)
            {
            return cb;
            }
        // With a minimum of 100 and growth 1, sizes go 100, 200, 400, so 250 gives 400. With
        // growth 2, sizes go 100, 400, 1600.
        long lSize = m_cbMin;
        while (lSize < cb)
            {
            lSize <<= m_nGrowth;
            }
        // The cap keeps the size a valid array length.
        return (int) Math.min(lSize, Integer.MAX_VALUE - 8);
        }

    private final long m_cbPoolMax;
    private final int  m_cbMin;
    private final int  m_nGrowth;
    private long       m_cbFree;
    private final List<ByteArrayWriteBuffer> m_listFree = new ArrayList<>();
    }
