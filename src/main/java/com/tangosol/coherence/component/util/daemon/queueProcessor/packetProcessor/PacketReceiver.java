package com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.coherence.component.net.Packet;
import com.tangosol.coherence.component.net.PacketBufferPool;
import com.tangosol.coherence.component.net.packet.MessagePacket;
import com.tangosol.coherence.component.net.packet.notifyPacket.Ack;
import com.tangosol.coherence.component.net.socket.udpSocket.UnicastUdpSocket;
import com.tangosol.coherence.component.util.Queue;
import com.tangosol.coherence.component.util.daemon.queueProcessor.PacketProcessor;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.ClusterService;
import com.tangosol.util.Base;
import com.tangosol.util.ListMap;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The receiving side of the cluster protocol. It takes the packets the
 * listeners queue: Acks go to the publisher's ConfirmationQueue; every
 * directed packet is acknowledged (through the publisher's AckQueue) and
 * dropped if seen before; the parts of a Message are put together by sender
 * and message id, and the whole Message goes to its service's queue; a directed
 * one once every packet sent to this member before it has come, so that a
 * member's Messages reach this one in the order they were sent. Broadcasts that
 * this member sent itself are dropped.
 */
public class PacketReceiver
        extends PacketProcessor
    {
    // ---- Fields declarations ----

    private Queue __m_AckSendQueue;
    private Queue __m_ConfirmationQueue;
    private PacketPublisher __m_Publisher;
    private Grid[] __m_Service = new Grid[0];
    private int __m_MaximumPacketLength;
    private int __m_PreferredPacketLength;
    private boolean __m_NackEnabled;

    /**
     * The Messages being put together, by sender address and message id.
     */
    private final Map __m_PartialMessageMap = new HashMap();

    /**
     * By sender id: the highest to-packet id up to which all were received.
     */
    private final Map __m_ContiguousMap = new HashMap();

    /**
     * By sender id: the to-packet ids received above the contiguous one.
     */
    private final Map __m_ReceivedMap = new HashMap();

    /**
     * By sender id: the whole directed Messages that wait for one sent before
     * them, by the highest to-packet id of their parts.
     */
    private final Map __m_HeldMap = new HashMap();

    private volatile long __m_StatsRepeated;

    private static ListMap __mapChildren;

    static
        {
        __initStatic();
        }

    private static void __initStatic()
        {
        __mapChildren = new ListMap();
        __mapChildren.put("InQueue", PacketReceiver$InQueue.get_CLASS());
        __mapChildren.put("ThisMemberSet", PacketReceiver$ThisMemberSet.get_CLASS());
        }

    // Default constructor
    public PacketReceiver()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public PacketReceiver(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static Component get_Instance()
        {
        return new PacketReceiver();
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

        _addChild(new PacketReceiver$InQueue("InQueue", this, true), "InQueue");
        _addChild(new PacketReceiver$ThisMemberSet("ThisMemberSet", this, true), "ThisMemberSet");

        set_Constructed(true);
        }

    /**
     * The queue of received packets: the child "InQueue".
     */
    protected Queue instantiateQueue()
        {
        Queue queue = (Queue) _findChild("InQueue");
        if (queue == null)
            {
            queue = new PacketReceiver$InQueue("InQueue", this, true);
            _addChild(queue, "InQueue");
            }
        return queue;
        }

    // ---- properties ----

    public Queue getAckSendQueue()
        {
        return __m_AckSendQueue;
        }

    public void setAckSendQueue(Queue queue)
        {
        __m_AckSendQueue = queue;
        }

    public Queue getConfirmationQueue()
        {
        return __m_ConfirmationQueue;
        }

    public void setConfirmationQueue(Queue queue)
        {
        __m_ConfirmationQueue = queue;
        }

    public PacketPublisher getPublisher()
        {
        return __m_Publisher;
        }

    public void setPublisher(PacketPublisher publisher)
        {
        __m_Publisher = publisher;
        }

    public int getMaximumPacketLength()
        {
        return __m_MaximumPacketLength;
        }

    public void setMaximumPacketLength(int cb)
        {
        __m_MaximumPacketLength = cb;
        }

    public void setPreferredPacketLength(int cb)
        {
        __m_PreferredPacketLength = cb;
        }

    public void setNackEnabled(boolean fEnabled)
        {
        __m_NackEnabled = fEnabled;
        }

    /**
     * The service of this id, null if none; the ids this receiver was not given are
     * looked up in the cluster service (id 0), which registers every service.
     */
    public synchronized Grid getService(int nId)
        {
        Grid[] aService = __m_Service;
        Grid   service  = nId >= 0 && nId < aService.length ? aService[nId] : null;
        // Ids outside the array, or left null, are asked of the cluster service in slot 0. Id 0
        // and negative ids are not.
        if (service == null && nId > 0 && aService.length > 0
                && aService[0] instanceof ClusterService)
            {
            service = ((ClusterService) aService[0]).getService(nId);
            }
        return service;
        }

    /**
     * Deliver the Messages of service id nId to this service (null: drop them).
     */
    public synchronized void setService(int nId, Grid service)
        {
        Grid[] aService = __m_Service;
        if (nId >= aService.length)
            {
            // The array grows to exactly nId + 1. With length 3 and nId 5, the new length is 6 and
            // slots 3 and 4 are null. A negative nId throws ArrayIndexOutOfBoundsException.
            Grid[] aNew = new Grid[nId + 1];
            System.arraycopy(aService, 0, aNew, 0, aService.length);
            __m_Service = aService = aNew;
            }
        aService[nId] = service;
        }

    public long getStatsRepeated()
        {
        return __m_StatsRepeated;
        }

    // ---- the daemon ----

    protected void onNotify()
        {
        long  ldtStart = Base.getSafeTimeMillis();
        Queue queue    = getQueue();
        // Drains without blocking; the loop ends at the first empty poll.
        for (Packet packet = (Packet) queue.removeNoWait(); packet != null;
                packet = (Packet) queue.removeNoWait())
            {
            onPacket(packet);
            // Counts each packet taken from the queue.
            setStatsSent(getStatsSent() + 1L);
            }
        setStatsCpu(getStatsCpu() + (Base.getSafeTimeMillis() - ldtStart));
        }

    /**
     * Process one received packet.
     */
    public void onPacket(Packet packet)
        {
        if (packet instanceof Ack)
            {
            // An Ack from an unknown member id is dropped without touching the ConfirmationQueue.
            Member member = getMember(packet.getFromId());
            if (member != null)
                {
                member.setLastIncomingMillis(Base.getSafeTimeMillis());
                getConfirmationQueue().add(packet);
                }
            return;
            }

        MessagePacket msgPacket = (MessagePacket) packet;
        Member        member    = findFromMember(msgPacket);
        if (msgPacket.getPacketType() == Packet.TYPE_BROADCAST)
            {
            if (isOwnAddress(msgPacket.getFromAddress()))
                {
                // our own broadcast came back
                release(msgPacket);
                return;
                }
            }
        else
            {
            Member memberThis = getMemberSet() == null ? null : getMemberSet().getThisMember();
            // A directed packet is taken only from a member whose id and address both match, and
            // only when addressed to this member's id. The rest are released with no Ack.
            if (member == null || memberThis == null || msgPacket.getToId() != memberThis.getId())
                {
                // not (yet) between members: the sender resends
                release(msgPacket);
                return;
                }
            member.setLastIncomingMillis(Base.getSafeTimeMillis());
            member.setStatsReceived(member.getStatsReceived() + 1L);
            // The Ack is scheduled before the duplicate check, so a repeated packet is
            // acknowledged again as well as dropped.
            scheduleAck(member, memberThis, msgPacket.getToPacketId());
            if (isDuplicate(member.getId(), msgPacket.getToPacketId()))
                {
                __m_StatsRepeated++;
                member.setStatsRepeated(member.getStatsRepeated() + 1L);
                release(msgPacket);
                return;
                }
            }
        addMessagePart(msgPacket, member);
        }

    /**
     * The sender of the packet among the members, if its id and address match
     * one.
     */
    protected Member findFromMember(MessagePacket packet)
        {
        // A member with no socket address never matches.
        Member member = getMember(packet.getFromId());
        return member != null && member.getSocketAddress() != null
                && member.getSocketAddress().equals(packet.getFromAddress())
            ? member : null;
        }

    /**
     * True if the address is this member's unicast address.
     */
    protected boolean isOwnAddress(InetSocketAddress addr)
        {
        PacketPublisher publisher = getPublisher();
        UnicastUdpSocket socket = publisher == null ? null : publisher.getUdpSocketUnicast();
        return socket != null && addr != null && addr.equals(socket.getSocketAddress());
        }

    /**
     * Acknowledge the packet id to the member: added to its pending Ack, or
     * in a new one.
     */
    protected void scheduleAck(Member member, Member memberThis, long lPacketId)
        {
        Ack ack = member.getPacketAck();
        // When the pending Ack takes no more ids, a new Ack is built for this id alone and queued.
        if (ack == null || !ack.addPacketId(lPacketId))
            {
            ack = new Ack();
            ack.setFromId(memberThis.getId());
            ack.setToId(member.getId());
            ack.setSocketAddress(member.getSocketAddress());
            ack.addPacketId(lPacketId);
            getAckSendQueue().add(ack);
            }
        }

    /**
     * Record the to-packet id from the sender; true if it came before.
     */
    public synchronized boolean isDuplicate(int nFromId, long lPacketId)
        {
        Integer IFrom    = Integer.valueOf(nFromId);
        Long    LContig  = (Long) __m_ContiguousMap.get(IFrom);
        // Ids are taken to start at 1. With nothing recorded yet, 0 counts as received, so an id
        // of 0 or below is always a duplicate.
        long    lContig  = LContig == null ? 0L : LContig.longValue();
        if (lPacketId <= lContig)
            {
            return true;
            }
        TreeSet setAbove = (TreeSet) __m_ReceivedMap.get(IFrom);
        if (setAbove == null)
            {
            __m_ReceivedMap.put(IFrom, setAbove = new TreeSet());
            }
        if (!setAbove.add(Long.valueOf(lPacketId)))
            {
            return true;
            }
        // Advance the contiguous id over the ids now joined to it. Example: contiguous is 5 and
        // {7, 8} are held above it. When id 6 arrives, 6, 7 and 8 are removed, 8 becomes
        // contiguous, and the set is left empty.
        while (setAbove.remove(Long.valueOf(lContig + 1L)))
            {
            ++lContig;
            }
        __m_ContiguousMap.put(IFrom, Long.valueOf(lContig));
        return false;
        }

    /**
     * Put the part into its Message; a complete Message goes to its service.
     */
    public synchronized void addMessagePart(MessagePacket packet, Member memberFrom)
        {
        int    cParts = packet.getMessagePartCount();
        int    iPart  = packet.getMessagePartIndex();
        // The key is the sender address text, '#', then the sender's message id. It needs no
        // Member, which a broadcast may lack.
        String sKey   = String.valueOf(packet.getFromAddress()) + '#' + packet.getFromMessageId();

        Message msg = (Message) __m_PartialMessageMap.get(sKey);
        if (msg == null)
            {
            msg = instantiateMessage(packet);
            // No service, no such message type, or a part count below 1: nothing is kept, so each
            // later part of that Message is dropped the same way.
            if (msg == null || cParts < 1)
                {
                release(packet);
                return;
                }
            msg.setLocal(false);
            msg.setFromMember(memberFrom);
            msg.setFromMessageId(packet.getFromMessageId());
            msg.setMessagePartCount(cParts);
            }

        // Only the receiver-wide repeat count is raised here, not the member's.
        if (iPart >= msg.getMessagePartCount() || msg.getPacket(iPart) != null)
            {
            // a part already here (or not of this Message)
            __m_StatsRepeated++;
            release(packet);
            return;
            }
        msg.setPacket(iPart, packet);

        // Any empty slot keeps the Message waiting. The put repeats on each part, always with the
        // same Message under the key.
        for (int i = 0; i < cParts; i++)
            {
            if (msg.getPacket(i) == null)
                {
                __m_PartialMessageMap.put(sKey, msg);
                return;
                }
            }
        __m_PartialMessageMap.remove(sKey);
        // Broadcasts skip the to-packet id bookkeeping. They go on as soon as they are whole, with
        // no ordering against directed Messages.
        if (packet.getPacketType() == Packet.TYPE_BROADCAST)
            {
            onMessage(msg);
            return;
            }

        // A directed Message waits under the highest to-packet id of its parts. Example: parts
        // sent as ids 10, 11 and 12 are held under 12. They go on only once every id from that
        // member up to 12 has come, so an earlier Message still missing id 9 holds this one back.
        long lLast = 0L;
        for (int i = 0; i < cParts; i++)
            {
            lLast = Math.max(lLast, ((MessagePacket) msg.getPacket(i)).getToPacketId());
            }
        Integer IFrom   = Integer.valueOf(memberFrom.getId());
        TreeMap mapHeld = (TreeMap) __m_HeldMap.get(IFrom);
        if (mapHeld == null)
            {
            __m_HeldMap.put(IFrom, mapHeld = new TreeMap());
            }
        mapHeld.put(Long.valueOf(lLast), msg);

        // each packet of a Message comes after those of the Messages sent before it: the ones
        // that nothing before them is missing go on, in order
        Long LContig = (Long) __m_ContiguousMap.get(IFrom);
        // While no contiguous id is recorded for the member, every Message stays held. TreeMap
        // keys ascend, so Messages leave in the order they were sent.
        while (!mapHeld.isEmpty() && LContig != null && ((Long) mapHeld.firstKey()).longValue() <= LContig.longValue())
            {
            onMessage((Message) mapHeld.remove(mapHeld.firstKey()));
            }
        }

    /**
     * Make the Message the packet is part of, through its service; null if
     * this member has no such service or message type.
     */
    protected Message instantiateMessage(MessagePacket packet)
        {
        Grid service = getService(packet.getServiceId());
        if (service == null)
            {
            return null;
            }
        // A RuntimeException from the service is traced at level 2, and the packet is dropped as
        // if no type matched.
        try
            {
            return service.instantiateMessage(packet.getMessageType());
            }
        catch (RuntimeException e)
            {
            _trace("Dropped " + packet + ": " + e, 2);
            return null;
            }
        }

    /**
     * Hand the whole Message to its service, which reads it.
     */
    protected void onMessage(Message msg)
        {
        // the service's queue wakes it only on a flush or every batch of adds
        Queue queue = msg.getService().getQueue();
        queue.add(msg);
        queue.flush();
        }

    protected void release(MessagePacket packet)
        {
        PacketBufferPool pool = getPacketAllocator();
        // Nothing goes back to the pool when there is no pool or the packet has no write buffer.
        if (pool != null && packet.getWriteBuffer() != null)
            {
            pool.release(packet.getWriteBuffer());
            }
        }

    /**
     * Forget what was received from the member.
     */
    public synchronized void onMemberLeft(Member member)
        {
        Integer IId = Integer.valueOf(member.getId());
        __m_ContiguousMap.remove(IId);
        __m_ReceivedMap.remove(IId);
        __m_HeldMap.remove(IId);
        for (Iterator iter = __m_PartialMessageMap.values().iterator(); iter.hasNext(); )
            {
            // Matched by identity: only partial Messages that hold this very Member object are
            // dropped.
            if (((Message) iter.next()).getFromMember() == member)
                {
                iter.remove();
                }
            }
        }

    public String formatStats()
        {
        return super.formatStats() + ", Repeated=" + getStatsRepeated();
        }

    public void resetStats()
        {
        super.resetStats();
        __m_StatsRepeated = 0L;
        }

    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/packetProcessor/PacketReceiver".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    }
