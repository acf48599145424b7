package com.tangosol.coherence.component.net.packet;

import com.tangosol.coherence.component.net.MemberSet;
import com.tangosol.coherence.component.net.PacketBufferPool;
import com.tangosol.io.ByteArrayReadBuffer;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * One part of a serialized Message. After the common header (type, from id,
 * to id) it carries the sender's unicast address, the to-packet id (directed
 * packets), the sender's message id, the service id, the message type, the
 * part count and the part index, then the body.
 */
public class MessagePacket
        extends com.tangosol.coherence.component.net.Packet
        implements com.tangosol.net.internal.PacketIdentifier
    {
    // ---- Fields declarations ----

    /**
     * The longest header: common 8 bytes, an IPv6 address (1 + 16 + 4), two
     * longs and four shorts.
     */
    public static final int HEADER_MAX = 8 + 21 + 16 + 8;

    private long __m_FromMessageId;
    private int __m_ServiceId;
    private int __m_MessageType;
    private int __m_MessagePartCount;
    private int __m_MessagePartIndex;

    /**
     * The to-packet id of a received directed packet.
     */
    private long __m_ToPacketId;

    /**
     * The sender's unicast address as the packet carries it.
     */
    private InetSocketAddress __m_FromAddress;

    private WriteBuffer __m_WriteBuffer;
    private ReadBuffer __m_ReadBuffer;

    /**
     * The members that have not yet acknowledged this outgoing packet (null
     * for a broadcast).
     */
    private MemberSet __m_ToMemberSet;

    /**
     * The to-packet id assigned to each recipient, keyed by member id.
     */
    private Map __m_PacketIdMap = new HashMap();

    private long __m_ResendScheduled;
    private long __m_ResendTimeout;

    /**
     * True once the packet is acknowledged by all, undeliverable or sent as a
     * broadcast, and its buffer is released.
     */
    private boolean __m_Done;

    // Default constructor
    public MessagePacket()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public MessagePacket(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static com.tangosol.coherence.Component get_Instance()
        {
        return new MessagePacket();
        }

    private com.tangosol.coherence.Component get_Module()
        {
        return this;
        }

    /**
     * Return about how many members a packet of the given length can address.
     */
    public static int calcMaxMembers(int cbPacket)
        {
        // Each byte of body addresses 8 members, one bit each; the result is capped at 255 and is
        // never negative. With HEADER_MAX 53, a 60-byte packet gives (60 - 53) << 3 = 56. A
        // 1468-byte packet is capped at 255, and a packet under 53 bytes gives 0.
        return Math.max(0, Math.min(255, (cbPacket - HEADER_MAX) << 3));
        }

    /**
     * Return the body length of a packet of the given length.
     */
    public static int calcBodyLength(int cbPacket)
        {
        // This is negative for a packet shorter than HEADER_MAX, because no floor is applied here.
        return cbPacket - HEADER_MAX;
        }

    public long getFromMessageId()
        {
        return __m_FromMessageId;
        }

    public void setFromMessageId(long lId)
        {
        __m_FromMessageId = lId;
        }

    public int getServiceId()
        {
        return __m_ServiceId;
        }

    public void setServiceId(int nId)
        {
        __m_ServiceId = nId;
        }

    public int getMessageType()
        {
        return __m_MessageType;
        }

    public void setMessageType(int nType)
        {
        __m_MessageType = nType;
        }

    public int getMessagePartCount()
        {
        return __m_MessagePartCount;
        }

    public void setMessagePartCount(int c)
        {
        __m_MessagePartCount = c;
        }

    public int getMessagePartIndex()
        {
        return __m_MessagePartIndex;
        }

    public void setMessagePartIndex(int i)
        {
        __m_MessagePartIndex = i;
        }

    public long getToPacketId()
        {
        return __m_ToPacketId;
        }

    public void setToPacketId(long lId)
        {
        __m_ToPacketId = lId;
        }

    public InetSocketAddress getFromAddress()
        {
        return __m_FromAddress;
        }

    public void setFromAddress(InetSocketAddress addr)
        {
        __m_FromAddress = addr;
        }

    public WriteBuffer getWriteBuffer()
        {
        return __m_WriteBuffer;
        }

    public void setWriteBuffer(WriteBuffer buffer)
        {
        __m_WriteBuffer = buffer;
        // Drops the cached read view so that getReadBuffer rebuilds it from the new buffer.
        __m_ReadBuffer  = null;
        }

    /**
     * Return the body to read from.
     */
    public ReadBuffer getReadBuffer()
        {
        ReadBuffer buffer = __m_ReadBuffer;
        if (buffer == null && __m_WriteBuffer != null)
            {
            // Built on first use and cached until setWriteBuffer runs again, so later writes to
            // the same buffer are not seen. It stays null while there is no write buffer.
            __m_ReadBuffer = buffer = new ByteArrayReadBuffer(__m_WriteBuffer.toByteArray());
            }
        return buffer;
        }

    public MemberSet getToMemberSet()
        {
        return __m_ToMemberSet;
        }

    public void setToMemberSet(MemberSet setMember)
        {
        __m_ToMemberSet = setMember;
        }

    public Map getPacketIdMap()
        {
        return __m_PacketIdMap;
        }

    /**
     * Return the to-packet id given to the member, 0 if none.
     */
    public long getPacketId(int nMemberId)
        {
        // Keys are Integer member ids and values are Long. A member with no entry reads as 0,
        // which is also the id a broadcast writes.
        Long LId = (Long) __m_PacketIdMap.get(Integer.valueOf(nMemberId));
        return LId == null ? 0L : LId.longValue();
        }

    public long getResendScheduled()
        {
        return __m_ResendScheduled;
        }

    public void setResendScheduled(long ldt)
        {
        __m_ResendScheduled = ldt;
        }

    /**
     * The time after which the packet is undeliverable (first send plus the
     * resend timeout).
     */
    public long getResendTimeout()
        {
        return __m_ResendTimeout;
        }

    public void setResendTimeout(long ldt)
        {
        __m_ResendTimeout = ldt;
        }

    public boolean isDone()
        {
        return __m_Done;
        }

    /**
     * Mark the packet done and give its buffer back to the pool (once).
     */
    public synchronized void release(PacketBufferPool pool)
        {
        // The flag is tested under the lock, so the buffer goes back to the pool at most once; a
        // second or racing release does nothing. With no pool, the packet is still marked done but
        // the buffer is not returned.
        if (!__m_Done)
            {
            __m_Done = true;
            WriteBuffer buffer = __m_WriteBuffer;
            if (buffer != null && pool != null)
                {
                pool.release(buffer);
                }
            }
        }

    /**
     * Write this packet as sent to one member (or to all when nToId is 0).
     *
     * @param out      the datagram stream
     * @param addrSrc  the sender's unicast address
     * @param nToId    the recipient id, 0 for a broadcast
     */
    public void write(DataOutput out, InetSocketAddress addrSrc, int nToId)
            throws IOException
        {
        writeHeader(out, nToId);
        writeAddress(out, addrSrc);
        // A broadcast carries to-packet id 0. A directed copy carries the id assigned to that
        // recipient.
        out.writeLong(nToId == 0 ? 0L : getPacketId(nToId));
        out.writeLong(getFromMessageId());
        // writeShort keeps only the low 16 bits, so the service id, part count and part index must
        // fit in 0 to 65535, the range the reader takes them as unsigned.
        out.writeShort(getServiceId());
        out.writeShort(getMessageType());
        out.writeShort(getMessagePartCount());
        out.writeShort(getMessagePartIndex());
        byte[] ab = getWriteBuffer().toByteArray();
        out.write(ab, 0, ab.length);
        }

    protected void read(DataInput in, byte[] ab, int of, int cb, PacketBufferPool pool)
            throws IOException
        {
        // Fields are read in the order write puts them after the common header. Changing one side
        // alone shifts every field after it.
        InetSocketAddress addr = readAddress(in);
        setFromAddress(addr);
        setToPacketId(in.readLong());
        setFromMessageId(in.readLong());
        setServiceId(in.readUnsignedShort());
        // The message type alone is read signed, so a negative type survives the round trip.
        setMessageType(in.readShort());
        setMessagePartCount(in.readUnsignedShort());
        setMessagePartIndex(in.readUnsignedShort());

        int ofBody = of + 8 + 8 + 8 + (addr == null ? 1 : 5 + addr.getAddress().getAddress().length);
        int cbBody = cb - ofBody;
        // The exception message treats a negative body length as a truncated packet.
        if (cbBody < 0)
            {
            throw new IOException("truncated packet: " + cb + " bytes");
            }
        // The body is copied out of ab, so the packet does not share that array. The copy goes
        // into a pooled buffer when a pool is given, else into a plain buffer of exactly the body
        // length.
        WriteBuffer buffer = pool == null
            ? new com.tangosol.io.ByteArrayWriteBuffer(cbBody)
            : pool.allocate(cbBody);
        buffer.getBufferOutput().write(ab, ofBody, cbBody);
        setWriteBuffer(buffer);
        }

    public String toString()
        {
        return get_Name() + "{Type=0x" + Integer.toHexString(getPacketType())
            + ", FromId=" + getFromId() + ", ToId=" + getToId()
            + ", FromMessageId=" + getFromMessageId() + ", ServiceId=" + getServiceId()
            + ", MessageType=" + getMessageType() + ", Part=" + getMessagePartIndex()
            + '/' + getMessagePartCount() + ", ToMemberSet=" + getToMemberSet() + '}';
        }

    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com.tangosol.coherence/component/net/packet/MessagePacket".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    }
