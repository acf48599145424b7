package com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.memberSet.actualMemberSet.MasterMemberSet;
import com.tangosol.coherence.component.net.packet.notifyPacket.Ack;
import com.tangosol.coherence.component.util.queue.ConcurrentQueue;
import com.tangosol.coherence.component.util.queue.concurrentQueue.DualQueue;
import com.tangosol.util.Base;
import com.tangosol.util.ListMap;
import com.tangosol.util.RecyclingLinkedList;
import com.tangosol.util.WrapperException;

import java.util.List;
import java.util.Map;

/**
 * The queue of delayed Ack packets.
 */
public class PacketPublisher$AckQueue
        extends DualQueue {
    /**
     * Property DelayMillis
     *
     * Specifies the time, in milliseconds, that an acknowledgment packet is
     * delayed before it is ready to be sent.
     */
    private int __m_DelayMillis;
    
    /**
     * Property LastKnownReadyIndex
     *
     * The index of the last "ready to be published" ack packet.
     */
    private int __m_LastKnownReadyIndex;
    
    /**
     * Flag set in the result of orderedInsert() when the packet was already in
     * the list.
     */
    public static final long UPDATE_ONLY_FLAG;
    
    static {
        // The flag sits above the low 32 bits, so an int index can be ORed in and recovered by a
        // plain (int) cast; for example, index 3 that was already queued becomes 0x100000003.
        UPDATE_ONLY_FLAG = 0x1L << 32;
    }
    
    // Default constructor
    public PacketPublisher$AckQueue() {
        this(null, null, true);
    }
    
    // Initializing constructor
    public PacketPublisher$AckQueue(String sName, Component compParent,
            boolean fInit) {
        super(sName, compParent, false);
        if (fInit) {
            __init();
        }
    }
    
    private static void __initStatic() { // static initializer
        __mapChildren = new ListMap();
        __mapChildren.put("Iterator", PacketPublisher$AckQueue$Iterator.get_CLASS());
    }
    
    //++ The mechanism to instantiate components (pseudo-constructor)
    public static Component get_Instance() {
        return new PacketPublisher$AckQueue();
    }
    
    private final Component get_Module() {
        return this.get_Parent();
    }
    
    public int getDelayMillis()
        {
        return __m_DelayMillis;
        }
    
    protected int getLastKnownReadyIndex()
        {
        return this.__m_LastKnownReadyIndex;
        }
    
    /**
    * Return the map of the child components keyed by their names.
    * 
    * @return the map
    */
    protected Map get_ChildClasses() {
        return __mapChildren;
    }
    
    public void onInit()
        {
        super.onInit();
        
        // The parent of this queue is the PacketPublisher, so this cast holds only while the queue
        // is attached to a publisher.
        PacketPublisher ppub = (PacketPublisher) get_Module();
        
        // use the Notifier of the PacketPublisher's queue for our updates
        setNotifier(ppub.getQueue());
        }
    
    /**
    * Add a packet to this queue, scheduling it DelayMillis from now.
    */
    public boolean add(Object oElement)
        {
        Ack packet = (Ack) oElement;
        
        int cDelayMillis = getDelayMillis();
        // setDelayMillis keeps the delay at 1 or more, so this test only guards a subclass that
        // bypasses the setter.
        if (cDelayMillis > 0)
            {
            packet.setScheduledMillis(Base.getSafeTimeMillis() + cDelayMillis);
            }
        
        // associate ack packet with the destination member
        PacketPublisher ppub    = (PacketPublisher) get_Module();
        MasterMemberSet memberSet = ppub.getMemberSet();
        Member      member    = memberSet.getMember(packet.getToId());
        if (member != null)
            {
            // The member keeps a reference to its pending ack, which lets later traffic to that
            // member find the ack before it is sent.
            member.setPacketAck(packet);
            }
        return super.add(packet);
        }
    
    /**
    * Add a packet to this queue keeping the scheduled order; a packet that is
    * already queued is not added again.
    */
    public boolean addHead(Object oElement)
        {
        Ack packet = (Ack) oElement;
        
        PacketPublisher ppub   = (PacketPublisher) get_Module();
        Member          member = ppub.getMember(packet.getToId());
        long            ldtNow = Base.getSafeTimeMillis();
        if (member != null)
            {
            member.setPacketAck(packet);
            }
        
        int     iIndex;
        boolean fAdded;
        synchronized (getHeadLock())
            {
            List listHead  = getHeadElementList();
            int  cHeadSize = listHead.size();
            int  iLast     = getLastKnownReadyIndex();
            
            // When the last ready index points past the head list, or the head list is empty, the
            // insertion point can only lie in the tail list. iLast is then rebased into the tail
            // list; for example, iLast 7 with 5 head elements gives a start of 2.
            if (iLast >= cHeadSize || cHeadSize == 0)
                {
                // search the tail list only
                int  iStart   = iLast < 0 ? 0 : iLast - cHeadSize;
                List listTail = getElementList();
                long lResult  = orderedInsert(listTail, iStart, packet);
                // A negative result means every queued packet is scheduled no later than this one,
                // so the packet is appended at the end.
                if (lResult < 0L)
                    {
                    iIndex = listTail.size();
                    listTail.add(iIndex, packet);
                    fAdded = true;
                    }
                else
                    {
                    iIndex = (int) lResult;
                    // fAdded stays false when the packet was already present, which avoids
                    // counting the same packet twice in onAddElement().
                    fAdded = (UPDATE_ONLY_FLAG & lResult) == 0L;
                    }
                // The tail index is shifted by the head size so that iIndex is a position across
                // head plus tail.
                iIndex += cHeadSize;
                }
            else
                {
                // search the head list, then the tail list
                int  iStart  = iLast < 0 ? 0 : iLast;
                long lResult = orderedInsert(listHead, iStart, packet);
                if (lResult < 0L)
                    {
                    List listTail = getElementList();
                    // Every head packet is due no later than this one; iStart indexes the head
                    // list, so the tail list is searched from its start.
                    lResult = orderedInsert(listTail, 0, packet);
                    if (lResult < 0L)
                        {
                        iIndex = listTail.size();
                        listTail.add(iIndex, packet);
                        fAdded = true;
                        }
                    else
                        {
                        iIndex = (int) lResult;
                        fAdded = (UPDATE_ONLY_FLAG & lResult) == 0L;
                        }
                    iIndex += cHeadSize;
                    }
                else
                    {
                    iIndex = (int) lResult;
                    fAdded = (UPDATE_ONLY_FLAG & lResult) == 0L;
                    }
                }
            
            // A packet that is already due becomes the new ready boundary. For example, if it
            // lands at overall index 4, iLast becomes 4.
            if (packet.getScheduledMillis() <= ldtNow)
                {
                setLastKnownReadyIndex(iIndex);
                }
            }
        
        if (fAdded)
            {
            onAddElement();
            }
        
        // Index 0 means the packet is now first to be sent, so the queue is flushed at once
        // instead of waiting for a batch.
        if (iIndex == 0)
            {
            updateFlushState(ConcurrentQueue.FLUSH_PENDING);
            flush();
            }
        return true;
        }
    
    /**
    * Return the current Ack wait time; does not actually remove.
    * 
    * @return the number of milliseconds remaining on the Ack wait time, 0 if queue
    * is empty, -1 if the head packet is ready
    */
    public long getWaitMillis()
        {
        Ack packet = (Ack) peekNoWait();
        if (packet == null)
            {
            return 0L;
            }
        long ldtScheduled = packet.getScheduledMillis();
        // A negative scheduled time is treated as ready at once.
        if (ldtScheduled < 0L)
            {
            return -1L;
            }
        long cMillisWait = ldtScheduled - Base.getSafeTimeMillis();
        if (cMillisWait <= 0L)
            {
            return -1L;
            }
        return cMillisWait;
        }
    
    /**
     * Remove head packet from the queue if its delay has expired, return
     * null otherwise. Packets that have already been sent are skipped.
     */
    public Object removeNoWait() {
        Ack packet = null;
        
        // The clock is read lazily and only once per call, so every packet removed in one call is
        // compared against the same time.
        long ldtNow = 0L;
        
        PacketPublisher ppub = (PacketPublisher) get_Module();
        synchronized (getHeadLock()) {
            while (true) {
                packet = (Ack) peekNoWait();
                
                if (packet == null) {
                    return null;
                }
                
                long ldtSchedule = packet.getScheduledMillis();
                if (ldtNow == 0L) {
                    ldtNow = Base.getSafeTimeMillis();
                }
                
                // The queue is kept in scheduled order, so once the head is not yet due, no later
                // packet is due either.
                if (ldtSchedule > ldtNow) {
                    // sequentially, the rest will not expire either
                    return null;
                }
                
                // This is done under the head lock, so the removed packet must be the one just
                // peeked; any other result means the queue was changed without taking the lock.
                if (!(packet == super.removeNoWait())) {
                    throw new IllegalStateException();
                }
                
                // Each removal moves every remaining index down by one, so the ready boundary
                // moves down with them and can reach -1.
                setLastKnownReadyIndex(getLastKnownReadyIndex() - 1);
                
                // skip packets that have already been sent
                if (packet.getSentMillis() <= 0L) {
                    break;
                }
            }
        }
        
        // close out the packet's lifecycle
        packet.close(ppub.getMember(packet.getToId()));
        
        return packet;
    }

    /**
     * Insert a packet into the list ordered by scheduled time, searching from
     * iStart.
     * 
     * @return the index of the inserted packet; the index combined with
     * UPDATE_ONLY_FLAG if the packet was already in the list; -1 if no position
     * was found and the list was not modified
     */
    protected long orderedInsert(List list, int iStart, Ack packet)
        {
        long   ldtScheduled = packet.getScheduledMillis();
        int  c           = list.size();
        
        // The list is ordered by scheduled time. The packet goes in front of the first entry
        // scheduled strictly later, so packets with equal times keep the order they arrived in.
        for (int i = iStart; i < c; ++i)
            {
            Ack pktCur = (Ack) list.get(i);
            if (pktCur == packet)
                {
                return UPDATE_ONLY_FLAG | i;
                }
            if (pktCur.getScheduledMillis() > ldtScheduled)
                {
                list.add(i, packet);
                return i;
                }
            }
        return -1;
        }
    
    /**
     * Not supported; use removeNoWait().
     */
    public Object remove(long cMillis) {
        throw new UnsupportedOperationException();
    }
    
    public void setDelayMillis(int cMillis)
        {
        // The delay is kept at 1 ms or more, so a value of 0 or below still makes add() give each
        // packet a schedule.
        __m_DelayMillis = Math.max(1, cMillis);
        }
    
    protected void setLastKnownReadyIndex(int i)
        {
        this.__m_LastKnownReadyIndex = i;
        }
    
    public void __init()
        {
        // private initialization
        __initPrivate();
        
        // state initialization: private properties
        try
            {
            // A batch size of 1 lets each ack be flushed on its own.
            setBatchSize(1);
            setDelayMillis(10);
            setElementList(new RecyclingLinkedList());
            setHeadElementList(new RecyclingLinkedList());
            setHeadLock(new Object());
            // -1 means no packet is known to be ready yet.
            setLastKnownReadyIndex(-1);
            }
        catch (Exception e)
            {
            // re-throw as a runtime exception
            throw new WrapperException(e);
            }
        
        // signal the fact that the construction is complete
        set_Constructed(true);
        }
    
    protected void __initPrivate() {
        super.__initPrivate();
    }
    
    protected void flush(boolean fAuto)
        {
        PacketPublisher ppub = (PacketPublisher) get_Module();
        
        // the publisher thread does not flush its own queue
        if (ppub.getThread() != Thread.currentThread())
            {
            super.flush(fAuto);
            }
        }
    
    public static Class get_CLASS() {
        Class clz;
        try {
            clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/packetProcessor/PacketPublisher$AckQueue".replace('/', '.'));
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return clz;
    }

    // Data members
    private static ListMap __mapChildren;

    // Static initializer
    static {
        __initStatic();
    }
}
