/*
 * Holds the master member set and packet buffer pool that a caller supplies through the setters,
 * and counts the packets sent and CPU milliseconds spent. formatStats relates the CPU time to the
 * wall time elapsed since resetStats, which also zeroes both counters.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor;

import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.PacketBufferPool;
import com.tangosol.coherence.component.net.memberSet.actualMemberSet.MasterMemberSet;

/**
 * Base of the daemons that move packets: it knows the cluster's members, the
 * pool of packet buffers and counts the packets and the time it spent.
 */
public abstract class PacketProcessor
        extends com.tangosol.coherence.component.util.daemon.QueueProcessor
    {
    // ---- Fields declarations ----

    private MasterMemberSet __m_MemberSet;
    private PacketBufferPool __m_PacketAllocator;
    private volatile long __m_StatsSent;
    private volatile long __m_StatsCpu;
    private volatile long __m_StatsReset;

    // Initializing constructor
    public PacketProcessor(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    /**
     * Always returns this instance.
     */
    private com.tangosol.coherence.Component get_Module()
        {
        return this;
        }

    public MasterMemberSet getMemberSet()
        {
        return __m_MemberSet;
        }

    public void setMemberSet(MasterMemberSet setMember)
        {
        __m_MemberSet = setMember;
        }

    /**
     * The cluster member of this id, null if none.
     */
    public Member getMember(int nId)
        {
        MasterMemberSet setMember = getMemberSet();
        // A missing member set or an id of zero or less yields null without querying the set.
        return setMember == null || nId <= 0 ? null : setMember.getMember(nId);
        }

    public PacketBufferPool getPacketAllocator()
        {
        return __m_PacketAllocator;
        }

    public void setPacketAllocator(PacketBufferPool pool)
        {
        __m_PacketAllocator = pool;
        }

    public long getStatsSent()
        {
        return __m_StatsSent;
        }

    public void setStatsSent(long cPackets)
        {
        __m_StatsSent = cPackets;
        }

    public long getStatsCpu()
        {
        return __m_StatsCpu;
        }

    public void setStatsCpu(long cMillis)
        {
        __m_StatsCpu = cMillis;
        }

    public String formatStats()
        {
        // Takes the wall time since the last reset, at least 1 ms so the division below never
        // divides by zero; before the first resetStats the reset time is 0, so the whole epoch
        // counts as elapsed.
        long cMillis = Math.max(1L, System.currentTimeMillis() - __m_StatsReset);
        // Integer division gives tenths of a percent, and dividing by 10 gives one decimal place:
        // 250 ms CPU over 1000 ms elapsed gives 250*1000/1000 = 250, shown as 25.0%.
        return "Packets=" + getStatsSent() + ", Cpu=" + getStatsCpu() + "ms ("
            + (float) (getStatsCpu() * 1000L / cMillis) / 10.0f + "%)";
        }

    public void resetStats()
        {
        // The reset time is recorded before the counters are zeroed.
        __m_StatsReset = System.currentTimeMillis();
        setStatsSent(0L);
        setStatsCpu(0L);
        }

    public static Class get_CLASS()
        {
        return PacketProcessor.class;
        }
    }
