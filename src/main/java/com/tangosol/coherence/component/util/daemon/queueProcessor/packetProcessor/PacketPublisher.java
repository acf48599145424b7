/*
 * Sends the cluster's Messages as UDP packets and tracks their Acks. Callers' threads run
 * preparePackets through the InQueue, which registers each Message in OutgoingMessageArray and
 * leaves its packets in the PacketAdapter. Each onNotify takes incoming Acks, passes due Acks and
 * new packets to the speaker's send queue, resends or drops overdue packets, flushes once, and
 * records when it must wake next. A pending map keyed by (member id, to-packet id) links an
 * incoming Ack to its packet. The monitor of that map guards all per-member id state, and each
 * packet's monitor guards its recipient set.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.MemberSet;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.coherence.component.net.Packet;
import com.tangosol.coherence.component.net.PacketBufferPool;
import com.tangosol.coherence.component.net.memberSet.ActualMemberSet;
import com.tangosol.coherence.component.net.memberSet.SingleMemberSet;
import com.tangosol.coherence.component.net.packet.MessagePacket;
import com.tangosol.coherence.component.net.packet.notifyPacket.Ack;
import com.tangosol.coherence.component.net.socket.udpSocket.MulticastUdpSocket;
import com.tangosol.coherence.component.net.socket.udpSocket.UnicastUdpSocket;
import com.tangosol.coherence.component.util.Queue;
import com.tangosol.coherence.component.util.daemon.queueProcessor.PacketProcessor;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid;
import com.tangosol.io.ByteArrayWriteBuffer;
import com.tangosol.io.MultiplexingWriteBufferPool;
import com.tangosol.io.WriteBuffer;
import com.tangosol.util.Base;
import com.tangosol.util.ListMap;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The sending side of the cluster protocol. Messages added to its queue (the
 * InQueue) are serialized and split into MessagePackets there, on the adding
 * thread; this daemon gives every directed packet a to-packet id per recipient,
 * hands the packets and the due Acks to the speaker, resends unacknowledged
 * packets every ResendMillis and gives them up after TimeoutMillis.
 */
