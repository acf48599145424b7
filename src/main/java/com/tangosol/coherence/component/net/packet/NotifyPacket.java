/*
 * Collects to-packet ids of directed packets in a growable array and writes them after the common
 * header as an unsigned short count followed by one long per id; read parses the same layout back.
 * addPacketId, getPacketIds, write and setClosed all synchronize on the packet, so a writer on one
 * thread sees a consistent count and array while another thread adds ids. Once the packet is
 * closed, or once it holds MAX_IDS ids, addPacketId returns false and the caller has to put
 * further ids in another packet.
 */
package com.tangosol.coherence.component.net.packet;

import com.tangosol.coherence.component.net.PacketBufferPool;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A packet that notifies its recipient about directed packets by their
 * to-packet ids. After the common header it carries a short count and that
 * many long packet ids.
 */
public class NotifyPacket
        extends com.tangosol.coherence.component.net.Packet
    {
    // ---- Fields declarations ----

    /**
     * The most packet ids one notification carries.
     */
    public static final int MAX_IDS = 128;

    /**
     * Starts with room for 8 ids and doubles when full (8, 16, 32, 64, 128). Only the first
     * __m_PacketIdCount entries are meaningful.
     */
    private long[] __m_PacketIds = new long[8];
    private int __m_PacketIdCount;
    private long __m_ScheduledMillis;
    private long __m_SentMillis;
    private boolean __m_Closed;

    // Default constructor
    public NotifyPacket()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public NotifyPacket(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static com.tangosol.coherence.Component get_Instance()
        {
        return new NotifyPacket();
        }

    private com.tangosol.coherence.Component get_Module()
        {
        return this;
        }

    /**
     * Add a packet id; false if the packet is closed or full.
     */
    public synchronized boolean addPacketId(long lId)
        {
        int c = __m_PacketIdCount;
        // The cap is checked before any growth, so the array never grows past MAX_IDS. With 128
        // ids held, the payload after the header is 2 + 128 * 8 = 1026 bytes.
        if (__m_Closed || c >= MAX_IDS)
            {
            return false;
            }
        long[] al = __m_PacketIds;
        if (c == al.length)
            {
            long[] alNew = new long[c * 2];
            System.arraycopy(al, 0, alNew, 0, c);
            __m_PacketIds = al = alNew;
            }
        al[c] = lId;
        __m_PacketIdCount = c + 1;
        return true;
        }

    public synchronized long[] getPacketIds()
        {
        // Returns a copy trimmed to the count, so callers never see the unused tail or ids added
        // after the call.
        long[] al = new long[__m_PacketIdCount];
        System.arraycopy(__m_PacketIds, 0, al, 0, al.length);
        return al;
        }

    public long getScheduledMillis()
        {
        return __m_ScheduledMillis;
        }

    public void setScheduledMillis(long ldt)
        {
        __m_ScheduledMillis = ldt;
        }

    public long getSentMillis()
        {
        return __m_SentMillis;
        }

    public void setSentMillis(long ldt)
        {
        __m_SentMillis = ldt;
        }

    /**
     * Stop taking packet ids.
     */
    protected synchronized void setClosed(boolean fClosed)
        {
        __m_Closed = fClosed;
        }

    public synchronized void write(DataOutput out)
            throws IOException
        {
        writeHeader(out, getToId());
        int c = __m_PacketIdCount;
        out.writeShort(c);
        for (int i = 0; i < c; i++)
            {
            out.writeLong(__m_PacketIds[i]);
            }
        }

    protected void read(DataInput in, byte[] ab, int of, int cb, PacketBufferPool pool)
            throws IOException
        {
        // Each id goes through addPacketId, so received ids pass the same closed and capacity
        // checks as ids added locally.
        for (int i = 0, c = in.readUnsignedShort(); i < c; i++)
            {
            addPacketId(in.readLong());
            }
        }

    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com.tangosol.coherence/component/net/packet/NotifyPacket".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    }
