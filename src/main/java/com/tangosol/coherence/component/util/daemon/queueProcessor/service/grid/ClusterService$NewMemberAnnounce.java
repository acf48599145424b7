package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.memberSet.actualMemberSet.MasterMemberSet;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;
import com.tangosol.util.Base;

import java.io.IOException;

/**
 * Broadcast by a member that looks for a cluster to join (ClusterService.onTimerAnnouncing).
 * The senior answers with NewMemberAnnounceReply (or NewMemberAnnounceWait).
 */
public class ClusterService$NewMemberAnnounce
        extends com.tangosol.coherence.component.net.message.DiscoveryMessage
    {
    // ---- Fields declarations ----

    // The number of this attempt.
    private int __m_AttemptCounter;

    // The number of attempts before a new cluster is formed.
    private int __m_AttemptLimit;

    // Default constructor
    public ClusterService$NewMemberAnnounce()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$NewMemberAnnounce(String sName, Component compParent, boolean fInit)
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

        // Message type 33 must stay distinct from the other discovery messages shown here (34 to
        // 39).
        setMessageType(33);

        set_Constructed(true);
        }

    public int getAttemptCounter()
        {
        return __m_AttemptCounter;
        }

    public void setAttemptCounter(int value)
        {
        __m_AttemptCounter = value;
        }

    public int getAttemptLimit()
        {
        return __m_AttemptLimit;
        }

    public void setAttemptLimit(int value)
        {
        __m_AttemptLimit = value;
        }

    /**
     * The fields are read in the order write() puts them out: the superclass fields first, then
     * the counter and the limit as 4-byte ints.
     */
    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        super.read(input);
        setAttemptCounter(input.readInt());
        setAttemptLimit(input.readInt());
        }

    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.write(output);
        output.writeInt(getAttemptCounter());
        output.writeInt(getAttemptLimit());
        }

    public void onReceived()
        {
        super.onReceived();

        if (isReadError())
            {
            // sent with another protocol
            return;
            }

        ClusterService service = (ClusterService) getService();
        Member memberFrom = getFromMember();
        Member memberThis = service.getAnnounceMember();
        // A sender that cannot be resolved, or our own announce coming back to us, is ignored.
        if (memberFrom == null || memberFrom.equals(memberThis))
            {
            // our own broadcast
            return;
            }

        switch (service.getState())
            {
            // A member that is still announcing never answers. It only decides whether to defer to
            // the other announcer.
            case ClusterService.STATE_ANNOUNCE:
                // two members announce at once: the younger one waits for the older one
                // of its cluster to form the cluster
                if (Base.equals(service.getClusterName(), getClusterName())
                    && (memberFrom.getTimestamp() < memberThis.getTimestamp()
                        || (memberFrom.getTimestamp() == memberThis.getTimestamp()
                            && memberFrom.getUid32().compareTo(memberThis.getUid32()) < 0)))
                    {
                    // Restarting the count keeps this member from reaching AttemptLimit and
                    // forming a cluster of its own while an older one is still announcing.
                    service.resetBroadcastCounter("the presence of an older member that is announcing", null);
                    }
                break;

            case ClusterService.STATE_JOINED:
                {
                // the senior answers a member of another cluster name too, so that its
                // request for an id gets the rejection (MasterMemberSet.induct)
                MasterMemberSet setMember = service.getClusterMemberSet();
                // Only the senior answers, and only while it accepts clients. If it stays silent,
                // the announcer keeps counting toward AttemptLimit.
                if (setMember.getThisMember() == setMember.getOldestMember() && service.isAcceptingClients())
                    {
                    if (service.isMembershipSuspended())
                        {
                        ClusterService$NewMemberAnnounceWait msg = (ClusterService$NewMemberAnnounceWait)
                            service.instantiateMessage("NewMemberAnnounceWait");
                        msg.setNewMember(memberFrom);
                        service.send(msg);
                        }
                    else
                        {
                        // The reply carries the senior's cluster time, which the new member uses
                        // to work out its clock offset.
                        ClusterService$NewMemberAnnounceReply msg = (ClusterService$NewMemberAnnounceReply)
                            service.instantiateMessage("NewMemberAnnounceReply");
                        msg.setNewMember(memberFrom);
                        msg.setSeniorTimestamp(service.getTimestamp());
                        service.send(msg);
                        }
                    }
                break;
                }

            default:
                break;
            }
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$NewMemberAnnounce.class;
        }
    }
