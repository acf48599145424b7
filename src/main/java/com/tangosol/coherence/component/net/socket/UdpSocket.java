/*
 * Wraps a java.net DatagramSocket that a subclass creates in instantiateDatagramSocket, and sizes
 * its operating-system buffers as a packet count times PacketLength. open creates and configures
 * the socket, and only then stores it and its bound port; close shuts it and clears the open flag.
 * A timeout passed to setSoTimeout is stored by the superclass and also applied to a live socket,
 * so it takes effect whether it is set before or after open. receive returns false on a timeout
 * instead of throwing.
 */
package com.tangosol.coherence.component.net.socket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

/**
 * A datagram socket of this member. Buffer sizes are given in packets of
 * PacketLength bytes.
 */
public abstract class UdpSocket
        extends com.tangosol.coherence.component.net.Socket
    {
    // ---- Fields declarations ----

    private DatagramSocket __m_DatagramSocket;
    private int __m_PacketLength;
    /**
     * Requested buffer sizes, in packets. A value of zero or less leaves the operating-system
     * default in place.
     */
    private int __m_BufferSent;
    private int __m_BufferReceived;

    // Initializing constructor
    public UdpSocket(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    private com.tangosol.coherence.Component get_Module()
        {
        return this;
        }

    public DatagramSocket getDatagramSocket()
        {
        return __m_DatagramSocket;
        }

    protected void setDatagramSocket(DatagramSocket socket)
        {
        __m_DatagramSocket = socket;
        }

    public int getPacketLength()
        {
        return __m_PacketLength;
        }

    public void setPacketLength(int cb)
        {
        __m_PacketLength = cb;
        }

    public int getBufferSent()
        {
        return __m_BufferSent;
        }

    public void setBufferSent(int cPackets)
        {
        __m_BufferSent = cPackets;
        }

    public int getBufferReceived()
        {
        return __m_BufferReceived;
        }

    public void setBufferReceived(int cPackets)
        {
        __m_BufferReceived = cPackets;
        }

    /**
     * The send buffer the operating system granted, in packets.
     */
    public int getActualBufferSent()
        {
        DatagramSocket socket = getDatagramSocket();
        // Clamping the packet length to at least 1 prevents a division by zero below when
        // PacketLength is unset.
        int cbPacket = Math.max(1, getPacketLength());
        try
            {
            // Before open this returns the requested count; after open it returns what the system
            // granted. For example, a 65536-byte buffer with 1468-byte packets gives 44 packets,
            // and the result is never below 1.
            return socket == null ? getBufferSent() : Math.max(1, socket.getSendBufferSize() / cbPacket);
            }
        catch (IOException e)
            {
            return getBufferSent();
            }
        }

    public void setSoTimeout(int cMillis)
        {
        super.setSoTimeout(cMillis);
        DatagramSocket socket = getDatagramSocket();
        if (socket != null)
            {
            try
                {
                socket.setSoTimeout(cMillis);
                }
            catch (IOException e)
                {
                // The failure is only traced, not thrown. The stored timeout is still applied by
                // the next open.
                _trace("Unable to set the timeout of " + this + ": " + e, 2);
                }
            }
        }

    /**
     * Make and bind the java.net socket.
     */
    protected abstract DatagramSocket instantiateDatagramSocket()
            throws IOException;

    public synchronized void open()
            throws IOException
        {
        // open on an already open socket returns at once, so repeated calls never create a second
        // socket.
        if (isOpen())
            {
            return;
            }
        DatagramSocket socket = instantiateDatagramSocket();
        try
            {
            int cbPacket = getPacketLength();
            if (getBufferSent() > 0 && cbPacket > 0)
                {
                // For example, 64 packets of 1468 bytes asks for 93952 bytes. The system may grant
                // a different size, which getActualBufferSent reports.
                socket.setSendBufferSize(getBufferSent() * cbPacket);
                }
            if (getBufferReceived() > 0 && cbPacket > 0)
                {
                socket.setReceiveBufferSize(getBufferReceived() * cbPacket);
                }
            socket.setSoTimeout(getSoTimeout());
            }
        catch (IOException e)
            {
            // A socket that fails configuration is closed before the exception is rethrown, so it
            // is not left bound and the field is never set.
            socket.close();
            throw e;
            }
        setDatagramSocket(socket);
        // The port is read back from the bound socket, so a subclass that binds to port 0 records
        // the port the system chose.
        super.setPort(socket.getLocalPort());
        setOpen(true);
        }

    public synchronized void close()
        {
        DatagramSocket socket = getDatagramSocket();
        if (socket != null)
            {
            socket.close();
            }
        // The socket field is kept, but a later open still creates a fresh socket, because open
        // checks only the open flag.
        setOpen(false);
        }

    /**
     * Send cb bytes of ab to the address.
     */
    public void send(byte[] ab, int cb, SocketAddress addr)
            throws IOException
        {
        getDatagramSocket().send(new DatagramPacket(ab, 0, cb, addr));
        }

    /**
     * Receive one datagram; false if the timeout passed first.
     */
    public boolean receive(DatagramPacket packet)
            throws IOException
        {
        DatagramSocket socket = getDatagramSocket();
        if (socket == null)
            {
            throw new IOException("not open: " + this);
            }
        try
            {
            // With a timeout of 0 this blocks until a datagram arrives, as DatagramSocket defines.
            socket.receive(packet);
            return true;
            }
        catch (SocketTimeoutException e)
            {
            return false;
            }
        }

    /**
     * The address of this socket as members see it.
     */
    public InetSocketAddress getSocketAddress()
        {
        // Built from the superclass address and port, so it reflects the port that open recorded.
        return new InetSocketAddress(getInetAddress(), getPort());
        }

    public String toString()
        {
        return get_Name() + "{Address=" + (getInetAddress() == null ? "null" : getInetAddress().getHostAddress())
            + ", Port=" + getPort() + ", Open=" + isOpen() + '}';
        }
    }
