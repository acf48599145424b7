package com.tangosol.coherence.component.net.extend;

import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Peer;

/**
 * A Connection of a Peer: its Channels by id (Channel 0, bound to the Peer, carries the
 * Connection's own Messages), its state and statistics. The base sends nothing; a transport
 * subclass writes the bytes of send(WriteBuffer).
 */
public class Connection
        extends    com.tangosol.coherence.component.Util
        implements com.tangosol.net.messaging.Connection
    {
    // ---- Fields declarations ----

    private com.tangosol.util.UUID __m_Id;
    private Peer __m_ConnectionManager;

    /**
     * Property MessageFactoryMap
     *
     * The MessageFactory of each Protocol by name; Channel 0 uses the Peer's.
     */
    private java.util.Map __m_MessageFactoryMap;

    private volatile boolean __m_Open;

    /**
     * Property Accepted
     *
     * True for a Connection accepted from the other end: the ids of the Channels it creates
     * are negative, those of the other end positive, so both ends can create them.
     */
    private boolean __m_Accepted;

    // Channel by id
    private final java.util.Map __m_ChannelMap = new java.util.concurrent.ConcurrentHashMap();

    /**
     * Last Channel id handed out; it starts at 0, so the first generated id is 1 or -1 and 0 stays
     * Channel 0's.
     */
    private final java.util.concurrent.atomic.AtomicInteger __m_ChannelIdLast = new java.util.concurrent.atomic.AtomicInteger();

    private volatile boolean   __m_CloseOnExit;
    private volatile boolean   __m_CloseNotify;
    private volatile Throwable __m_CloseThrowable;

    /**
     * Property PingLastMillis
     *
     * When the oldest unanswered ping was sent; 0 when none is outstanding.
     */
    private volatile long __m_PingLastMillis;

    private volatile long __m_StatsBytesReceived;
    private volatile long __m_StatsReceived;

    // Default constructor
    public Connection()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Connection(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    // ---- Accessors ----

    public com.tangosol.util.UUID getId()
        {
        return __m_Id;
        }

    public void setId(com.tangosol.util.UUID id)
        {
        __m_Id = id;
        }

    public Peer getConnectionManager()
        {
        return __m_ConnectionManager;
        }

    public void setConnectionManager(com.tangosol.net.messaging.ConnectionManager manager)
        {
        __m_ConnectionManager = (Peer) manager;
        }

    public java.util.Map getMessageFactoryMap()
        {
        return __m_MessageFactoryMap;
        }

    /**
     * Set the MessageFactories and make Channel 0 with the Peer's, bound to the Peer.
     */
    public void setMessageFactoryMap(java.util.Map map)
        {
        __m_MessageFactoryMap = map;

        // Needs the ConnectionManager set first; every call makes a new Channel 0 in place of the
        // old one.
        Peer    peer     = getConnectionManager();
        Channel channel0 = new Channel();
        channel0.setId(0);
        channel0.setConnection(this);
        // Channel 0 takes the MessageFactory of the Peer's own Protocol, looked up by name.
        channel0.setMessageFactory((com.tangosol.net.messaging.Protocol.MessageFactory) map.get(peer.getProtocol().getName()));
        channel0.setReceiver(peer);
        __m_ChannelMap.put(Integer.valueOf(0), channel0);
        }

    public boolean isOpen()
        {
        return __m_Open;
        }

    public boolean isAccepted()
        {
        return __m_Accepted;
        }

    public void setAccepted(boolean f)
        {
        __m_Accepted = f;
        }

    public boolean isCloseOnExit()
        {
        return __m_CloseOnExit;
        }

    public void setCloseOnExit(boolean f)
        {
        __m_CloseOnExit = f;
        }

    public boolean isCloseNotify()
        {
        return __m_CloseNotify;
        }

    public void setCloseNotify(boolean f)
        {
        __m_CloseNotify = f;
        }

    public Throwable getCloseThrowable()
        {
        return __m_CloseThrowable;
        }

    public void setCloseThrowable(Throwable e)
        {
        __m_CloseThrowable = e;
        }

    public long getPingLastMillis()
        {
        return __m_PingLastMillis;
        }

    public void setPingLastMillis(long ldt)
        {
        __m_PingLastMillis = ldt;
        }

    public long getStatsBytesReceived()
        {
        return __m_StatsBytesReceived;
        }

    public void setStatsBytesReceived(long cb)
        {
        __m_StatsBytesReceived = cb;
        }

    public long getStatsReceived()
        {
        return __m_StatsReceived;
        }

    public void setStatsReceived(long c)
        {
        __m_StatsReceived = c;
        }

    public com.tangosol.net.messaging.Channel getChannel(int nId)
        {
        return (com.tangosol.net.messaging.Channel) __m_ChannelMap.get(Integer.valueOf(nId));
        }

    // ---- Declared methods ----

    /**
     * Open the Connection and its Channel 0.
     */
    public void openInternal()
        {
        if (!__m_Open)
            {
            // Set before Channel 0 opens, so a second call does nothing.
            __m_Open = true;
            ((Channel) getChannel(0)).openInternal();
            }
        }

    /**
     * Close the Connection on the service thread: its Channels close (Channel 0 last), the
     * transport lets go, and the Peer raises CONNECTION_CLOSED, or CONNECTION_ERROR with the
     * cause. fNotify asks to tell the other end; closing the transport does that here. cWait is
     * not used: nothing is left to wait for once the transport is closed.
     */
    public void closeInternal(boolean fNotify, Throwable cause, long cWait)
        {
        if (!__m_Open)
            {
            return;
            }
        __m_Open = false;

        // Snapshot: each Channel removes itself from the map while it closes.
        Object[] aChannel = __m_ChannelMap.values().toArray();
        for (int i = 0; i < aChannel.length; i++)
            {
            Channel channel = (Channel) aChannel[i];
            if (channel.getId() != 0)
                {
                // No per-Channel notice goes out: the Connection is already marked closed.
                channel.closeInternal(false, cause);
                }
            }
        // Channel 0 closes last, after every other Channel.
        Channel channel0 = (Channel) getChannel(0);
        channel0.closeInternal(false, cause);
        // Channel 0 removed itself while closing; putting it back keeps getChannel(0) working,
        // which openInternal needs.
        __m_ChannelMap.put(Integer.valueOf(0), channel0);

        // The transport lets go only after every Channel is closed, and before the Peer raises its
        // event.
        disconnect();

        Peer peer = getConnectionManager();
        // A null cause marks an orderly close.
        if (cause == null)
            {
            peer.onConnectionClosed(this);
            }
        else
            {
            peer.onConnectionError(this, cause);
            }
        }

    /**
     * Let go of the transport; nothing in the base.
     */
    protected void disconnect()
        {
        }

    public void close()
        {
        close(true, null);
        }

    /**
     * Close the Connection: directly on the service thread, else through the Peer's
     * CloseConnection.
     */
    public void close(boolean fNotify, Throwable cause)
        {
        if (!isOpen())
            {
            return;
            }
        Peer peer = getConnectionManager();
        // Same rule as Channel.close: off the service thread through the Peer, else here.
        if (Thread.currentThread() == peer.getThread() || !peer.isRunning())
            {
            closeInternal(fNotify, cause, 0L);
            }
        else
            {
            peer.closeConnection(this, fNotify, cause);
            }
        }

    /**
     * Send the encoded Message; the base has no transport.
     */
    public void send(com.tangosol.io.WriteBuffer buffer)
        {
        throw new com.tangosol.net.messaging.ConnectionException("no transport to send on", this);
        }

    /**
     * A new Channel id: positive at the connecting end, negative at the accepting one.
     */
    public int generateChannelId()
        {
        int n = __m_ChannelIdLast.incrementAndGet();
        // E.g. the third id is 3 at the connecting end and -3 at the accepting one; the sign keeps
        // the ids of both ends apart.
        return isAccepted() ? -n : n;
        }

    /**
     * Make (not open) the Channel of the id with the Protocol's current MessageFactory.
     */
    public Channel createChannelInternal(int nId, com.tangosol.net.messaging.Protocol protocol,
            com.tangosol.net.messaging.Channel.Receiver receiver, javax.security.auth.Subject subject)
        {
        Channel channel = new Channel();
        channel.setId(nId);
        channel.setConnection(this);
        channel.setMessageFactory(protocol.getMessageFactory(protocol.getCurrentVersion()));
        channel.setReceiver(receiver);
        channel.setSubject(subject);
        // putIfAbsent checks and inserts in one step; a taken id throws and leaves the Channel
        // already there.
        if (__m_ChannelMap.putIfAbsent(Integer.valueOf(nId), channel) != null)
            {
            throw new IllegalArgumentException("duplicate channel id " + nId + " on " + this);
            }
        return channel;
        }

    // the Channel leaves the Connection
    void removeChannel(Channel channel)
        {
        // Removes only while the id still maps to this Channel.
        __m_ChannelMap.remove(Integer.valueOf(channel.getId()), channel);
        }

    public com.tangosol.net.messaging.Channel openChannel(com.tangosol.net.messaging.Protocol protocol, String sName, ClassLoader loader,
            com.tangosol.net.messaging.Channel.Receiver receiver, javax.security.auth.Subject subject)
        {
        return getConnectionManager().openChannel(this, protocol, sName, loader, receiver, subject);
        }

    public java.net.URI createChannel(com.tangosol.net.messaging.Protocol protocol, ClassLoader loader,
            com.tangosol.net.messaging.Channel.Receiver receiver)
        {
        return getConnectionManager().createChannel(this, protocol, loader, receiver);
        }

    public com.tangosol.net.messaging.Channel acceptChannel(java.net.URI uri, ClassLoader loader,
            com.tangosol.net.messaging.Channel.Receiver receiver, javax.security.auth.Subject subject)
        {
        return getConnectionManager().acceptChannel(this, uri, loader, receiver, subject);
        }

    public String toString()
        {
        return get_Name() + "(Id=" + getId() + ", Open=" + isOpen() + ')';
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return Connection.class;
        }
    //-- Java CLASS
    }
