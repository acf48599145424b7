package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.memberSet.actualMemberSet.MasterMemberSet;

/**
 * Sent by an admitted member to the senior; the senior answers with the members and
 * services of the cluster (ClusterService.doMemberAccept).
 */
public class ClusterService$NewMemberAcceptId
        extends com.tangosol.coherence.component.net.Message
    {
    // Default constructor
    public ClusterService$NewMemberAcceptId()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$NewMemberAcceptId(String sName, Component compParent, boolean fInit)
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

        // Type 40 is what identifies this message on the wire.
        setMessageType(40);

        set_Constructed(true);
        }

    public void onReceived()
        {
        super.onReceived();

        ClusterService service = (ClusterService) getService();
        MasterMemberSet setMember = service.getClusterMemberSet();
        Member          memberNew = getFromMember();
        // Only the senior answers, only for a sender already in the member set and not in the
        // deferred-accept set; any other sender gets no reply.
        if (setMember.getThisMember() == setMember.getOldestMember() && setMember.contains(memberNew)
                && !service.getDeferredAcceptMember().contains(memberNew))
            {
            service.doMemberAccept(memberNew);
            }
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$NewMemberAcceptId.class;
        }
    }
