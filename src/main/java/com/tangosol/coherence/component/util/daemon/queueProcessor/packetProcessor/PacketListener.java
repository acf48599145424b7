/*
 * Receives UDP datagrams in the daemon's wait step and turns each into a Packet on the receive
 * queue, with the Packet's body placed in a buffer from the packet allocator. onWait keeps one
 * DatagramPacket and reuses it for every receive. It drops any datagram longer than PacketLength,
 * and any datagram Packet.instantiate rejects, with a trace. While the socket is missing or
 * closed, the daemon falls back to the inherited wait. A receive that returns false leads only to
 * a heartbeat.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Packet;
import com.tangosol.coherence.component.net.socket.UdpSocket;
import com.tangosol.coherence.component.util.Queue;
import com.tangosol.coherence.component.util.daemon.queueProcessor.PacketProcessor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;

/**
 * Receives the datagrams of its UdpSocket (blocking), makes a Packet of each
 * (its body in a buffer from the PacketAllocator) and adds it to the
 * receiver's queue.
 */
public class PacketListener
        extends PacketProcessor
    {
    // ---- Fields declarations ----

    private UdpSocket __m_UdpSocket;
    /**
     * The queue every received Packet is added to. It must be set before a datagram can arrive,
     * because onWait calls add on it without checking for null.
     */
    private Queue __m_ReceiveQueue;
    /**
     * The largest datagram accepted, in bytes. A value of 0 or less switches off the size check in
     * onWait; the buffer is then 65 bytes.
     */
    private int __m_PacketLength;
    /**
     * Created by the first onWait that gets past the socket check, then kept. A later
     * setPacketLength therefore does not resize this buffer, though the size check in onWait does
     * use the new value.
     */
    private DatagramPacket __m_DatagramPacket;

    // Default constructor
    public PacketListener()
        {
        // fInit true makes the initializing constructor run __init once.
        this(null, null, true);
        }

    // Initializing constructor
    public PacketListener(String sName, Component compParent, boolean fInit)
        {
        // The parent is told not to initialize, so __init runs only once, here, after the whole
        // chain of constructors has run.
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static Component get_Instance()
        {
        return new PacketListener();
        }

    private Component get_Module()
        {
        return this;
        }

    public UdpSocket getUdpSocket()
        {
        return __m_UdpSocket;
        }

    public void setUdpSocket(UdpSocket socket)
        {
        __m_UdpSocket = socket;
        }

    public Queue getReceiveQueue()
        {
        return __m_ReceiveQueue;
        }

    public void setReceiveQueue(Queue queue)
        {
        __m_ReceiveQueue = queue;
        }

    public int getPacketLength()
        {
        return __m_PacketLength;
        }

    public void setPacketLength(int cb)
        {
        __m_PacketLength = cb;
        }

    /**
     * Wait for the next datagram (up to the socket's timeout) and queue its
     * Packet.
     */
    protected void onWait()
            throws InterruptedException
        {
        UdpSocket socket = getUdpSocket();
        // With no open socket there is nothing to receive, so the daemon waits the inherited way,
        // and no buffer is created yet.
        if (socket == null || !socket.isOpen())
            {
            super.onWait();
            return;
            }

        DatagramPacket packetDg = __m_DatagramPacket;
        if (packetDg == null)
            {
            // For example, PacketLength 1468 gives a 1469-byte buffer, and PacketLength 0 gives
            // max(64, 0) + 1 = 65 bytes.
            int cb = Math.max(64, getPacketLength()) + 1; // one more: a longer datagram is seen
            __m_DatagramPacket = packetDg = new DatagramPacket(new byte[cb], cb);
            }
        // A receive shrinks the DatagramPacket's length to the size of the datagram it got.
        // Resetting the length to the full array before every receive keeps a short datagram from
        // cutting off the next one.
        packetDg.setLength(packetDg.getData().length);

        try
            {
            // A false result means no datagram came in. The daemon only heartbeats and ends this
            // wait.
            if (!socket.receive(packetDg))
                {
                heartbeat();
                return;
                }
            }
        catch (IOException e)
            {
            // Failures are traced only while the daemon is not exiting and the socket is still
            // open. Closing the socket during shutdown therefore stays quiet.
            if (!isExiting() && socket.isOpen())
                {
                _trace("Receive failed on " + socket + ": " + e, 2);
                }
            return;
            }

        int cb = packetDg.getLength();
        // For example, with PacketLength 1468 a datagram of 1469 bytes or more fills the 1469-byte
        // buffer and is dropped. With PacketLength 0 this check never drops anything.
        if (cb > getPacketLength() && getPacketLength() > 0)
            {
            _trace("Dropped a datagram over " + getPacketLength() + " bytes from " + packetDg.getSocketAddress(), 2);
            return;
            }
        try
            {
            // The shared buffer array is passed with the received length and the sender's address.
            // A null result queues nothing and leaves the counter unchanged.
            Packet packet = Packet.instantiate(packetDg.getData(), cb,
                (InetSocketAddress) packetDg.getSocketAddress(), getPacketAllocator());
            if (packet != null)
                {
                getReceiveQueue().add(packet);
                // StatsSent here counts the Packets handed to the receive queue.
                setStatsSent(getStatsSent() + 1L);
                }
            }
        catch (IOException e)
            {
            _trace("Dropped a malformed datagram from " + packetDg.getSocketAddress() + ": " + e, 2);
            }
        }

    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/packetProcessor/PacketListener".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            // A class that cannot be found by its own name is reported as NoClassDefFoundError.
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    }
