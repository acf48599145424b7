package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Member;

import java.util.Iterator;
import java.util.Set;

/**
 * Decides what the ClusterService does about members that timed out. With no
 * quorum policy configured every departure is allowed and the cluster is never
 * suspended.
 */
public class ClusterService$QuorumControl
        extends com.tangosol.coherence.component.Util
    {
    // Default constructor
    public ClusterService$QuorumControl()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$QuorumControl(String sName, Component compParent, boolean fInit)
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

        set_Constructed(true);
        }

    private ClusterService getService()
        {
        // The parent must be a ClusterService, or this cast throws ClassCastException.
        return (ClusterService) get_Parent();
        }

    /**
     * True while the policy holds the membership as it is.
     */
    public boolean isClusterSuspended()
        {
        // Always false here, so onMembersTimedOut removes every timed-out member except this one.
        return false;
        }

    public void onMemberJoined(Member member)
        {
        }

    public void onMemberLeft(Member member)
        {
        }

    /**
     * Members that failed to respond: remove all of them but this member, whose
     * fate the others decide.
     */
    public void onMembersTimedOut(Set setTimedOut)
        {
        // An empty set does nothing.
        ClusterService service    = getService();
        Member         memberThis = service.getThisMember();
        for (Iterator iter = setTimedOut.iterator(); iter.hasNext(); )
            {
            Member member = (Member) iter.next();
            // Suspension is checked per member, so members after a switch to suspended would be
            // kept.
            if (member != memberThis && !isClusterSuspended())
                {
                // Flagged as timed out before the service removes it.
                member.setTimedOut(true);
                service.doMemberLeft(member);
                }
            }
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$QuorumControl.class;
        }
    }