public class PacketPublisher
        extends PacketProcessor
    {
    // ---- Fields declarations ----

    private UnicastUdpSocket __m_UdpSocketUnicast;
    private MulticastUdpSocket __m_UdpSocketMulticast;
    /**
     * The speaker's queue. Acks, new packets and resends are all added to it during onNotify, and
     * it is flushed once at the end.
     */
    private Queue __m_SendQueue;
    /**
     * The packet size used to split Messages. A value of 0 or less makes preparePackets use 1468.
     */
    private int __m_MaximumPacketLength;
    private int __m_PreferredPacketLength;
    private MultiplexingWriteBufferPool __m_MessageBufferAllocator;
    private boolean __m_NackEnabled;
    private int __m_NackDelayMillis;
    private Queue __m_DeferredReadyQueue;
    private List __m_WrapperStreamFactoryList;
    /**
     * When above 0, drainOverflow makes a caller sleep while the PacketAdapter holds more than
     * this many packets. 0 or less switches it off.
     */
    private int __m_CloggedCount;
    /**
     * How long drainOverflow sleeps, in milliseconds; a value below 1 is raised to 1.
     */
    private int __m_CloggedDelay;
    private double __m_MulticastThreshold;
    /**
     * Volatile because callers read it outside the daemon thread. __init sets it to true, and
     * setWellKnownAddresses with a non-null set clears it.
     */
    private volatile boolean __m_MulticastEnabled;
    private Set __m_WellKnownAddresses;

    /**
     * The addresses a broadcast goes to when multicast is off.
     */
    private final Set __m_BroadcastAddresses = Collections.synchronizedSet(new HashSet());

    private List __m_AckdPacketListTemp;
    private List __m_LostPacketListTemp;
    private SingleMemberSet __m_SingleMemberSetTemp;

    /**
     * The last to-packet id given to each member, by member id.
     */
    private final Map __m_ToPacketIdMap = new HashMap();

    /**
     * The unacknowledged packets by (member id, to-packet id).
     */
    private final Map __m_PendingPacketMap = new HashMap();

    /**
     * By member id: the acknowledged packets above the contiguous one, by
     * to-packet id, and that contiguous id.
     */
    private final Map __m_AckedAboveMap = new HashMap();
    /**
     * Both maps are read and changed only under the monitor of __m_PendingPacketMap. A member with
     * no entry counts as contiguous up to 0.
     */
    private final Map __m_AckedContiguousMap = new HashMap();

    /**
     * The time this daemon must wake up without a notification, 0 = none.
     */
    private volatile long __m_NextWakeMillis;

    /**
     * Raised by one for each resend, through ResendQueue.onPacketLost, and set back to 0 by
     * resetStats.
     */
    private volatile long __m_StatsResent;

    private static ListMap __mapChildren;

    static
        {
        __initStatic();
        }

    private static void __initStatic()
        {
        __mapChildren = new ListMap();
        // Each child is declared by name here, and __init creates one of each under the same name.
        // The getters look children up by that name.
        __mapChildren.put("AckQueue", PacketPublisher$AckQueue.get_CLASS());
        __mapChildren.put("ConfirmationQueue", PacketPublisher$ConfirmationQueue.get_CLASS());
        __mapChildren.put("InQueue", PacketPublisher$InQueue.get_CLASS());
        __mapChildren.put("MemberSet", PacketPublisher$MemberSet.get_CLASS());
        __mapChildren.put("OutgoingMessageArray", PacketPublisher$OutgoingMessageArray.get_CLASS());
        __mapChildren.put("ResendQueue", PacketPublisher$ResendQueue.get_CLASS());
        }

    // Default constructor
    public PacketPublisher()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public PacketPublisher(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static Component get_Instance()
        {
        return new PacketPublisher();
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

        // Multicast is on until a set of well-known addresses is given.
        setMulticastEnabled(true);
        setAckdPacketListTemp(new com.tangosol.util.RecyclingLinkedList());
        setLostPacketListTemp(new com.tangosol.util.RecyclingLinkedList());
        setSingleMemberSetTemp(new SingleMemberSet());

        _addChild(new PacketPublisher$AckQueue("AckQueue", this, true), "AckQueue");
        _addChild(new PacketPublisher$ConfirmationQueue("ConfirmationQueue", this, true), "ConfirmationQueue");
        _addChild(new PacketPublisher$InQueue("InQueue", this, true), "InQueue");
        _addChild(new PacketPublisher$MemberSet("MemberSet", this, true), "MemberSet");
        _addChild(new PacketPublisher$OutgoingMessageArray("OutgoingMessageArray", this, true), "OutgoingMessageArray");
        _addChild(new PacketPublisher$ResendQueue("ResendQueue", this, true), "ResendQueue");

        set_Constructed(true);
        }

    // ---- children ----

    /**
     * The queue of Messages to send: the child "InQueue".
     */
    protected Queue instantiateQueue()
        {
        // The daemon's queue is the InQueue child. getPacketAdapter depends on this, since it
        // looks for the PacketAdapter under getQueue().
        return (Queue) _findChild("InQueue");
        }

    public PacketPublisher$AckQueue getAckQueue()
        {
        return (PacketPublisher$AckQueue) _findChild("AckQueue");
        }

    public PacketPublisher$ConfirmationQueue getConfirmationQueue()
        {
        return (PacketPublisher$ConfirmationQueue) _findChild("ConfirmationQueue");
        }

    public PacketPublisher$ResendQueue getResendQueue()
        {
        return (PacketPublisher$ResendQueue) _findChild("ResendQueue");
        }

    /**
     * The Messages sent and not yet delivered, by message id.
     */
    public PacketPublisher$OutgoingMessageArray getMessageOutgoing()
        {
        return (PacketPublisher$OutgoingMessageArray) _findChild("OutgoingMessageArray");
        }

    protected PacketPublisher$InQueue$PacketAdapter getPacketAdapter()
        {
        // The PacketAdapter holds the packets that preparePackets has made and sendPackets has not
        // yet taken.
        return (PacketPublisher$InQueue$PacketAdapter) getQueue()._findChild("PacketAdapter");
        }

    // ---- properties ----

    public UnicastUdpSocket getUdpSocketUnicast()
        {
        return __m_UdpSocketUnicast;
        }

    public void setUdpSocketUnicast(UnicastUdpSocket socket)
        {
        __m_UdpSocketUnicast = socket;
        }

    public MulticastUdpSocket getUdpSocketMulticast()
        {
        return __m_UdpSocketMulticast;
        }

    public void setUdpSocketMulticast(MulticastUdpSocket socket)
        {
        __m_UdpSocketMulticast = socket;
        }

    public Queue getSendQueue()
        {
        return __m_SendQueue;
        }

    /**
     * Set the speaker's queue; the speaker learns its publisher from it.
     */
    public void setSendQueue(Queue queue)
        {
        __m_SendQueue = queue;
        // A queue owned by a PacketSpeaker also links that speaker back to this publisher. Any
        // other queue is only stored.
        if (queue != null && queue.get_Parent() instanceof PacketSpeaker)
            {
            ((PacketSpeaker) queue.get_Parent()).setPublisher(this);
            }
        }

    public int getMaximumPacketLength()
        {
        return __m_MaximumPacketLength;
        }

    public void setMaximumPacketLength(int cb)
        {
        __m_MaximumPacketLength = cb;
        }

    public int getPreferredPacketLength()
        {
        return __m_PreferredPacketLength;
        }

    public void setPreferredPacketLength(int cb)
        {
        __m_PreferredPacketLength = cb;
        }

    public MultiplexingWriteBufferPool getMessageBufferAllocator()
        {
        return __m_MessageBufferAllocator;
        }

    public void setMessageBufferAllocator(MultiplexingWriteBufferPool pool)
        {
        __m_MessageBufferAllocator = pool;
        }

    public void setNackEnabled(boolean fEnabled)
        {
        __m_NackEnabled = fEnabled;
        }

    public void setNackDelayMillis(int cMillis)
        {
        __m_NackDelayMillis = cMillis;
        }

    public void setDeferredReadyQueue(Queue queue)
        {
        __m_DeferredReadyQueue = queue;
        }

    public List getWrapperStreamFactoryList()
        {
        return __m_WrapperStreamFactoryList;
        }

    public void setWrapperStreamFactoryList(List list)
        {
        __m_WrapperStreamFactoryList = list;
        }

    public int getCloggedCount()
        {
        return __m_CloggedCount;
        }

    public void setCloggedCount(int c)
        {
        __m_CloggedCount = c;
        }

    public int getCloggedDelay()
        {
        return __m_CloggedDelay;
        }

    public void setCloggedDelay(int cMillis)
        {
        __m_CloggedDelay = cMillis;
        }

    public void setMulticastThreshold(double dflThreshold)
        {
        __m_MulticastThreshold = dflThreshold;
        }

    public boolean isMulticastEnabled()
        {
        return __m_MulticastEnabled;
        }

    public void setMulticastEnabled(boolean fEnabled)
        {
        __m_MulticastEnabled = fEnabled;
        }

    /**
     * The well-known addresses, null when multicast is used.
     */
    public Set getWellKnownAddresses()
        {
        return __m_WellKnownAddresses;
        }

    /**
     * Use the well-known addresses instead of multicast: broadcasts go to each
     * of them (and to the addresses added to the broadcast set later).
     */
    public void setWellKnownAddresses(Set setAddr)
        {
        // A null set only clears the field, leaving the multicast flag and the broadcast set as
        // they were. A non-null set turns multicast off and adds its addresses. Addresses already
        // in the broadcast set are never removed here.
        __m_WellKnownAddresses = setAddr;
        if (setAddr != null)
            {
            setMulticastEnabled(false);
            getBroadcastAddresses().addAll(setAddr);
            }
        }

    /**
     * The mutable, synchronized set of InetSocketAddresses a broadcast goes to
     * when multicast is off.
     */
    public Set getBroadcastAddresses()
        {
        return __m_BroadcastAddresses;
        }

    public void setAckdPacketListTemp(List list)
        {
        __m_AckdPacketListTemp = list;
        }

    public void setLostPacketListTemp(List list)
        {
        __m_LostPacketListTemp = list;
        }

    public void setSingleMemberSetTemp(SingleMemberSet set)
        {
        __m_SingleMemberSetTemp = set;
        }

    public void setResendDelay(int cMillis)
        {
        // The resend settings live in the ResendQueue, which defaults to 400 ms between resends
        // and a 20000 ms timeout.
        getResendQueue().setResendMillis(cMillis);
        }

    public void setResendTimeout(int cMillis)
        {
        getResendQueue().setTimeoutMillis(cMillis);
        }

    public int getResendTimeout()
        {
        return getResendQueue().getTimeoutMillis();
        }

    public void setAckDelay(int cMillis)
        {
        // The Ack delay is kept by the AckQueue child.
        getAckQueue().setDelayMillis(cMillis);
        }

    public long getStatsResent()
        {
        return __m_StatsResent;
        }

    public void setStatsResent(long c)
        {
        __m_StatsResent = c;
        }

    // ---- the adding side (callers' threads) ----

    /**
     * Serialize the Message and split it into packets of at most
     * MaximumPacketLength bytes; false if no other member is to get it.
     */
    public boolean preparePackets(Message msg)
            throws IOException
        {
        Grid      service    = msg.getService();
        // Null when no member set is known. Then no recipient is filtered out as this member, and
        // the from id falls back to 0 unless the Message has a from member.
        Member    memberThis = getMemberSet() == null ? null : getMemberSet().getThisMember();
        MemberSet setTo      = msg.getToMemberSet();
        MemberSet setRemote  = null;
        // A null recipient set makes a broadcast. Otherwise only members that are not null, not
        // this member and have an id above 0 are kept. For example, {this member 1, member 2,
        // member 7} gives {2, 7}.
        if (setTo != null)
            {
            setRemote = new ActualMemberSet();
            for (Iterator iter = setTo.iterator(); iter.hasNext(); )
                {
                Member member = (Member) iter.next();
                if (member != null && member != memberThis && member.getId() > 0)
                    {
                    setRemote.add(member);
                    }
                }
            // With no remote recipient left, the method returns before any buffer, id or packet is
            // made.
            if (setRemote.isEmpty())
                {
                return false;
                }
            }

        // the body: internal part, then the Message's own
        MultiplexingWriteBufferPool poolMsg = getMessageBufferAllocator();
        // 256 bytes is only the starting capacity; the buffer grows as the Message writes. It
        // comes from the Message buffer pool when one is set.
        WriteBuffer buffer = poolMsg == null ? new ByteArrayWriteBuffer(256) : poolMsg.allocate(256);
        WriteBuffer.BufferOutput output = buffer.getBufferOutput();
        boolean fFiltered = service.isProtocolFiltered();
        // For a protocol-filtered service, both parts are written through the service's wrapping
        // stream. The stream is closed before the bytes are read, so all of its output reaches the
        // buffer.
        if (fFiltered)
            {
            output = service.wrapStream(output, msg);
            }
        // The internal part is always written first, then the Message's own data.
        msg.writeInternal(output);
        msg.write(output);
        if (fFiltered)
            {
            output.close();
            }
        byte[] ab = buffer.toByteArray();
        if (poolMsg != null)
            {
            // The bytes have been copied out by toByteArray, so the pooled buffer can go back to
            // its pool at once.
            poolMsg.release(buffer);
            }

        // For example, with a body length of B per packet, a body of 2B + 1 bytes needs 3 parts.
        // An empty body still gets 1 part, because of the max with 1.
        int cbPacket = getMaximumPacketLength() > 0 ? getMaximumPacketLength() : 1468;
        int cbBody   = MessagePacket.calcBodyLength(cbPacket);
        int cParts   = Math.max(1, (ab.length + cbBody - 1) / cbBody);
        // More than 65535 parts throws before a message id is given, so nothing is registered in
        // OutgoingMessageArray.
        if (cParts > 0xFFFF)
            {
            throw new IOException("message too large: " + ab.length + " bytes, " + msg);
            }

        Member memberFrom = msg.getFromMember() == null ? memberThis : msg.getFromMember();
        PacketPublisher$OutgoingMessageArray waMsg = getMessageOutgoing();
        // Ids come from OutgoingMessageArray as 1, 2, 3 and so on. A directed Message stays there
        // until onPacketDone finds all of its packets done.
        long lMsgId = waMsg.add(msg);
        msg.setFromMessageId(lMsgId);
        msg.setMessagePartCount(cParts);

        PacketBufferPool pool = getPacketAllocator();
        for (int i = 0, of = 0; i < cParts; i++, of += cbBody)
            {
            // Every part but the last is exactly cbBody bytes long. With 2B + 1 bytes, the parts
            // are B, B and 1 byte, and an empty body gives a single packet with 0 bytes.
            int cb = Math.min(cbBody, ab.length - of);
            MessagePacket packet = new MessagePacket();
            packet.setPacketType(setRemote == null ? Packet.TYPE_BROADCAST : Packet.TYPE_DIRECTED);
            // 0 when neither the Message nor the member set gives a from member.
            packet.setFromId(memberFrom == null ? 0 : memberFrom.getId());
            packet.setFromMessageId(lMsgId);
            packet.setServiceId(service.getServiceId());
            packet.setMessageType(msg.getMessageType());
            packet.setMessagePartCount(cParts);
            packet.setMessagePartIndex(i);

            // Each packet gets its own buffer from the packet allocator, or a plain buffer when
            // none is set. onPacketDone gives it back.
            WriteBuffer bufPacket = pool == null ? new ByteArrayWriteBuffer(cb) : pool.allocate(cb);
            bufPacket.getBufferOutput().write(ab, of, cb);
            packet.setWriteBuffer(bufPacket);

            if (setRemote != null)
                {
                // Each packet gets its own copy of the recipients. onPacketAcknowledged removes
                // members from it as Acks arrive for that packet alone, and a shared set would
                // make one packet's Acks count for the others.
                MemberSet setPacket = new ActualMemberSet();
                setPacket.addAll(setRemote);
                packet.setToMemberSet(setPacket);
                // With exactly one recipient, its id is also stored as the packet's ToId.
                if (setPacket.size() == 1)
                    {
                    packet.setToId(((Member) setPacket.iterator().next()).getId());
                    }
                }
            msg.setPacket(i, packet);
            }

        if (setRemote == null)
            {
            // a broadcast is not tracked: it is never resent
            waMsg.remove(lMsgId);
            }
        return true;
        }

    /**
     * Slow down a caller while too many packets wait to be sent.
     */
    public void drainOverflow(Message msg)
        {
        int cMax = getCloggedCount();
        // The sleep applies only when clogging control is on, the caller is not the publisher's
        // own thread (which would otherwise stall the sending itself), the daemon is running and
        // the backlog is too long. For example, with CloggedCount 1024 and 1500 packets waiting,
        // the caller sleeps CloggedDelay ms once; the backlog is not checked again.
        if (cMax > 0 && Thread.currentThread() != getThread() && isRunning()
                && getPacketAdapter().size() > cMax)
            {
            sleep(Math.max(1, getCloggedDelay()));
            }
        }

    // ---- the daemon ----

    public boolean isNotification()
        {
        long ldtWake = __m_NextWakeMillis;
        // Besides a real notification, the daemon also wakes once the time set by onNotify has
        // come. 0 means no such time is set.
        return super.isNotification() || (ldtWake != 0L && Base.getSafeTimeMillis() >= ldtWake);
        }

    protected void onWait()
            throws InterruptedException
        {
        long ldtWake = __m_NextWakeMillis;
        // For example, with a wake time of 1000 the wait is 10 ms at 990 and 1 ms at 1005. A due
        // wake never turns into 0, the value used when nothing is scheduled.
        setWaitMillis(ldtWake == 0L ? 0L : Math.max(1L, ldtWake - Base.getSafeTimeMillis()));
        super.onWait();
        }

    protected void onNotify()
        {
        long ldtStart = Base.getSafeTimeMillis();

        // Acks are processed first, so the packets they finish are marked done before
        // processResends looks at the head of the ResendQueue. Due Acks and new packets then go
        // out before any resends.
        processConfirmations();
        sendAcks();
        sendPackets();
        processResends();

        Queue queueSend = getSendQueue();
        if (queueSend != null)
            {
            // One flush sends out everything added during this pass.
            queueSend.flush();
            }

        // wake up for the next due Ack or resend
        long ldtNow  = Base.getSafeTimeMillis();
        long ldtWake = 0L;
        // A nonzero AckQueue wait sets a wake time at least 1 ms ahead.
        long cAck    = getAckQueue().getWaitMillis();
        if (cAck != 0L)
            {
            ldtWake = ldtNow + Math.max(1L, cAck);
            }
        MessagePacket packet = (MessagePacket) getResendQueue().peekNoWait();
        // The head of the ResendQueue is its earliest scheduled resend. For example, at 1000 with
        // an Ack due in 50 ms, a head scheduled for 1020 gives a wake at 1020, and an overdue head
        // scheduled for 990 gives max(1001, 990) = 1001.
        if (packet != null && (ldtWake == 0L || packet.getResendScheduled() < ldtWake))
            {
            ldtWake = Math.max(ldtNow + 1L, packet.getResendScheduled());
            }
        __m_NextWakeMillis = ldtWake;

        // ldtNow was taken after the work and before the wake computation, so StatsCpu grows by
        // the time spent in this pass.
        setStatsCpu(getStatsCpu() + (ldtNow - ldtStart));
        }

    /**
     * Take the received Acks: each acknowledged packet is done for its member.
     */
    protected void processConfirmations()
        {
        Queue queue = getConfirmationQueue();
        // Takes every queued Ack without blocking.
        for (Ack ack = (Ack) queue.removeNoWait(); ack != null; ack = (Ack) queue.removeNoWait())
            {
            int    nFrom  = ack.getFromId();
            // The member may be unknown, for example after it left. Its Ack is still matched by
            // id, but no contiguous state is kept for it.
            Member member = getMember(nFrom);
            long[] alId   = ack.getPacketIds();
            for (int i = 0; i < alId.length; i++)
                {
                MessagePacket packet;
                synchronized (__m_PendingPacketMap)
                    {
                    // The pending entry is removed, so a repeated Ack, or one for a packet already
                    // dropped or already released by onMemberLeft, finds nothing and is ignored.
                    packet = (MessagePacket) __m_PendingPacketMap.remove(pendingKey(nFrom, alId[i]));
                    }
                if (packet != null)
                    {
                    if (member != null)
                        {
                        advanceContiguous(member, alId[i], packet);
                        }
                    onPacketAcknowledged(packet, member, nFrom);
                    }
                }
            }
        }

    /**
     * Record the acknowledged to-packet id; the member's ContiguousToPacketId
     * becomes the packet up to which all are acknowledged.
     */
    protected void advanceContiguous(Member member, long lId, MessagePacket packet)
        {
        Integer IId = Integer.valueOf(member.getId());
        synchronized (__m_PendingPacketMap)
            {
            // The contiguous id starts at 0, since to-packet ids start at 1.
            Long    LContig  = (Long) __m_AckedContiguousMap.get(IId);
            long    lContig  = LContig == null ? 0L : LContig.longValue();
            java.util.TreeMap mapAbove = (java.util.TreeMap) __m_AckedAboveMap.get(IId);
            if (mapAbove == null)
                {
                __m_AckedAboveMap.put(IId, mapAbove = new java.util.TreeMap());
                }
            mapAbove.put(Long.valueOf(lId), packet);

            MessagePacket packetContig = null;
            // For example, with contiguous 3 and id 5 already stored above, an Ack for 4 removes 4
            // and then 5. The contiguous id becomes 5, and the member's ContiguousToPacketId
            // becomes the packet of id 5. An Ack for 6 with 4 still missing is only stored.
            for (Object o; (o = mapAbove.remove(Long.valueOf(lContig + 1L))) != null; )
                {
                packetContig = (MessagePacket) o;
                ++lContig;
                }
            // The member is updated only when the contiguous id moved.
            if (packetContig != null)
                {
                __m_AckedContiguousMap.put(IId, Long.valueOf(lContig));
                member.setContiguousToPacketId(packetContig);
                }
            }
        }

    /**
     * The member acknowledged the packet; the packet is done when all have.
     */
    protected void onPacketAcknowledged(MessagePacket packet, Member member, int nMemberId)
        {
        boolean fDone;
        // The recipient set is changed under the packet's monitor. sendPackets, processResends and
        // dropPacket read or change it under the same monitor.
        synchronized (packet)
            {
            MemberSet setTo = packet.getToMemberSet();
            if (setTo != null)
                {
                if (member != null)
                    {
                    setTo.remove(member);
                    }
                else if (setTo.getMember(nMemberId) != null)
                    {
                    // With no Member object at hand, the recipient is found in the packet's set by
                    // its id.
                    setTo.remove(setTo.getMember(nMemberId));
                    }
                }
            // A broadcast packet, with no recipient set, counts as done at once. A directed packet
            // is done once its last recipient is gone.
            fDone = setTo == null || setTo.isEmpty();
            }
        if (fDone)
            {
            onPacketDone(packet);
            }
        }

    /**
     * The packet needs nothing more: give back its buffer, and forget its
     * Message when all its packets are done.
     */
    protected void onPacketDone(MessagePacket packet)
        {
        // The packet's buffer goes back to the packet allocator.
        packet.release(getPacketAllocator());

        PacketPublisher$OutgoingMessageArray waMsg = getMessageOutgoing();
        long    lMsgId = packet.getFromMessageId();
        Message msg    = (Message) waMsg.get(lMsgId);
        if (msg != null)
            {
            for (int i = 0, c = msg.getMessagePartCount(); i < c; i++)
                {
                // For example, with 3 parts where parts 0 and 2 are done and part 1 is not, the
                // Message stays in the array. It is removed on a later call, once part 1 is done.
                if (!msg.getPacket(i).isDone())
                    {
                    return;
                    }
                }
            waMsg.remove(lMsgId);
            }
        }

    /**
     * Hand the due Acks to the speaker.
     */
    protected void sendAcks()
        {
        Queue queueAck  = getAckQueue();
        Queue queueSend = getSendQueue();
        // Moves every Ack the AckQueue hands out into the send queue, in that order.
        for (Object o = queueAck.removeNoWait(); o != null; o = queueAck.removeNoWait())
            {
            queueSend.add(o);
            }
        }

    /**
     * Hand the queued packets to the speaker; directed ones get their ids and
     * wait for their Acks in the ResendQueue.
     */
    protected void sendPackets()
        {
        Queue  queueSend = getSendQueue();
        Queue  queuePkt  = getPacketAdapter();
        PacketPublisher$ResendQueue queueResend = getResendQueue();
        for (MessagePacket packet = (MessagePacket) queuePkt.removeNoWait(); packet != null;
                packet = (MessagePacket) queuePkt.removeNoWait())
            {
            // Only directed packets are tracked. A broadcast packet goes straight to the send
            // queue and is never resent.
            if (packet.getToMemberSet() != null)
                {
                long ldtNow = Base.getSafeTimeMillis();
                synchronized (packet)
                    {
                    for (Iterator iter = packet.getToMemberSet().iterator(); iter.hasNext(); )
                        {
                        Member member = (Member) iter.next();
                        // Each recipient has its own sequence of ids. For example, the first
                        // packet to members 2 and 5 gets id 1 for both, and a next packet to
                        // member 2 only gets id 2 for it. The id is stored in the packet and under
                        // the pending key that Acks use.
                        long   lId    = nextToPacketId(member.getId());
                        packet.getPacketIdMap().put(Integer.valueOf(member.getId()), Long.valueOf(lId));
                        synchronized (__m_PendingPacketMap)
                            {
                            __m_PendingPacketMap.put(pendingKey(member.getId(), lId), packet);
                            }
                        member.setLastOutgoingMillis(ldtNow);
                        member.setStatsSent(member.getStatsSent() + 1L);
                        }
                    // With the defaults and a send at 1000, the first resend is due at 1400 and
                    // the packet times out at 21000.
                    packet.setResendTimeout(ldtNow + queueResend.getTimeoutMillis());
                    packet.setResendScheduled(ldtNow + queueResend.getResendMillis());
                    }
                queueResend.add(packet);
                }
            queueSend.add(packet);
            setStatsSent(getStatsSent() + 1L);
            }
        }

    /**
     * Resend the packets whose Acks are overdue; give up those past their
     * timeout.
     */
    protected void processResends()
        {
        PacketPublisher$ResendQueue queueResend = getResendQueue();
        Queue queueSend = getSendQueue();
        long  ldtNow    = Base.getSafeTimeMillis();
        long  cTimeout  = queueResend.getTimeoutMillis();
        for (MessagePacket packet = (MessagePacket) queueResend.peekNoWait(); packet != null;
                packet = (MessagePacket) queueResend.peekNoWait())
            {
            // The queue is sorted by resend time, so the scan stops at the first head that is not
            // due. A done head is always removed, whatever its time.
            if (!packet.isDone() && packet.getResendScheduled() > ldtNow)
                {
                break;
                }
            queueResend.removeNoWait();
            if (packet.isDone())
                {
                continue;
                }

            // Past the timeout the packet is given up: the event fires first, then dropPacket
            // clears its recipients and releases it.
            if (ldtNow >= packet.getResendTimeout())
                {
                onUndeliverablePacket(packet);
                dropPacket(packet);
                continue;
                }

            queueResend.onPacketLost(packet);
            synchronized (packet)
                {
                for (Iterator iter = packet.getToMemberSet().iterator(); iter.hasNext(); )
                    {
                    Member member = (Member) iter.next();
                    member.setStatsResent(member.getStatsResent() + 1L);
                    }
                }
            // The first send time is the timeout minus TimeoutMillis. For example, with defaults
            // and a send at 1000 (timeout 21000), a resend at 6100 has taken 5100 ms, more than
            // 20000 >> 2 = 5000, so onSlowPacket fires.
            if (ldtNow - (packet.getResendTimeout() - cTimeout) > cTimeout >> 2)
                {
                onSlowPacket(packet);
                }
            // The packet is rescheduled before it is put back, so add places it by its new time,
            // behind the resends due sooner.
            packet.setResendScheduled(ldtNow + queueResend.getResendMillis());
            queueResend.add(packet);
            queueSend.add(packet);
            }
        }

    /**
     * Forget a packet that will not be delivered to its remaining members.
     */
    protected void dropPacket(MessagePacket packet)
        {
        synchronized (packet)
            {
            MemberSet setTo = packet.getToMemberSet();
            if (setTo != null)
                {
                for (Iterator iter = setTo.iterator(); iter.hasNext(); )
                    {
                    Member member = (Member) iter.next();
                    int nId = member.getId();
                    Object oPending;
                    synchronized (__m_PendingPacketMap)
                        {
                        // Each remaining recipient's pending entry is removed and counted in the
                        // contiguous tracking. Otherwise a packet that was never acknowledged
                        // would stop that member's contiguous id from moving past it.
                        oPending = __m_PendingPacketMap.remove(pendingKey(nId, packet.getPacketId(nId)));
                        }
                    if (oPending != null)
                        {
                        advanceContiguous(member, packet.getPacketId(nId), packet);
                        }
                    }
                // An empty set makes the packet count as done, the same as when every recipient
                // has acknowledged it.
                setTo.clear();
                }
            }
        onPacketDone(packet);
        }

    /**
     * Forget the member: its packets are no longer awaited.
     */
    public void onMemberLeft(Member member)
        {
        int  nId = member.getId();
        List listPacket = new java.util.ArrayList();
        synchronized (__m_PendingPacketMap)
            {
            for (Iterator iter = __m_PendingPacketMap.entrySet().iterator(); iter.hasNext(); )
                {
                Map.Entry entry = (Map.Entry) iter.next();
                // pendingKey puts the member id in the top 16 bits, so shifting the key down by 48
                // gives back the member id.
                if ((((Long) entry.getKey()).longValue() >>> 48) == nId)
                    {
                    listPacket.add(entry.getValue());
                    iter.remove();
                    }
                }
            // The member's id sequence and contiguous state are forgotten, so a member later seen
            // under the same id starts again from id 1.
            __m_ToPacketIdMap.remove(Integer.valueOf(nId));
            __m_AckedAboveMap.remove(Integer.valueOf(nId));
            __m_AckedContiguousMap.remove(Integer.valueOf(nId));
            }
        // Outside the lock, each of the member's packets is treated as acknowledged by it, so a
        // packet finishes if no other recipient is waiting for it.
        for (Iterator iter = listPacket.iterator(); iter.hasNext(); )
            {
            onPacketAcknowledged((MessagePacket) iter.next(), member, nId);
            }
        Ack ack = member.getPacketAck();
        if (ack != null)
            {
            // The member's pending Ack, if it has one, is closed for that member.
            ack.close(member);
            }
        }

    /**
     * Event: a packet was resent after a quarter of its timeout.
     */
    public void onSlowPacket(MessagePacket packet)
        {
        }

    /**
     * Event: a packet was not acknowledged within the timeout.
     */
    public void onUndeliverablePacket(MessagePacket packet)
        {
        _trace("Undeliverable packet: " + packet, 2);
        }

    // the next to-packet id for the member: 1, 2, ...
    private long nextToPacketId(int nMemberId)
        {
        // Uses the pending map's monitor, like all per-member id state.
        synchronized (__m_PendingPacketMap)
            {
            Integer IId   = Integer.valueOf(nMemberId);
            Long    LLast = (Long) __m_ToPacketIdMap.get(IId);
            // The first call for a member returns 1, and each later call returns one more, until
            // onMemberLeft forgets the member.
            long    lId   = LLast == null ? 1L : LLast.longValue() + 1L;
            __m_ToPacketIdMap.put(IId, Long.valueOf(lId));
            return lId;
            }
        }

    private static Long pendingKey(int nMemberId, long lPacketId)
        {
        // For example, member 3 and packet id 7 give (3 << 48) | 7. Only the low 48 bits of the
        // packet id are kept.
        return Long.valueOf(((long) nMemberId << 48) | (lPacketId & 0xFFFFFFFFFFFFL));
        }

    public String formatStats()
        {
        // Pending is the number of (member, packet) pairs still waiting for an Ack.
        return super.formatStats() + ", Resent=" + getStatsResent()
            + ", Pending=" + __m_PendingPacketMap.size();
        }

    public void resetStats()
        {
        super.resetStats();
        setStatsResent(0L);
        }

    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/packetProcessor/PacketPublisher".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    }
