package com.tangosol.net;

import java.util.EventListener;
import java.util.EventObject;

/**
 * A member joined, is leaving or left a service.
 */
public class MemberEvent
        extends EventObject
    {
    public static final int MEMBER_JOINED  = 1;
    public static final int MEMBER_LEAVING = 2;
    public static final int MEMBER_LEFT    = 3;

    /**
    * @param source  the service the event belongs to
    * @param nId     MEMBER_JOINED, MEMBER_LEAVING or MEMBER_LEFT
    * @param member  the member concerned
    */
    public MemberEvent(Object source, int nId, Member member)
        {
        super(source);
        m_nId    = nId;
        m_member = member;
        }

    /**
    * Return MEMBER_JOINED, MEMBER_LEAVING or MEMBER_LEFT.
    */
    public int getId()
        {
        return m_nId;
        }

    /**
    * Return the member that joined, is leaving or left.
    */
    public Member getMember()
        {
        return m_member;
        }

    /**
    * Return the service the event belongs to (its source).
    */
    public Service getService()
        {
        // The source must be a Service, or this cast fails.
        return (Service) getSource();
        }

    /**
    * Return true if the member concerned is this process's own member.
    */
    public boolean isLocal()
        {
        Cluster cluster = getService().getCluster();
        // False when the service has no cluster or the event has no member; members compare by
        // equals, not identity.
        return cluster != null && m_member != null && m_member.equals(cluster.getLocalMember());
        }

    /**
    * Deliver this event to the listener's method for its kind.
    */
    public void dispatch(EventListener listener)
        {
        // A listener that is not a MemberListener fails here with a ClassCastException.
        MemberListener target = (MemberListener) listener;
        switch (m_nId)
            {
            case MEMBER_JOINED:
                target.memberJoined(this);
                break;
            case MEMBER_LEAVING:
                target.memberLeaving(this);
                break;
            case MEMBER_LEFT:
                target.memberLeft(this);
                break;
            default:
                // Ids are checked only here, not in the constructor, so an unknown id fails at
                // delivery.
                throw new IllegalStateException("Unknown member event " + m_nId);
            }
        }

    private final int    m_nId;
    private final Member m_member;
    }
