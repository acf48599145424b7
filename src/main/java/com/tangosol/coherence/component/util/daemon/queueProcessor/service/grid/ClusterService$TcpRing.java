package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.memberSet.actualMemberSet.MasterMemberSet;
import com.tangosol.net.SocketOptions;
import com.tangosol.net.SocketProvider;
import com.tangosol.util.Base;

import java.io.IOException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The TCP ring used for fast death detection: every member keeps a TCP
 * connection to its buddy (the next member by id, wrapping around) and accepts
 * the connections of the members that chose it. A connection that drops tells
 * the ClusterService that the member at its other end has departed, so a
 * connection is only closed when its member leaves (a member that gets a new
 * buddy keeps the connection to the old one).
 *
 * All the I/O happens on the ClusterService thread, which waits in select().
 */
public class ClusterService$TcpRing
        extends com.tangosol.coherence.component.Util
    {
    // ---- Fields declarations ----

    /**
     * Property Enabled
     */
    private boolean __m_Enabled;

    /**
     * Property Selector
     */
    private Selector __m_Selector;

    /**
     * Property ServerSocketChannel (null when this member accepts no ring connections)
     */
    private ServerSocketChannel __m_ServerSocketChannel;

    /**
     * Property SocketOptions
     */
    private SocketOptions __m_SocketOptions;

    /**
     * Property SocketProvider
     */
    private SocketProvider __m_SocketProvider;

    /**
     * The other members in the ring, by id.
     */
    private final Map __m_Members = new TreeMap();

    /**
     * The outgoing channels (to the buddy, and to former buddies), each
     * attached to its Member.
     */
    private final List __m_Connected = new ArrayList();

    /**
     * The current buddy, or null.
     */
    private Member __m_Buddy;

    /**
     * The accepted channels, each attached to the id it announced (int[1]).
     */
    private final List __m_Accepted = new ArrayList();

    /**
     * Wake-up flag for the wait without a selector.
     */
    private boolean __m_Wakeup;

    /**
     * Statistics.
     */
    private long __m_StatsConnects;
    private long __m_StatsDepartures;

    // Default constructor
    public ClusterService$TcpRing()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$TcpRing(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    // Main initializer
    public void __init()
        {
        __initPrivate();

        // The ring is on unless turned off. While it is off, joins are ignored and no heartbeats
        // go out.
        setEnabled(true);
        __m_SocketOptions = new SocketOptions();

        set_Constructed(true);
        }

    private ClusterService getService()
        {
        return (ClusterService) get_Parent();
        }

    public boolean isEnabled()
        {
        return __m_Enabled;
        }

    public void setEnabled(boolean fEnabled)
        {
        __m_Enabled = fEnabled;
        }

    public synchronized Selector getSelector()
        {
        return __m_Selector;
        }

    public synchronized void setSelector(Selector selector)
        {
        __m_Selector = selector;
        }

    public ServerSocketChannel getServerSocketChannel()
        {
        return __m_ServerSocketChannel;
        }

    /**
     * Set the bound channel that accepts the ring connections; it is registered
     * on the first select().
     */
    public synchronized void setServerSocketChannel(ServerSocketChannel channel)
            throws IOException
        {
        __m_ServerSocketChannel = channel;
        // A selector opens only once a server channel is set. Until then select() waits on this
        // object's monitor and heartbeatBuddies() does nothing.
        if (channel != null && __m_Selector == null)
            {
            __m_Selector = channel.provider().openSelector();
            }
        }

    public SocketOptions getSocketOptions()
        {
        return __m_SocketOptions;
        }

    public SocketProvider getSocketProvider()
        {
        return __m_SocketProvider;
        }

    public void setSocketProvider(SocketProvider provider)
        {
        __m_SocketProvider = provider;
        }

    // ---- events from the ClusterService ----

    /**
     * A member joined the cluster (called once this member has joined).
     */
    public void onMemberJoined(Member member)
        {
        if (isEnabled() && member != null)
            {
            synchronized (__m_Members)
                {
                __m_Members.put(Integer.valueOf(member.getId()), member);
                }
            // A new member can fall between this member and its buddy, so the buddy is chosen
            // again and connected at once.
            heartbeatBuddies();
            }
        }

    /**
     * A member left the cluster: forget it and drop its connections.
     */
    public void onMemberLeft(Member member)
        {
        if (member == null)
            {
            return;
            }
        synchronized (__m_Members)
            {
            __m_Members.remove(Integer.valueOf(member.getId()));
            }
        // Closing the channels here takes them out of the lists, so the member's drop is not
        // reported a second time.
        closeConnected(member);
        // Iterates over a copy because closeAccepted() removes from __m_Accepted; the live list
        // would throw ConcurrentModificationException.
        for (Iterator iter = new ArrayList(__m_Accepted).iterator(); iter.hasNext(); )
            {
            SocketChannel channel = (SocketChannel) iter.next();
            // An accepted channel that has not sent its id yet has id 0 and matches no member, so
            // it stays open.
            if (getAcceptedId(channel) == member.getId())
                {
                closeAccepted(channel);
                }
            }
        if (isEnabled())
            {
            // The member that left may have been the buddy.
            heartbeatBuddies();
            }
        }

    /**
     * This member left the cluster: drop every connection.
     */
    public void onLeft()
        {
        synchronized (__m_Members)
            {
            __m_Members.clear();
            }
        closeChannels();
        }

    /**
     * Connect to the buddy if needed, and send every connected member a
     * heartbeat byte so that a dead peer shows up as a failed write.
     */
    public void heartbeatBuddies()
        {
        if (!isEnabled() || getSelector() == null)
            {
            return;
            }

        Member buddy = findBuddy();
        __m_Buddy = buddy;
        // Channels to former buddies are kept. A channel is opened only when none exists to the
        // current buddy.
        if (buddy != null && findConnected(buddy) == null)
            {
            SocketChannel channel = null;
            try
                {
                channel = getSelector().provider().openSocketChannel();
                channel.configureBlocking(false);
                applyOptions(channel);
                // Listed before connect(), because closeConnected() only closes channels it finds
                // in __m_Connected. The catch below relies on this.
                __m_Connected.add(channel);
                // A non-blocking connect() returns true only when it completes at once. Otherwise
                // it finishes on OP_CONNECT, with the buddy attached to the key.
                if (channel.connect(buddy.getSocketAddress()))
                    {
                    onConnected(channel, buddy);
                    }
                else
                    {
                    channel.register(getSelector(), SelectionKey.OP_CONNECT, buddy);
                    }
                }
            catch (IOException e)
                {
                // the buddy does not listen (yet); retry on the next heartbeat
                closeConnected(channel);
                }
            }

        for (Iterator iter = new ArrayList(__m_Connected).iterator(); iter.hasNext(); )
            {
            SocketChannel channel = (SocketChannel) iter.next();
            // Channels still connecting get no heartbeat until finishConnect() succeeds.
            if (channel.isConnected())
                {
                try
                    {
                    channel.write(ByteBuffer.wrap(new byte[] {0}));
                    }
                catch (IOException e)
                    {
                    // getConnectedMember() may return null. The channel is then closed without
                    // reporting a departure.
                    onDeparture(channel, getConnectedMember(channel), e);
                    }
                }
            }
        }

    // ---- the wait ----

    /**
     * Wait up to the specified time (0 = forever) for a wakeup() or for ring
     * I/O, and process the I/O that is ready.
     */
    public void select(long cMillis)
            throws InterruptedException
        {
        Selector selector = getSelector();
        // Without an open selector, wake-ups go through the monitor. The flag keeps a wakeup()
        // that arrives before wait() from being lost.
        if (selector == null || !selector.isOpen())
            {
            synchronized (this)
                {
                if (!__m_Wakeup)
                    {
                    wait(cMillis);
                    }
                __m_Wakeup = false;
                }
            return;
            }

        try
            {
            ServerSocketChannel channelServer = getServerSocketChannel();
            // keyFor() is null only until the first registration, so the server channel is
            // registered once. Doing it on the selecting thread keeps register() from blocking
            // behind a select() in progress.
            if (isEnabled() && channelServer != null && channelServer.isOpen()
                    && channelServer.keyFor(selector) == null)
                {
                // A channel must be non-blocking before register(), or
                // IllegalBlockingModeException is thrown.
                channelServer.configureBlocking(false);
                channelServer.register(selector, SelectionKey.OP_ACCEPT);
                }

            // select(0) blocks until I/O, wakeup() or an interrupt. The clamp stops a negative
            // time from throwing IllegalArgumentException.
            selector.select(Math.max(0L, cMillis));

            for (Iterator iter = selector.selectedKeys().iterator(); iter.hasNext(); )
                {
                SelectionKey key = (SelectionKey) iter.next();
                // The selector never clears its selected-key set, so a key left in it would be
                // reported again.
                iter.remove();
                // A handler earlier in this loop may have closed a channel and cancelled its key.
                if (key.isValid())
                    {
                    onReady(key);
                    }
                }
            }
        catch (java.nio.channels.ClosedSelectorException e)
            {
            // closed concurrently (halt)
            }
        catch (IOException e)
            {
            _trace("TcpRing: " + e, 2);
            }
        // interrupted() clears the flag. An interrupt that cut select() short surfaces here as
        // InterruptedException.
        if (Thread.interrupted())
            {
            throw new InterruptedException();
            }
        }

    /**
     * Interrupt the current (or next) select().
     */
    public void wakeup()
        {
        Selector selector = getSelector();
        if (selector == null)
            {
            synchronized (this)
                {
                __m_Wakeup = true;
                notifyAll();
                }
            }
        else
            {
            selector.wakeup();
            }
        }

    private void onReady(SelectionKey key)
        {
        if (key.isAcceptable())
            {
            try
                {
                SocketChannel channel = ((ServerSocketChannel) key.channel()).accept();
                if (channel != null)
                    {
                    channel.configureBlocking(false);
                    applyOptions(channel);
                    // The id of the accepting peer is unknown until its first four bytes arrive.
                    // The mutable array lets onReadable() fill it in place.
                    channel.register(getSelector(), SelectionKey.OP_READ, new int[] {0});
                    __m_Accepted.add(channel);
                    }
                }
            catch (IOException e)
                {
                _trace("TcpRing failed to accept a connection: " + e, 3);
                }
            return;
            }

        SocketChannel channel = (SocketChannel) key.channel();
        if (key.isConnectable())
            {
            try
                {
                if (channel.finishConnect())
                    {
                    onConnected(channel, (Member) key.attachment());
                    }
                }
            catch (IOException e)
                {
                // not listening (yet); retry on the next heartbeat
                closeConnected(channel);
                }
            }
        else if (key.isReadable())
            {
            onReadable(channel, key);
            }
        }

    // the connection to the buddy is up: tell the buddy who we are
    private void onConnected(SocketChannel channel, Member buddy)
            throws IOException
        {
        Member memberThis = getService().getThisMember();
        ByteBuffer buf = ByteBuffer.allocate(4);
        // Sends the id as four big-endian bytes; member 5 is sent as 00 00 00 05. Sends 0 if this
        // member is not known yet, which leaves the peer's channel unnamed.
        buf.putInt(memberThis == null ? 0 : memberThis.getId()).flip();
        // A non-blocking write may be partial, so it repeats until all four bytes are out.
        while (buf.hasRemaining())
            {
            channel.write(buf);
            }
        // Swaps the OP_CONNECT interest for OP_READ and keeps the buddy attached, so a read of -1
        // names the departed buddy.
        channel.register(getSelector(), SelectionKey.OP_READ, buddy);
        __m_StatsConnects++;
        }

    private void onReadable(SocketChannel channel, SelectionKey key)
        {
        Object     oAttach = key.attachment();
        // The attachment type marks the kind of channel: a Member for outgoing channels, an int[]
        // for accepted ones.
        int[]      anId    = oAttach instanceof int[] ? (int[]) oAttach : null;
        ByteBuffer buf     = ByteBuffer.allocate(64);
        int        cb;
        try
            {
            cb = channel.read(buf);
            }
        catch (IOException e)
            {
            cb = -1;
            }

        // End of stream and a failed read both count as the peer's departure.
        if (cb < 0)
            {
            if (anId == null)
                {
                onDeparture(channel, (Member) oAttach, null);
                }
            else
                {
                Member member;
                synchronized (__m_Members)
                    {
                    // An id of 0, meaning not yet named, finds no member, so the channel is only
                    // closed.
                    member = (Member) __m_Members.get(Integer.valueOf(anId[0]));
                    }
                onDeparture(channel, member, null);
                }
            }
        else if (anId != null && anId[0] == 0 && cb >= 4)
            {
            // the first four bytes of an accepted connection name the member
            buf.flip();
            anId[0] = buf.getInt();
            }
        }

    // a ring connection dropped: the member at the other end is gone
    private void onDeparture(SocketChannel channel, Member member, IOException e)
        {
        // A channel is in only one of the two lists, and only the list that holds it closes it.
        closeConnected(channel);
        closeAccepted(channel);
        if (member != null && isEnabled())
            {
            MasterMemberSet setMember = getService().getClusterMemberSet();
            // Members already removed, and this member itself, are not reported. This keeps a late
            // drop from reaching onNotifyTcpDeparture().
            if (setMember.contains(member) && member != setMember.getThisMember())
                {
                __m_StatsDepartures++;
                _trace("TcpRing disconnected from " + member
                    + (e == null ? "" : " due to " + e) + "; removing the member", 3);
                getService().onNotifyTcpDeparture(member);
                }
            }
        }

    // the next member by id after this one, wrapping around
    private Member findBuddy()
        {
        Member memberThis = getService().getThisMember();
        if (memberThis == null)
            {
            return null;
            }
        // The TreeMap yields ids in ascending order. With members 2, 5 and 9: 5 picks 9, and 9
        // wraps to 2. A member alone gets null.
        int nThis = memberThis.getId();
        Member memberFirst = null;
        synchronized (__m_Members)
            {
            for (Iterator iter = __m_Members.values().iterator(); iter.hasNext(); )
                {
                Member member = (Member) iter.next();
                if (member.getId() == nThis)
                    {
                    // This member can be in the map, because onMemberJoined() accepts any member.
                    continue;
                    }
                if (memberFirst == null)
                    {
                    memberFirst = member;
                    }
                if (member.getId() > nThis)
                    {
                    return member;
                    }
                }
            }
        return memberFirst;
        }

    private int getAcceptedId(SocketChannel channel)
        {
        SelectionKey key = getSelector() == null ? null : channel.keyFor(getSelector());
        // The cast assumes an accepted channel, whose key carries an int[]. Call it only on those.
        int[] anId = key == null ? null : (int[]) key.attachment();
        return anId == null ? 0 : anId[0];
        }

    // apply the configured socket options to a ring connection
    private void applyOptions(SocketChannel channel)
        {
        SocketOptions options = getSocketOptions();
        try
            {
            Object oNoDelay = options.getOption(java.net.SocketOptions.TCP_NODELAY);
            // TCP_NODELAY is on unless explicitly set to false. Keep-alive keeps the platform
            // default unless it is set.
            channel.socket().setTcpNoDelay(oNoDelay == null || Boolean.TRUE.equals(oNoDelay));
            Object oKeepAlive = options.getOption(java.net.SocketOptions.SO_KEEPALIVE);
            if (oKeepAlive != null)
                {
                channel.socket().setKeepAlive(Boolean.TRUE.equals(oKeepAlive));
                }
            }
        catch (SocketException e)
            {
            _trace("TcpRing failed to apply socket options: " + e, 3);
            }
        }

    // the outgoing channel to the member, or null
    private SocketChannel findConnected(Member member)
        {
        for (Iterator iter = __m_Connected.iterator(); iter.hasNext(); )
            {
            SocketChannel channel = (SocketChannel) iter.next();
            if (member.equals(getConnectedMember(channel)))
                {
                return channel;
                }
            }
        return null;
        }

    private Member getConnectedMember(SocketChannel channel)
        {
        SelectionKey key = getSelector() == null ? null : channel.keyFor(getSelector());
        return key == null || !(key.attachment() instanceof Member) ? null : (Member) key.attachment();
        }

    private void closeConnected(Member member)
        {
        SocketChannel channel;
        // Loops until no outgoing channel to the member is left, in case more than one exists.
        while ((channel = findConnected(member)) != null)
            {
            closeConnected(channel);
            }
        }

    private void closeConnected(SocketChannel channel)
        {
        // Only listed channels are closed, so each channel is closed once.
        if (channel != null && __m_Connected.remove(channel))
            {
            close(channel);
            }
        }

    private void closeAccepted(SocketChannel channel)
        {
        if (__m_Accepted.remove(channel))
            {
            close(channel);
            }
        }

    private static void close(java.nio.channels.Channel channel)
        {
        if (channel != null)
            {
            try
                {
                channel.close();
                }
            catch (IOException e)
                {
                }
            }
        }

    private synchronized void closeChannels()
        {
        for (Iterator iter = new ArrayList(__m_Connected).iterator(); iter.hasNext(); )
            {
            closeConnected((SocketChannel) iter.next());
            }
        for (Iterator iter = new ArrayList(__m_Accepted).iterator(); iter.hasNext(); )
            {
            closeAccepted((SocketChannel) iter.next());
            }
        }

    /**
     * Release every connection, the server channel and the selector.
     */
    public synchronized void close()
        {
        closeChannels();
        // Order: connections, then the server channel, then the selector. A select() running on
        // the closed selector ends in the caught ClosedSelectorException.
        close(__m_ServerSocketChannel);
        Selector selector = __m_Selector;
        if (selector != null)
            {
            try
                {
                selector.close();
                }
            catch (IOException e)
                {
                }
            }
        }

    public String formatStats()
        {
        // Counts both accepted and outgoing channels, including those to former buddies.
        return "Connections=" + (__m_Accepted.size() + __m_Connected.size())
            + ", Connects=" + __m_StatsConnects + ", Departures=" + __m_StatsDepartures;
        }

    public void resetStats()
        {
        __m_StatsConnects   = 0L;
        __m_StatsDepartures = 0L;
        }

    public String toString()
        {
        return "TcpRing{" + (isEnabled() ? "Buddy=" + (__m_Buddy == null ? "none" : String.valueOf(__m_Buddy.getId()))
            + ", " + formatStats() : "disabled") + "}";
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$TcpRing.class;
        }
    }
