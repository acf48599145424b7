/*
 * Drains the speaker's queue and writes each packet as UDP datagrams through the publisher's
 * sockets, building one datagram at a time in a single reused byte buffer. onNotify takes packets
 * without waiting and hands each to send, which picks a path by type: a NotifyPacket goes unicast
 * to its own socket address, a MessagePacket with no target set is broadcast by multicast or to
 * each broadcast address, and a directed one is written once per member of its target set. The
 * publisher must be set before packets arrive, since send reads its sockets unconditionally.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.MemberSet;
import com.tangosol.coherence.component.net.Packet;
import com.tangosol.coherence.component.net.packet.MessagePacket;
import com.tangosol.coherence.component.net.packet.NotifyPacket;
import com.tangosol.coherence.component.net.socket.udpSocket.MulticastUdpSocket;
import com.tangosol.coherence.component.net.socket.udpSocket.UnicastUdpSocket;
import com.tangosol.coherence.component.util.Queue;
import com.tangosol.coherence.component.util.daemon.queueProcessor.PacketProcessor;
import com.tangosol.util.Base;
import com.tangosol.util.ListMap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Puts the packets of its queue on the wire through the publisher's sockets:
 * a directed packet to each member that has not acknowledged it yet, a
 * broadcast to the multicast group (or, without multicast, to each broadcast
 * address), an Ack to its member.
 */
public class PacketSpeaker
        extends PacketProcessor
    {
    // ---- Fields declarations ----

    private PacketPublisher __m_Publisher;

    /**
     * One buffer holds the datagram being built; every write starts with reset, so a packet never
     * carries bytes of the one before it. 1500 is only the starting capacity, and the stream grows
     * for larger packets.
     */
    private final ByteArrayOutputStream __m_Buffer = new ByteArrayOutputStream(1500);

    private static ListMap __mapChildren;

    static
        {
        __initStatic();
        }

    private static void __initStatic()
        {
        __mapChildren = new ListMap();
        // Registers the BundlingQueue child class under the same name that __init and
        // instantiateQueue use to add and find it.
        __mapChildren.put("BundlingQueue", PacketSpeaker$BundlingQueue.get_CLASS());
        }

    // Default constructor
    public PacketSpeaker()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public PacketSpeaker(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static Component get_Instance()
        {
        return new PacketSpeaker();
        }

    private Component get_Module()
        {
        return this;
        }

    protected Map get_ChildClasses()
        {
        return __mapChildren;
        }

    public void __init()
        {
        __initPrivate();
        _addChild(new PacketSpeaker$BundlingQueue("BundlingQueue", this, true), "BundlingQueue");
        set_Constructed(true);
        }

    /**
     * The queue of packets: the child "BundlingQueue".
     */
    protected Queue instantiateQueue()
        {
        // Reuses the queue child added in __init; it is created here only if that child is absent.
        Queue queue = (Queue) _findChild("BundlingQueue");
        if (queue == null)
            {
            queue = new PacketSpeaker$BundlingQueue("BundlingQueue", this, true);
            _addChild(queue, "BundlingQueue");
            }
        return queue;
        }

    /**
     * The publisher whose sockets this speaker uses.
     */
    public PacketPublisher getPublisher()
        {
        return __m_Publisher;
        }

    public void setPublisher(PacketPublisher publisher)
        {
        __m_Publisher = publisher;
        }

    protected void onNotify()
        {
        long  ldtStart = Base.getSafeTimeMillis();
        Queue queue    = getQueue();
        // removeNoWait returns null once the queue is empty, which ends the drain until the next
        // notify.
        for (Packet packet = (Packet) queue.removeNoWait(); packet != null;
                packet = (Packet) queue.removeNoWait())
            {
            try
                {
                // An IOException is caught per packet, so one failed send does not stop the
                // remaining packets of this drain.
                send(packet);
                }
            catch (IOException e)
                {
                // the packet is lost; a directed one is resent
                _trace("Failed to send " + packet + ": " + e, 2);
                }
            }
        // Elapsed wall-clock milliseconds of the whole drain are added to the CPU statistic.
        setStatsCpu(getStatsCpu() + (Base.getSafeTimeMillis() - ldtStart));
        }

    /**
     * Put one packet on the wire.
     */
    public void send(Packet packet)
            throws IOException
        {
        PacketPublisher  publisher = getPublisher();
        UnicastUdpSocket socket    = publisher.getUdpSocketUnicast();
        if (packet instanceof NotifyPacket)
            {
            NotifyPacket packetNotify = (NotifyPacket) packet;
            DataOutputStream out = reset();
            packetNotify.write(out);
            sendBuffer(socket, packetNotify.getSocketAddress());
            packetNotify.setSentMillis(Base.getSafeTimeMillis());
            return;
            }

        MessagePacket     packetMsg = (MessagePacket) packet;
        InetSocketAddress addrThis  = socket.getSocketAddress();
        // Locking the packet keeps its done flag and target set steady for the whole send; a
        // packet already done is skipped.
        synchronized (packetMsg)
            {
            if (packetMsg.isDone())
                {
                return;
                }
            MemberSet setTo = packetMsg.getToMemberSet();
            if (setTo == null)
                {
                // A broadcast is written once with target id 0; a directed packet below is
                // rewritten for each member with that member's id.
                packetMsg.write(reset(), addrThis, 0);
                MulticastUdpSocket socketGroup = publisher.getUdpSocketMulticast();
                if (publisher.isMulticastEnabled() && socketGroup != null)
                    {
                    sendBuffer(socketGroup, new InetSocketAddress(socketGroup.getInetAddress(), socketGroup.getPort()));
                    }
                else
                    {
                    Set setAddr = publisher.getBroadcastAddresses();
                    Object[] aoAddr;
                    // The set is copied under its own lock so the sends below run without holding
                    // it.
                    synchronized (setAddr)
                        {
                        aoAddr = setAddr.toArray();
                        }
                    for (int i = 0; i < aoAddr.length; i++)
                        {
                        // This member's own unicast address is skipped, so it does not send the
                        // broadcast to itself.
                        if (!addrThis.equals(aoAddr[i]))
                            {
                            sendBuffer(socket, (InetSocketAddress) aoAddr[i]);
                            }
                        }
                    }
                // a broadcast is sent once
                packetMsg.release(publisher.getPacketAllocator());
                }
            else
                {
                // For example, a target set of three members gives three writes and three
                // datagrams, each to that member's socket address.
                for (Iterator iter = setTo.iterator(); iter.hasNext(); )
                    {
                    Member member = (Member) iter.next();
                    packetMsg.write(reset(), addrThis, member.getId());
                    sendBuffer(socket, member.getSocketAddress());
                    }
                }
            }
        }

    // empty the datagram buffer and return a stream over it
    private DataOutputStream reset()
        {
        __m_Buffer.reset();
        return new DataOutputStream(__m_Buffer);
        }

    // send the datagram buffer
    private void sendBuffer(com.tangosol.coherence.component.net.socket.UdpSocket socket, InetSocketAddress addr)
            throws IOException
        {
        // toByteArray copies exactly the bytes written since the last reset.
        byte[] ab = __m_Buffer.toByteArray();
        socket.send(ab, ab.length, addr);
        // The sent count grows per datagram, not per packet, so the three-member directed example
        // adds three.
        setStatsSent(getStatsSent() + 1L);
        }

    public static Class get_CLASS()
        {
        try
            {
            // The slash form is turned into a dotted name before loading; a missing class is
            // rethrown as NoClassDefFoundError.
            return Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/packetProcessor/PacketSpeaker".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    }
