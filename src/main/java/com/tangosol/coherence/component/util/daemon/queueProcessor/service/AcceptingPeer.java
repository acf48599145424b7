package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * A Peer that accepts TCP connections on the address and port of its "local-address"
 * configuration element; each accepted socket becomes an open Connection.
 */
public class AcceptingPeer
        extends TcpPeer
    {
    // ---- Fields declarations ----

    private java.net.InetSocketAddress __m_LocalAddress;
    /**
     * Volatile because it is written on the service thread and read by the acceptor thread.
     */
    private volatile java.net.ServerSocket __m_ServerSocket;

    // Default constructor
    public AcceptingPeer()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public AcceptingPeer(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public java.net.InetSocketAddress getLocalAddress()
        {
        return __m_LocalAddress;
        }

    public void setLocalAddress(java.net.InetSocketAddress addr)
        {
        __m_LocalAddress = addr;
        }

    /**
     * Read "local-address" (address, port) besides what a Peer reads.
     */
    public synchronized void configure(com.tangosol.run.xml.XmlElement xml)
        {
        super.configure(xml);

        if (xml != null)
            {
            setLocalAddress(parseAddress(xml.getSafeElement("local-address")));
            }
        }

    /**
     * Listen on the local address; the service fails to start if it cannot.
     */
    protected void onServiceStarting()
        {
        super.onServiceStarting();

        java.net.InetSocketAddress addr = getLocalAddress();
        // Without a local address, the service fails to start.
        if (addr == null)
            {
            throw new IllegalStateException("no local-address configured for " + getServiceName());
            }
        java.net.ServerSocket socket = null;
        try
            {
            socket = new java.net.ServerSocket();
            // Set before bind, where it takes effect. It lets the port be bound again while
            // connections of an earlier listener linger.
            socket.setReuseAddress(true);
            socket.bind(addr);
            }
        catch (java.io.IOException e)
            {
            try
                {
                socket.close();
                }
            catch (java.io.IOException e2)
                {
                }
            throw new com.tangosol.net.messaging.ConnectionException("cannot listen on " + addr, e, null);
            }
        __m_ServerSocket = socket;
        }

    /**
     * Start the thread that accepts the connections.
     */
    public void onServiceStarted()
        {
        super.onServiceStarted();

        Thread thread = new Thread(new Runnable()
            {
            public void run()
                {
                accept();
                }
            }, getServiceName() + ":Acceptor");
        // A daemon thread, so it does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
        }

    // the accepting thread: each socket becomes an open Connection, until the socket closes
    private void accept()
        {
        java.net.ServerSocket server = __m_ServerSocket;
        // Closing the server socket is what ends this loop. The accept that fails because of the
        // close is not traced.
        while (!server.isClosed())
            {
            java.net.Socket socket;
            try
                {
                socket = server.accept();
                socket.setTcpNoDelay(true);
                }
            catch (java.io.IOException e)
                {
                if (!server.isClosed())
                    {
                    _trace(e, "Accepting a connection failed on " + server);
                    }
                continue;
                }
            try
                {
                // Each accepted socket gets a new UUID. A failure drops only that connection, and
                // the loop goes on.
                connect(socket, new com.tangosol.util.UUID(), true);
                }
            catch (RuntimeException e)
                {
                _trace(e, "Opening the connection from " + socket.getRemoteSocketAddress() + " failed:");
                }
            }
        }

    /**
     * Stop listening, then close the Connections.
     */
    protected void onServiceStopping()
        {
        java.net.ServerSocket server = __m_ServerSocket;
        if (server != null)
            {
            try
                {
                // Closed first, so nothing new is accepted while the super call closes the open
                // Connections. It also ends the acceptor loop.
                server.close();
                }
            catch (java.io.IOException e)
                {
                }
            }

        super.onServiceStopping();
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return AcceptingPeer.class;
        }
    //-- Java CLASS
    }
