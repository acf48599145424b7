package com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor;

import com.tangosol.coherence.Component;

import java.util.TreeMap;

/**
 * The publisher's Messages by message id: ids are given in order from 1 and a
 * Message stays here until all its directed packets are done.
 */
public class PacketPublisher$OutgoingMessageArray
        extends com.tangosol.coherence.component.Util
    {
    // ---- Fields declarations ----

    private final TreeMap __m_Messages = new TreeMap();
    private long __m_LastIndex;

    // Default constructor
    public PacketPublisher$OutgoingMessageArray()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public PacketPublisher$OutgoingMessageArray(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static Component get_Instance()
        {
        return new PacketPublisher$OutgoingMessageArray();
        }

    private Component get_Module()
        {
        return this.get_Parent();
        }

    /**
     * Keep the object under the next id and return the id.
     */
    public synchronized long add(Object o)
        {
        // Ids start at 1 because LastIndex begins at 0, and removed ids are never given again.
        long lId = ++__m_LastIndex;
        // Callers' threads add entries while the publisher thread looks them up and removes them,
        // so every access is synchronized.
        __m_Messages.put(Long.valueOf(lId), o);
        return lId;
        }

    public synchronized Object get(long lId)
        {
        // Returns null for an id that was never given or was already removed.
        return __m_Messages.get(Long.valueOf(lId));
        }

    public synchronized Object remove(long lId)
        {
        // Removing does not lower LastIndex.
        return __m_Messages.remove(Long.valueOf(lId));
        }

    /**
     * The last id given, 0 if none.
     */
    public synchronized long getLastIndex()
        {
        return __m_LastIndex;
        }

    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/packetProcessor/PacketPublisher$OutgoingMessageArray".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    }
