package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.component.net.extend.Channel;
import com.tangosol.coherence.component.net.extend.Connection;
import com.tangosol.util.Base;

import java.util.Iterator;

/**
 * A Peer whose Connections are TCP sockets on this machine: the children a Peer needs, one
 * Connection per socket, pings over Channel 0 of each open Connection, and its Connections
 * closed when it stops. AcceptingPeer and ConnectingPeer make the sockets.
 */
public abstract class TcpPeer
        extends Peer
    {
    // ---- Fields declarations ----

    // the Connections made and not yet closed
    private final java.util.Set __m_Connections = java.util.concurrent.ConcurrentHashMap.newKeySet();

    // Initializing constructor
    public TcpPeer(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // Passing false keeps the parent from initializing; this class's __init runs here, and
        // only when fInit is true.
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    // Main initializer
    public void __init()
        {
        // private initialization
        __initPrivate();

        setServiceName(get_Name());

        // containment initialization: children
        _addChild(new Peer$Protocol("Protocol", this, true), "Protocol");
        _addChild(new com.tangosol.coherence.component.util.daemon.QueueProcessor$Queue("Queue", this, true), "Queue");
        _addChild(new com.tangosol.coherence.component.util.daemon.queueProcessor.Service$EventDispatcher("EventDispatcher", this, true), "EventDispatcher");
        _addChild(new com.tangosol.coherence.component.util.DaemonPool("DaemonPool", this, true), "DaemonPool");

        // signal the end of the initialization
        set_Constructed(true);
        }

    /**
     * The "address" and "port" of the element (an address of this machine).
     */
    protected static java.net.InetSocketAddress parseAddress(com.tangosol.run.xml.XmlElement xml)
        {
        // An absent "address" element falls back to the loopback address.
        String sAddress = xml.getSafeElement("address").getString("127.0.0.1");
        int    nPort    = xml.getSafeElement("port").getInt(-1);
        // An absent "port" yields -1 and is rejected with the out-of-range values; 0 through 65535
        // pass, e.g. 70000 throws.
        if (nPort < 0 || nPort > 0xFFFF)
            {
            throw new IllegalArgumentException("missing or illegal port in " + xml);
            }
        return new java.net.InetSocketAddress(sAddress, nPort);
        }

    /**
     * Make a Connection over the connected socket, open it through the service thread and
     * start reading it.
     */
    protected Connection connect(java.net.Socket socket, com.tangosol.util.UUID id, boolean fAccepted)
        {
        TcpPeer$SocketConnection connection = new TcpPeer$SocketConnection();
        connection.setConnectionManager(this);
        connection.setId(id);
        connection.setAccepted(fAccepted);
        connection.setMessageFactoryMap(getMessageFactoryMap());
        connection.setSocket(socket);

        // Registered before opening, so the set also covers a Connection while it opens; on
        // failure it is removed and disconnected before the exception goes on, so no half-opened
        // Connection stays in the set.
        __m_Connections.add(connection);
        try
            {
            openConnection(connection);
            }
        catch (RuntimeException e)
            {
            __m_Connections.remove(connection);
            connection.disconnect();
            throw e;
            }
        // Reading starts only after the open succeeded, so nothing is read from a Connection that
        // failed to open.
        connection.startReading();
        return connection;
        }

    /**
     * Send a PingRequest over each open Connection; the Connection remembers when its oldest
     * unanswered ping left.
     */
    protected void ping()
        {
        // One timestamp serves every Connection in this pass.
        long ldtNow = Base.getSafeTimeMillis();
        // The set is a concurrent key set, so its iterator does not throw
        // ConcurrentModificationException when a Connection is removed during the loop.
        for (Iterator iter = __m_Connections.iterator(); iter.hasNext(); )
            {
            Connection connection = (Connection) iter.next();
            if (connection.isOpen())
                {
                Channel channel0 = (Channel) connection.getChannel(0);
                try
                    {
                    channel0.send(channel0.createMessage(Peer$MessageFactory$PingRequest.TYPE_ID));
                    // Zero means no ping is outstanding; an earlier send time is kept, so the
                    // recorded time is that of the oldest unanswered ping.
                    if (connection.getPingLastMillis() == 0L)
                        {
                        connection.setPingLastMillis(ldtNow);
                        }
                    }
                catch (RuntimeException e)
                    {
                    // the failed send closes the Connection
                    }
                }
            }
        }

    /**
     * Applies checkPingTimeout to every Connection still in the set.
     */
    protected void checkPingTimeouts()
        {
        for (Iterator iter = __m_Connections.iterator(); iter.hasNext(); )
            {
            checkPingTimeout((Connection) iter.next());
            }
        }

    public void onConnectionClosed(Connection connection)
        {
        // Keeps the set limited to Connections not yet closed.
        __m_Connections.remove(connection);
        super.onConnectionClosed(connection);
        }

    public void onConnectionError(Connection connection, Throwable cause)
        {
        __m_Connections.remove(connection);
        super.onConnectionError(connection, cause);
        }

    /**
     * Close the Connections (the other ends see their sockets close).
     */
    protected void onServiceStopping()
        {
        super.onServiceStopping();

        // Iterates over a copy, so the loop walks a fixed list even if closing removes entries
        // from the set.
        Object[] aConnection = __m_Connections.toArray();
        for (int i = 0; i < aConnection.length; i++)
            {
            ((Connection) aConnection[i]).closeInternal(false, null, 0L);
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return TcpPeer.class;
        }
    //-- Java CLASS
    }
