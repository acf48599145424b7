package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * A Connection over a TCP socket. Each encoded Message is one frame: its length (4 bytes)
 * and its bytes. A reader thread hands each frame to the Peer's receive; the end of the stream
 * closes the Connection (CONNECTION_CLOSED), a read failure closes it with the cause
 * (CONNECTION_ERROR).
 */
public class TcpPeer$SocketConnection
        extends com.tangosol.coherence.component.net.extend.Connection
    {
    // ---- Fields declarations ----

    private java.net.Socket          __m_Socket;
    private java.io.DataOutputStream __m_Output;

    // the two ends of the socket, for toString
    private String __m_Ends;

    // Default constructor
    public TcpPeer$SocketConnection()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public TcpPeer$SocketConnection(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public void setSocket(java.net.Socket socket)
        {
        __m_Socket = socket;
        // Computed once here, so toString still shows both ends after the socket has closed.
        __m_Ends   = "{" + socket.getLocalSocketAddress() + " -> " + socket.getRemoteSocketAddress() + '}';
        try
            {
            // Buffered, so the length and bytes of a frame leave in one flush.
            __m_Output = new java.io.DataOutputStream(new java.io.BufferedOutputStream(socket.getOutputStream()));
            }
        catch (java.io.IOException e)
            {
            throw new com.tangosol.net.messaging.ConnectionException("socket is not usable", e, this);
            }
        }

    /**
     * Write the encoded Message as one frame.
     */
    public void send(com.tangosol.io.WriteBuffer buffer)
        {
        java.io.DataOutputStream out = __m_Output;
        try
            {
            // Locked on the stream so frames from concurrent senders never interleave; each length
            // stays next to its own bytes.
            synchronized (out)
                {
                writeFrame(out, buffer);
                }
            }
        catch (java.io.IOException e)
            {
            throw new com.tangosol.net.messaging.ConnectionException("send failed", e, this);
            }
        }

    /**
     * Start the thread that reads the frames.
     */
    public void startReading()
        {
        Thread thread = new Thread(new Runnable()
            {
            public void run()
                {
                read();
                }
            }, getConnectionManager().getServiceName() + ":Reader:" + __m_Socket.getRemoteSocketAddress());
        // A daemon thread, so a reader blocked on the socket does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
        }

    // the reader thread: frames to the Peer until the stream ends or fails
    private void read()
        {
        Peer      peer  = getConnectionManager();
        Throwable cause = null;
        try
            {
            java.io.DataInputStream in = new java.io.DataInputStream(
                new java.io.BufferedInputStream(__m_Socket.getInputStream()));
            // Frames are handed on one at a time, in arrival order, on this thread.
            for (com.tangosol.io.ReadBuffer buffer = readFrame(in); buffer != null; buffer = readFrame(in))
                {
                peer.receive(buffer, this);
                }
            }
        catch (java.io.IOException e)
            {
            cause = new com.tangosol.net.messaging.ConnectionException("read failed", e, this);
            }

        // The Connection is closed only if it is still open. When the close began elsewhere, the
        // read failure it causes is not reported again.
        if (isOpen())
            {
            try
                {
                peer.closeConnection(this, false, cause, false);
                }
            catch (RuntimeException e)
                {
                // the Peer has stopped and closes its Connections itself
                }
            }
        }

    protected void disconnect()
        {
        try
            {
            // Closing the socket also ends a read blocked on the reader thread.
            __m_Socket.close();
            }
        catch (java.io.IOException e)
            {
            }
        }

    /**
     * Write the buffer as a frame: its length, then its bytes.
     */
    public static void writeFrame(java.io.DataOutputStream out, com.tangosol.io.WriteBuffer buffer)
            throws java.io.IOException
        {
        // The whole message is copied to an array, and its length becomes the prefix. For example,
        // 300 bytes go out as 00 00 01 2C followed by the 300 bytes.
        byte[] ab = buffer.toByteArray();
        out.writeInt(ab.length);
        out.write(ab);
        out.flush();
        }

    /**
     * Read a frame; null at the end of the stream before a frame starts.
     *
     * @throws java.io.EOFException  when the stream ends inside a frame
     */
    public static com.tangosol.io.ReadBuffer readFrame(java.io.DataInputStream in)
            throws java.io.IOException
        {
        // read() returns -1 only at the end of the stream, so a stream that ends between frames
        // ends cleanly with null.
        int b = in.read();
        if (b < 0)
            {
            return null;
            }
        // Big-endian, as writeInt writes it. The first byte came from read(); the other three must
        // follow, or readUnsignedByte throws EOFException.
        int cb = (b << 24) | (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
        // A first byte of 0x80 or more gives a negative length, which is refused before anything
        // is allocated.
        if (cb < 0)
            {
            throw new java.io.IOException("illegal frame length " + cb);
            }
        byte[] ab = new byte[cb];
        in.readFully(ab);
        return new com.tangosol.io.ByteArrayReadBuffer(ab);
        }

    public String toString()
        {
        return super.toString() + __m_Ends;
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return TcpPeer$SocketConnection.class;
        }
    //-- Java CLASS
    }
