/*
 * Sends every buffer allocation and release to one MultiplexingWriteBufferPool, whatever the
 * length asked for. setPool must be called before allocate or release, because both read the pool
 * with no null check.
 */
package com.tangosol.coherence.component.net.packetBufferPool;

import com.tangosol.io.MultiplexingWriteBufferPool;
import com.tangosol.io.WriteBuffer;

/**
 * A packet buffer pool over one pool of buffers of one size.
 */
public class FixedPacketBufferPool
        extends com.tangosol.coherence.component.net.PacketBufferPool
    {
    // ---- Fields declarations ----

    private MultiplexingWriteBufferPool __m_Pool;

    // Default constructor
    public FixedPacketBufferPool()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public FixedPacketBufferPool(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        // The superclass is told not to initialize, so __init runs exactly once, here, and only
        // when fInit is true; the default constructor passes true.
        if (fInit)
            {
            __init();
            }
        }

    public static com.tangosol.coherence.Component get_Instance()
        {
        return new FixedPacketBufferPool();
        }

    private com.tangosol.coherence.Component get_Module()
        {
        return this;
        }

    public MultiplexingWriteBufferPool getPool()
        {
        return __m_Pool;
        }

    public void setPool(MultiplexingWriteBufferPool pool)
        {
        __m_Pool = pool;
        }

    public WriteBuffer allocate(int cb)
        {
        return getPool().allocate(cb);
        }

    public void release(WriteBuffer buffer)
        {
        getPool().release(buffer);
        }

    public static Class get_CLASS()
        {
        try
            {
            // Loads the class by its name with the slashes turned into dots. A missing class is
            // rethrown as NoClassDefFoundError rather than a checked exception.
            return Class.forName("com.tangosol.coherence/component/net/packetBufferPool/FixedPacketBufferPool".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    }
