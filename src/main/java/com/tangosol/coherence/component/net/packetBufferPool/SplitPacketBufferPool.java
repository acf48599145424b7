/*
 * Chooses between two MultiplexingWriteBufferPools by size. Requests of at most
 * PreferredPacketLength bytes go to the preferred pool and larger ones go to the maximum pool.
 * Both pools and the preferred length must be set before use. release routes a buffer by its
 * capacity, not by the length first asked for, using the same inclusive threshold as allocate.
 */
package com.tangosol.coherence.component.net.packetBufferPool;

import com.tangosol.io.ByteArrayWriteBuffer;
import com.tangosol.io.MultiplexingWriteBufferPool;
import com.tangosol.io.WriteBuffer;

/**
 * A packet buffer pool with one pool for bodies up to the preferred packet
 * length and another for larger ones, up to the maximum packet length.
 */
public class SplitPacketBufferPool
        extends com.tangosol.coherence.component.net.PacketBufferPool
    {
    // ---- Fields declarations ----

    private MultiplexingWriteBufferPool __m_PreferredPool;
    /**
     * Inclusive size threshold, read by both allocate and release to pick the pool.
     */
    private int __m_PreferredPacketLength;
    private MultiplexingWriteBufferPool __m_MaximumPool;
    private int __m_MaximumPacketLength;

    // Default constructor
    public SplitPacketBufferPool()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public SplitPacketBufferPool(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static com.tangosol.coherence.Component get_Instance()
        {
        return new SplitPacketBufferPool();
        }

    private com.tangosol.coherence.Component get_Module()
        {
        return this;
        }

    public MultiplexingWriteBufferPool getPreferredPool()
        {
        return __m_PreferredPool;
        }

    public void setPreferredPool(MultiplexingWriteBufferPool pool)
        {
        __m_PreferredPool = pool;
        }

    public int getPreferredPacketLength()
        {
        return __m_PreferredPacketLength;
        }

    public void setPreferredPacketLength(int cb)
        {
        __m_PreferredPacketLength = cb;
        }

    public MultiplexingWriteBufferPool getMaximumPool()
        {
        return __m_MaximumPool;
        }

    public void setMaximumPool(MultiplexingWriteBufferPool pool)
        {
        __m_MaximumPool = pool;
        }

    public void setMaximumPacketLength(int cb)
        {
        __m_MaximumPacketLength = cb;
        }

    public WriteBuffer allocate(int cb)
        {
        // With a preferred length of 1468, a 1468-byte request uses the preferred pool and a
        // 1469-byte request uses the maximum pool. If the length is left at 0, only zero-byte
        // requests reach the preferred pool.
        return cb <= getPreferredPacketLength()
            ? getPreferredPool().allocate(cb)
            : getMaximumPool().allocate(cb);
        }

    /**
     * A buffer goes back to the pool its capacity fits.
     */
    public void release(WriteBuffer buffer)
        {
        // Every released buffer must be a ByteArrayWriteBuffer, since its capacity is read through
        // that class. The capacity decides the pool, not the number of bytes written.
        if (((ByteArrayWriteBuffer) buffer).getCapacity() <= getPreferredPacketLength())
            {
            getPreferredPool().release(buffer);
            }
        else
            {
            getMaximumPool().release(buffer);
            }
        }

    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com.tangosol.coherence/component/net/packetBufferPool/SplitPacketBufferPool".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    }
