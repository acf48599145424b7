package com.tangosol.coherence.component.net;

import com.tangosol.coherence.component.net.packet.MessagePacket;
import com.tangosol.coherence.component.net.packet.notifyPacket.Ack;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * A unit of the cluster protocol on the wire: a part of a Message or an
 * acknowledgement. Every datagram starts with an int packet type, followed by
 * the from and to member ids (short each); the rest depends on the type.
 */
public class Packet
        extends com.tangosol.coherence.component.Net
    {
    // ---- Fields declarations ----

    /**
     * Packet type of a Message part that is not acknowledged (no to-member).
     */
    public static final int TYPE_BROADCAST = 0x0DDF00D1;

    /**
     * Packet type of a Message part sent to one member and acknowledged.
     */
    public static final int TYPE_DIRECTED = 0x0DDF00D2;

    /**
     * Packet type of an acknowledgement of directed packets.
     */
    public static final int TYPE_ACK = 0x0DDF00D3;

    /**
     * The largest spread of message ids that a receiver tolerates between the
     * oldest unconfirmed and the newest message of one sender.
     */
    public static final int TRINT_MAX_VARIANCE = 0x10000;

    private int __m_PacketType;
    private int __m_FromId;
    private int __m_ToId;

    /**
     * The source address of a received packet; the destination of an Ack.
     */
    private InetSocketAddress __m_SocketAddress;

    // Default constructor
    public Packet()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Packet(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static com.tangosol.coherence.Component get_Instance()
        {
        return new Packet();
        }

    private com.tangosol.coherence.Component get_Module()
        {
        return this;
        }

    public int getPacketType()
        {
        return __m_PacketType;
        }

    public void setPacketType(int nType)
        {
        __m_PacketType = nType;
        }

    public int getFromId()
        {
        return __m_FromId;
        }

    public void setFromId(int nId)
        {
        __m_FromId = nId;
        }

    public int getToId()
        {
        return __m_ToId;
        }

    public void setToId(int nId)
        {
        __m_ToId = nId;
        }

    public InetSocketAddress getSocketAddress()
        {
        return __m_SocketAddress;
        }

    public void setSocketAddress(InetSocketAddress addr)
        {
        __m_SocketAddress = addr;
        }

    /**
     * Make a Packet from a received datagram.
     *
     * @param ab       the datagram bytes
     * @param cb       the datagram length
     * @param addrSrc  the address the datagram came from
     * @param pool     the pool that gives the buffer for a message part's body
     *
     * @return the packet, or null if the datagram is not one of ours
     */
    public static Packet instantiate(byte[] ab, int cb, InetSocketAddress addrSrc, PacketBufferPool pool)
            throws IOException
        {
        // The common header is 8 bytes: an int type (4) and two shorts (2 + 2). Shorter datagrams
        // are dropped as foreign rather than failing with EOFException.
        if (cb < 8)
            {
            return null;
            }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(ab, 0, cb));
        int    nType  = in.readInt();
        Packet packet;
        // Any leading int other than the three packet types marks a datagram that is not ours:
        // null, not an exception.
        switch (nType)
            {
            case TYPE_BROADCAST:
            case TYPE_DIRECTED:
                packet = new MessagePacket();
                break;
            case TYPE_ACK:
                packet = new Ack();
                break;
            default:
                return null;
            }
        packet.setPacketType(nType);
        packet.setSocketAddress(addrSrc);
        // Ids are read unsigned, 0..65535. writeHeader keeps only the low 16 bits, so larger ids
        // would not survive the trip.
        packet.setFromId(in.readUnsignedShort());
        packet.setToId(in.readUnsignedShort());
        // cb - in.available() is the body's offset in ab. For example, cb 100 leaves 92 unread
        // after the header, giving offset 8.
        packet.read(in, ab, cb - in.available(), cb, pool);
        return packet;
        }

    /**
     * Read the type specific rest of a received datagram.
     *
     * @param in    the stream positioned after the common header
     * @param ab    the datagram bytes
     * @param of    the offset of the stream's position in ab
     * @param cb    the datagram length
     * @param pool  the pool for a body buffer
     */
    protected void read(DataInput in, byte[] ab, int of, int cb, PacketBufferPool pool)
            throws IOException
        {
        }

    /**
     * Write the common header: packet type, from id and to id.
     */
    protected void writeHeader(DataOutput out, int nToId)
            throws IOException
        {
        out.writeInt(getPacketType());
        out.writeShort(getFromId());
        // The to id comes from the argument, not from ToId.
        out.writeShort(nToId);
        }

    /**
     * Write an address as a length byte, the address bytes and the port.
     */
    public static void writeAddress(DataOutput out, InetSocketAddress addr)
            throws IOException
        {
        // A null address is a single 0 byte, which readAddress turns back into null.
        if (addr == null)
            {
            out.writeByte(0);
            return;
            }
        // This is 4 bytes for IPv4 and 16 for IPv6. An IPv4 address takes 1 + 4 + 4 = 9 bytes in
        // all, since the port is a full int.
        byte[] ab = addr.getAddress().getAddress();
        out.writeByte(ab.length);
        out.write(ab);
        out.writeInt(addr.getPort());
        }

    /**
     * Read an address written by writeAddress.
     */
    public static InetSocketAddress readAddress(DataInput in)
            throws IOException
        {
        // The length is unsigned, 0..255. getByAddress throws UnknownHostException (an
        // IOException) for lengths other than 4 or 16.
        int cb = in.readUnsignedByte();
        if (cb == 0)
            {
            return null;
            }
        byte[] ab = new byte[cb];
        in.readFully(ab);
        return new InetSocketAddress(InetAddress.getByAddress(ab), in.readInt());
        }

    public String toString()
        {
        // The type is printed in hex, matching the TYPE_ constants.
        return get_Name() + "{Type=0x" + Integer.toHexString(getPacketType())
            + ", FromId=" + getFromId() + ", ToId=" + getToId() + '}';
        }

    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com.tangosol.coherence/component/net/Packet".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    }
