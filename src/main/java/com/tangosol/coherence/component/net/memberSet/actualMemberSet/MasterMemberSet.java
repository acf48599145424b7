package com.tangosol.coherence.component.net.memberSet.actualMemberSet;

import com.tangosol.coherence.component.net.Cluster;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.MemberSet;
import com.tangosol.coherence.component.net.memberSet.ActualMemberSet;
import com.tangosol.coherence.component.net.packet.MessagePacket;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.ClusterService;
import com.tangosol.util.Base;

/**
 * The cluster's member table. It knows this node's Member, hands out member ids (induct),
 * and keeps departed Members in a recycle set for RecycleMillis so that late messages from
 * them can still be placed and their ids are not given out again too soon.
 */
public class MasterMemberSet
        extends ActualMemberSet
    {
    // ---- Fields declarations ----

    /**
     * The most members a cluster can have (member ids are 1..MAX_MEMBERS). induct reports a
     * refusal as MAX_MEMBERS + ClusterService.REJECT_*.
     */
    public static final int MAX_MEMBERS = 255;

    // this node's Member
    private Member __m_ThisMember;

    // the maximum packet length, which limits the cluster size
    private int __m_MaximumPacketLength;

    // how long departed Members stay in the recycle set (and their ids unused)
    private int __m_RecycleMillis;

    // the departed Members
    private MemberSet __m_RecycleSet = new ActualMemberSet();

    // departure time of each Member in the recycle set, by id
    private java.util.Map __m_RecycleTime = new java.util.HashMap();

    // ids handed out by induct whose Members are not added yet: id -> time of induct
    private java.util.Map __m_InductTime = new java.util.HashMap();

    // the Members of those ids: id -> Member
    private java.util.Map __m_InductMember = new java.util.HashMap();

    // Default constructor
    public MasterMemberSet()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public MasterMemberSet(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static com.tangosol.coherence.Component get_Instance()
        {
        return new MasterMemberSet();
        }

    public void __init()
        {
        __initPrivate();

        set_Constructed(true);
        }

    protected void __initPrivate()
        {
        super.__initPrivate();
        }

    public Member getThisMember()
        {
        return __m_ThisMember;
        }

    public void setThisMember(Member member)
        {
        __m_ThisMember = member;
        }

    public int getMaximumPacketLength()
        {
        return __m_MaximumPacketLength;
        }

    public void setMaximumPacketLength(int cb)
        {
        __m_MaximumPacketLength = cb;
        }

    public int getRecycleMillis()
        {
        return __m_RecycleMillis;
        }

    public void setRecycleMillis(int cMillis)
        {
        __m_RecycleMillis = cMillis;
        }

    /**
     * The Members that left recently.
     */
    public MemberSet getRecycleSet()
        {
        return __m_RecycleSet;
        }

    /**
     * The senior Member: the one with the oldest timestamp (the lower id on a tie).
     */
    public synchronized Member getOldestMember()
        {
        Member memberOldest = null;
        for (java.util.Iterator iter = iterator(); iter.hasNext(); )
            {
            Member member = (Member) iter.next();
            // Strict < keeps the first Member iterated when timestamps are equal.
            if (memberOldest == null || member.getTimestamp() < memberOldest.getTimestamp())
                {
                memberOldest = member;
                }
            }
        return memberOldest;
        }

    /**
     * The departed Member that has the UID of the specified one (a member that was removed
     * from the cluster but still sends), or null.
     */
    public synchronized Member findDeadMember(Member member)
        {
        // A null Member yields null without a lookup.
        return member == null ? null : getRecycleSet().getMember(member.getUid32());
        }

    /**
     * Admit the Member: give it the lowest free id unless it already belongs to this set.
     * An id is free when no Member, no departed Member of the last RecycleMillis and no other
     * inducted Member holds it; when only recycled ids are left, the one that left first is
     * taken. The Member is not added: that happens when its join completes.
     *
     * @return 0, MAX_MEMBERS + a ClusterService.REJECT_* code, or the code of
     *         ClusterService.ensureWkaMember
     */
    public synchronized int induct(Member member, ClusterService service)
        {
        Cluster cluster = (Cluster) service.getCluster();
        // The checks run in this order: host, cluster name, edition, mode, well-known addresses,
        // then id allocation. Any refusal returns before an id is reserved.
        if (cluster != null && !cluster.getConfig().isAuthorizedHost(member.getAddress()))
            {
            return MAX_MEMBERS + ClusterService.REJECT_AUTHORIZE;
            }

        Member memberThis = getThisMember();
        // The names are compared only when both are known. This node's own Member skips these
        // checks.
        if (memberThis != null && memberThis != member && memberThis.getClusterName() != null
                && member.getClusterName() != null
                && !memberThis.getClusterName().equals(member.getClusterName()))
            {
            return MAX_MEMBERS + ClusterService.REJECT_CLUSTER_NAME;
            }

        if (memberThis != null && memberThis != member)
            {
            // editions 1 and 5 go together
            int nThis = memberThis.getEdition();
            int nThat = member.getEdition();
            if (nThis != nThat && !(nThis == 1 && nThat == 5) && !(nThis == 5 && nThat == 1))
                {
                return MAX_MEMBERS + ClusterService.REJECT_EDITION;
                }
            if (memberThis.getMode() != member.getMode())
                {
                return MAX_MEMBERS + ClusterService.REJECT_LICENSE_TYPE;
                }
            }

        // with well-known addresses every member, the one forming the cluster too, is counted
        // against the licence data that the senior holds (ClusterService.resetBroadcastCounter)
        if (cluster != null && service.isWkaEnabled())
            {
            int nCode = service.ensureWkaMember(member);
            // A positive code is a refusal and is returned as is. Zero or negative lets induction
            // go on.
            if (nCode > 0)
                {
                return nCode;
                }
            }

        int nId = member.getId();
        // The Member already holds its slot (the same object at its id), so nothing is reserved.
        if (nId > 0 && getMember(nId) == member)
            {
            return 0;
            }

        long ldtNow = Base.getSafeTimeMillis();
        // Purging first frees expired recycled ids and stale reservations before the capacity
        // check and the id search.
        purge(ldtNow);

        // a repeated request of a Member already inducted gets the same id
        for (java.util.Iterator iter = __m_InductMember.values().iterator(); iter.hasNext(); )
            {
            Member memberInducted = (Member) iter.next();
            // Matching uses equals, not identity, so a re-sent join from the same member gets its
            // reserved id copied onto the new object.
            if (memberInducted.equals(member))
                {
                member.setId(memberInducted.getId());
                return 0;
                }
            }

        int cMax = MAX_MEMBERS;
        int cbPacket = getMaximumPacketLength();
        if (cbPacket > 0)
            {
            cMax = Math.min(cMax, MessagePacket.calcMaxMembers(cbPacket));
            }
        // Pending reservations count as well as Members. For example, if the packet allows 100,
        // then 98 Members plus 2 pending gives 100 >= 100, and the request is refused.
        if (size() + __m_InductTime.size() >= cMax)
            {
            return MAX_MEMBERS + ClusterService.REJECT_SIZE;
            }

        int  nIdFree     = 0;
        int  nIdRecycled = 0;
        long ldtRecycled = Long.MAX_VALUE;
        // The loop stops at the first id never used and meanwhile remembers the recycled id that
        // departed earliest. For example, with ids 1 and 2 in use, 3 departed at t=500, 4 at t=200
        // and 5 unused, the result is 5. If 5..255 were all taken, the result would be 4.
        for (int i = 1; i <= MAX_MEMBERS && nIdFree == 0; i++)
            {
            Integer IId = Integer.valueOf(i);
            if (!contains(i) && !__m_InductTime.containsKey(IId))
                {
                Long LDeparted = (Long) __m_RecycleTime.get(IId);
                if (LDeparted == null)
                    {
                    nIdFree = i;
                    }
                else if (LDeparted.longValue() < ldtRecycled)
                    {
                    ldtRecycled = LDeparted.longValue();
                    nIdRecycled = i;
                    }
                }
            }

        nId = nIdFree > 0 ? nIdFree : nIdRecycled;
        // This is reached when all 255 ids are held by Members or reservations.
        if (nId <= 0)
            {
            return MAX_MEMBERS + ClusterService.REJECT_SIZE;
            }

        member.setId(nId);
        // The reservation lasts until add claims it or purge drops it after RecycleMillis.
        __m_InductTime.put(Integer.valueOf(nId), Long.valueOf(ldtNow));
        __m_InductMember.put(Integer.valueOf(nId), member);
        return 0;
        }

    public synchronized boolean add(Object o)
        {
        // The reservation is cleared whatever super.add returns. This depends on the Member
        // already carrying its inducted id.
        boolean fAdded = super.add(o);
        Integer IId = Integer.valueOf(((Member) o).getId());
        __m_InductTime.remove(IId);
        __m_InductMember.remove(IId);
        return fAdded;
        }

    /**
     * Removing a Member marks it dead and moves it to the recycle set.
     */
    public synchronized boolean remove(Object o)
        {
        if (super.remove(o))
            {
            Member member = (Member) o;
            long   ldtNow = Base.getSafeTimeMillis();

            // The Member is marked dead before it is moved to the recycle set. The departure time
            // is keyed by id, so a later departure under the same id overwrites it.
            member.setDead(true);
            getRecycleSet().add(member);
            __m_RecycleTime.put(Integer.valueOf(member.getId()), Long.valueOf(ldtNow));
            purge(ldtNow);
            return true;
            }
        return false;
        }

    // forget departed Members and unused inducted ids older than RecycleMillis
    private void purge(long ldtNow)
        {
        long cMillis = getRecycleMillis();
        // With RecycleMillis at zero or below, departed Members and unclaimed reservations are
        // never purged. Recycled ids are then only reused once no never-used id remains.
        if (cMillis <= 0L)
            {
            return;
            }
        for (java.util.Iterator iter = __m_RecycleTime.entrySet().iterator(); iter.hasNext(); )
            {
            java.util.Map.Entry entry = (java.util.Map.Entry) iter.next();
            // For example, a departure at 1000 with RecycleMillis 60000 is dropped once now passes
            // 61000.
            if (((Long) entry.getValue()).longValue() + cMillis < ldtNow)
                {
                MemberSet setRecycle = getRecycleSet();
                setRecycle.remove(setRecycle.getMember(((Integer) entry.getKey()).intValue()));
                iter.remove();
                }
            }
        for (java.util.Iterator iter = __m_InductTime.entrySet().iterator(); iter.hasNext(); )
            {
            java.util.Map.Entry entry = (java.util.Map.Entry) iter.next();
            if (((Long) entry.getValue()).longValue() + cMillis < ldtNow)
                {
                // Both induct maps are keyed by id and must stay in step.
                __m_InductMember.remove(entry.getKey());
                iter.remove();
                }
            }
        }

    public String toString()
        {
        Member memberThis = getThisMember();
        // getOldestMember locks the set even though toString itself does not.
        Member memberOldest = getOldestMember();
        return "MasterMemberSet(\n  ThisMember=" + memberThis
            + "\n  OldestMember=" + memberOldest
            + "\n  ActualMemberSet=" + super.toString()
            + "\n  RecycleMillis=" + getRecycleMillis()
            + "\n  RecycleSet=" + getRecycleSet()
            + "\n  )";
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com.tangosol.coherence/component/net/memberSet/actualMemberSet/MasterMemberSet".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
