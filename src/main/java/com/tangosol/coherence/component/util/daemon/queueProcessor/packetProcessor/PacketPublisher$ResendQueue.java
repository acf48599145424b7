package com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.packet.MessagePacket;
import com.tangosol.util.ListMap;

import java.util.List;
import java.util.Map;

/**
 * The directed packets waiting for their Acks, in the order of their
 * scheduled resend. Only the publisher thread uses it.
 */
public class PacketPublisher$ResendQueue
        extends com.tangosol.coherence.component.util.Queue
    {
    // ---- Fields declarations ----

    /**
     * The time between resends of an unacknowledged packet.
     */
    private int __m_ResendMillis;

    /**
     * The time after the first send when a packet is undeliverable.
     */
    private int __m_TimeoutMillis;

    private static ListMap __mapChildren;

    static
        {
        __initStatic();
        }

    private static void __initStatic()
        {
        __mapChildren = new ListMap();
        __mapChildren.put("Iterator", PacketPublisher$ResendQueue$Iterator.get_CLASS());
        }

    // Default constructor
    public PacketPublisher$ResendQueue()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public PacketPublisher$ResendQueue(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static Component get_Instance()
        {
        return new PacketPublisher$ResendQueue();
        }

    private Component get_Module()
        {
        return this.get_Parent();
        }

    protected Map get_ChildClasses()
        {
        return __mapChildren;
        }

    public void __init()
        {
        __initPrivate();

        // Packets are taken from the head and inserted near the tail.
        setElementList(new com.tangosol.util.CircularArrayList());
        // These defaults, 400 ms between resends and 20000 ms before giving up, are replaced
        // through the publisher's setResendDelay and setResendTimeout.
        setResendMillis(400);
        setTimeoutMillis(20000);

        set_Constructed(true);
        }

    public int getResendMillis()
        {
        return __m_ResendMillis;
        }

    public void setResendMillis(int cMillis)
        {
        __m_ResendMillis = cMillis;
        }

    public int getTimeoutMillis()
        {
        return __m_TimeoutMillis;
        }

    public void setTimeoutMillis(int cMillis)
        {
        __m_TimeoutMillis = cMillis;
        }

    /**
     * Add a packet at its place by scheduled resend time.
     */
    public synchronized boolean add(Object oElement)
        {
        MessagePacket packet = (MessagePacket) oElement;
        List list = getElementList();
        long ldt  = packet.getResendScheduled();
        int  i    = list.size();
        // The search starts at the tail because a new packet is usually due last. Equal times keep
        // their adding order. For example, with times 100, 200 and 300, a packet due at 250 goes
        // in at index 2.
        while (i > 0 && ((MessagePacket) list.get(i - 1)).getResendScheduled() > ldt)
            {
            --i;
            }
        list.add(i, packet);
        return true;
        }

    /**
     * Event: the packet is resent since its Ack did not come in time.
     */
    public void onPacketLost(MessagePacket packet)
        {
        PacketPublisher publisher = (PacketPublisher) get_Module();
        // Counts every resend in the publisher's StatsResent.
        publisher.setStatsResent(publisher.getStatsResent() + 1L);
        }

    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/packetProcessor/PacketPublisher$ResendQueue".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    }
