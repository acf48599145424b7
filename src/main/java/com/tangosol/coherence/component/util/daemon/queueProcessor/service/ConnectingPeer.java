package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * A Peer that opens TCP connections to the address and port of its "remote-address"
 * configuration element (an AcceptingPeer).
 */
public class ConnectingPeer
        extends TcpPeer
    {
    // ---- Fields declarations ----

    private java.net.InetSocketAddress __m_RemoteAddress;

    // Default constructor
    public ConnectingPeer()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public ConnectingPeer(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public java.net.InetSocketAddress getRemoteAddress()
        {
        return __m_RemoteAddress;
        }

    public void setRemoteAddress(java.net.InetSocketAddress addr)
        {
        __m_RemoteAddress = addr;
        }

    /**
     * Read "remote-address" (address, port) besides what a Peer reads.
     */
    public synchronized void configure(com.tangosol.run.xml.XmlElement xml)
        {
        super.configure(xml);

        if (xml != null)
            {
            setRemoteAddress(parseAddress(xml.getSafeElement("remote-address")));
            }
        }

    /**
     * Connect to the remote address and open the Connection (OpenConnection); the connect
     * waits up to the request timeout.
     *
     * @throws com.tangosol.net.messaging.ConnectionException  when nothing accepts there
     */
    public com.tangosol.net.messaging.Connection openConnection()
        {
        java.net.InetSocketAddress addr   = getRemoteAddress();
        java.net.Socket            socket = new java.net.Socket();
        try
            {
            // Socket.connect takes an int timeout, so a longer one is capped at Integer.MAX_VALUE.
            // A timeout of 0 waits without limit.
            socket.connect(addr, (int) Math.min(getRequestTimeout(), Integer.MAX_VALUE));
            socket.setTcpNoDelay(true);
            }
        catch (java.io.IOException e)
            {
            try
                {
                // Closed on failure, so the unconnected socket is not left open.
                socket.close();
                }
            catch (java.io.IOException e2)
                {
                }
            throw new com.tangosol.net.messaging.ConnectionException("could not connect to " + addr, e, null);
            }
        // Opened with this peer's process id, whereas the accepting side makes a new UUID for each
        // socket.
        return connect(socket, getProcessId(), false);
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return ConnectingPeer.class;
        }
    //-- Java CLASS
    }
