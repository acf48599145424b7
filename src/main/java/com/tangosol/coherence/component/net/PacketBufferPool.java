package com.tangosol.coherence.component.net;

import com.tangosol.io.ByteArrayWriteBuffer;
import com.tangosol.io.WriteBuffer;

/**
 * Gives out the buffers that hold packet bodies and takes them back. The base
 * pool keeps nothing: it makes a new buffer each time.
 */
public class PacketBufferPool
        extends com.tangosol.coherence.component.Net
    {
    // Default constructor
    public PacketBufferPool()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public PacketBufferPool(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // The base is built uninitialized; __init runs here only when fInit is set.
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static com.tangosol.coherence.Component get_Instance()
        {
        return new PacketBufferPool();
        }

    private com.tangosol.coherence.Component get_Module()
        {
        return this;
        }

    /**
     * Return an empty buffer for a body of cb bytes.
     */
    public WriteBuffer allocate(int cb)
        {
        // Each call makes a new empty buffer with room for cb bytes. Nothing is reused, so release
        // has nothing to keep.
        return new ByteArrayWriteBuffer(cb);
        }

    /**
     * Take a buffer back; it must not be used after.
     */
    public void release(WriteBuffer buffer)
        {
        }

    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com.tangosol.coherence/component/net/PacketBufferPool".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    }
