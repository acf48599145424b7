/*
 * Keeps each member's service data in four HashMaps keyed by member id, alongside the members
 * inherited from ActualMemberSet. A missing entry reads back as 0, 0L or null. The setters write
 * only their map: they neither add the Member nor check that it belongs to the set. remove and
 * clear drop the entries, so a reused id starts without old state. Every map access is
 * synchronized on the set itself.
 */
package com.tangosol.coherence.component.net.memberSet.actualMemberSet;

import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.memberSet.ActualMemberSet;

/**
 * The Members running one service, with each member's service state (joining, joined,
 * leaving), service join time, service version and member configuration map.
 */
public class ServiceMemberSet
        extends ActualMemberSet
    {
    // ---- Fields declarations ----

    /**
     * Service states of a member.
     */
    public static final int MEMBER_JOINING = 1;
    /**
     * The states are distinct and nonzero, so 0 from getState means no state has been recorded;
     * formatState prints that as NONE.
     */
    public static final int MEMBER_JOINED  = 2;
    public static final int MEMBER_LEAVING = 3;

    // per member id: service state
    private java.util.Map __m_State = new java.util.HashMap();

    // per member id: service join time
    private java.util.Map __m_ServiceJoinTime = new java.util.HashMap();

    // per member id: service version
    private java.util.Map __m_ServiceVersion = new java.util.HashMap();

    // per member id: member configuration map
    private java.util.Map __m_MemberConfigMap = new java.util.HashMap();

    // Default constructor
    public ServiceMemberSet()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public ServiceMemberSet(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static com.tangosol.coherence.Component get_Instance()
        {
        return new ServiceMemberSet();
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

    /**
     * The service state of the member (0 when unknown).
     */
    public synchronized int getState(int nId)
        {
        // Keys are boxed ids and HashMap compares them with equals, so a fresh Integer.valueOf
        // finds the stored entry.
        Integer IState = (Integer) __m_State.get(Integer.valueOf(nId));
        return IState == null ? 0 : IState.intValue();
        }

    public synchronized void setState(int nId, int nState)
        {
        __m_State.put(Integer.valueOf(nId), Integer.valueOf(nState));
        }

    public void setServiceJoining(int nId)
        {
        setState(nId, MEMBER_JOINING);
        }

    public void setServiceJoined(int nId)
        {
        setState(nId, MEMBER_JOINED);
        }

    public void setServiceLeaving(int nId)
        {
        setState(nId, MEMBER_LEAVING);
        }

    /**
     * With no recorded state, a member is neither joined nor leaving. For example, id 4 never set
     * gives getState 0, so both checks return false.
     */
    public boolean isServiceJoined(int nId)
        {
        return getState(nId) == MEMBER_JOINED;
        }

    public boolean isServiceLeaving(int nId)
        {
        return getState(nId) == MEMBER_LEAVING;
        }

    /**
     * When the member joined the service (0 when unknown).
     */
    public synchronized long getServiceJoinTime(int nId)
        {
        Long LTime = (Long) __m_ServiceJoinTime.get(Integer.valueOf(nId));
        // A member with no recorded join time reads as 0L. In getOldestMember that sorts before
        // any real time, so such a member is picked as oldest.
        return LTime == null ? 0L : LTime.longValue();
        }

    public synchronized void setServiceJoinTime(int nId, long ldt)
        {
        __m_ServiceJoinTime.put(Integer.valueOf(nId), Long.valueOf(ldt));
        }

    public synchronized String getServiceVersion(int nId)
        {
        // Returns null when no version has been recorded for the id.
        return (String) __m_ServiceVersion.get(Integer.valueOf(nId));
        }

    public synchronized void setServiceVersion(int nId, String sVersion)
        {
        __m_ServiceVersion.put(Integer.valueOf(nId), sVersion);
        }

    /**
     * The configuration map of the member, or null if it has none.
     */
    public synchronized java.util.Map getMemberConfigMap(int nId)
        {
        return (java.util.Map) __m_MemberConfigMap.get(Integer.valueOf(nId));
        }

    /**
     * The configuration map of the member, made on first use.
     */
    public synchronized com.tangosol.util.ObservableMap ensureMemberConfigMap(int nId)
        {
        Integer IId = Integer.valueOf(nId);
        // Only this method puts values into the config map, so each stored value is an
        // ObservableHashMap and this cast holds.
        com.tangosol.util.ObservableMap map = (com.tangosol.util.ObservableMap) __m_MemberConfigMap.get(IId);
        if (map == null)
            {
            map = new com.tangosol.util.ObservableHashMap();
            __m_MemberConfigMap.put(IId, map);
            }
        return map;
        }

    /**
     * The Member that joined the service first (the lower id on a tie).
     */
    public synchronized Member getOldestMember()
        {
        Member memberOldest = null;
        // The first Member is taken through the null check whatever its time. After that, only a
        // strictly earlier time replaces it, so the earlier-iterated member wins a tie. For
        // example, member 3 at 500 then member 5 at 200 gives 5.
        long   ldtOldest    = Long.MAX_VALUE;
        for (java.util.Iterator iter = iterator(); iter.hasNext(); )
            {
            Member member = (Member) iter.next();
            // This call re-enters the monitor already held, which Java allows because synchronized
            // is reentrant.
            long   ldt    = getServiceJoinTime(member.getId());
            if (memberOldest == null || ldt < ldtOldest)
                {
                memberOldest = member;
                ldtOldest    = ldt;
                }
            }
        return memberOldest;
        }

    /**
     * Removing a Member drops its service state, join time, version and configuration.
     */
    public synchronized boolean remove(Object o)
        {
        // Entries are dropped only when the Member was actually in the set. Removing an absent
        // Member leaves any entries under its id in place.
        if (super.remove(o))
            {
            Integer IId = Integer.valueOf(((Member) o).getId());
            __m_State.remove(IId);
            __m_ServiceJoinTime.remove(IId);
            __m_ServiceVersion.remove(IId);
            __m_MemberConfigMap.remove(IId);
            return true;
            }
        return false;
        }

    public synchronized void clear()
        {
        // Clears the members and all four maps together, so no per-id data outlives the set's
        // contents.
        super.clear();
        __m_State.clear();
        __m_ServiceJoinTime.clear();
        __m_ServiceVersion.clear();
        __m_MemberConfigMap.clear();
        }

    public synchronized String toString()
        {
        StringBuilder sb = new StringBuilder("ServiceMemberSet(");
        for (java.util.Iterator iter = iterator(); iter.hasNext(); )
            {
            Member member = (Member) iter.next();
            int    nId    = member.getId();
            // A member with no recorded join time prints as the epoch, because 0L becomes
            // Timestamp(0).
            sb.append("\n  Member(Id=").append(nId)
              .append(", JoinTime=").append(new java.sql.Timestamp(getServiceJoinTime(nId)))
              .append(", Version=").append(getServiceVersion(nId))
              .append(", State=").append(formatState(getState(nId)))
              .append(')');
            }
        return sb.append(')').toString();
        }

    private static String formatState(int nState)
        {
        switch (nState)
            {
            case MEMBER_JOINING: return "JOINING";
            case MEMBER_JOINED:  return "JOINED";
            case MEMBER_LEAVING: return "LEAVING";
            // Covers 0 (no state recorded) and any value other than the three constants.
            default:             return "NONE";
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            // The slashes become dots to form the binary class name. A lookup failure is rethrown
            // as NoClassDefFoundError with the same message.
            return Class.forName("com.tangosol.coherence/component/net/memberSet/actualMemberSet/ServiceMemberSet".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
