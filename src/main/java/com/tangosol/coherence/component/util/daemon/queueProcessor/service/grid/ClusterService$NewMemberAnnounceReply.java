/*
 * Carries the senior's answer to an announcing member and moves that member from announcing to
 * joining. The senior sets the new member and its own clock reading. write and read put them after
 * the base fields in a fixed order: a presence flag, the member if the flag is true, then the
 * timestamp. A receiver acts only if it is still in STATE_ANNOUNCE and its announce member matches
 * the named member by Uid32. It then stores a clock offset, makes its announce member the request
 * member, restarts the broadcast schedule and sends a NewMemberTimestampRequest.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Cluster;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;
import com.tangosol.util.Base;

import java.io.IOException;

/**
 * The senior's answer to a NewMemberAnnounce; broadcast, naming the new member. The new
 * member moves on to request its id.
 */
public class ClusterService$NewMemberAnnounceReply
        extends com.tangosol.coherence.component.net.message.DiscoveryMessage
    {
    // ---- Fields declarations ----

    // The announcing member this reply is for.
    private Member __m_NewMember;

    // The senior's cluster time when it replied.
    private long __m_SeniorTimestamp;

    // Default constructor
    public ClusterService$NewMemberAnnounceReply()
        {
        // Passing fInit as true makes the default constructor run __init, so a message built this
        // way already has its message type set.
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$NewMemberAnnounceReply(String sName, Component compParent, boolean fInit)
        {
        // false is passed up so that initialization happens here instead, and only when the caller
        // asked for it.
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

        setMessageType(34);

        set_Constructed(true);
        }

    public Member getNewMember()
        {
        return __m_NewMember;
        }

    public void setNewMember(Member value)
        {
        __m_NewMember = value;
        }

    public long getSeniorTimestamp()
        {
        return __m_SeniorTimestamp;
        }

    public void setSeniorTimestamp(long value)
        {
        __m_SeniorTimestamp = value;
        }

    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        super.read(input);
        // The flag mirrors write: if it is false no member follows, the new member stays null, and
        // isForThisMember then treats the message as meant for no one.
        if (input.readBoolean())
            {
            Member member = new Member();
            member.read(input);
            setNewMember(member);
            }
        // The timestamp is read last because write puts it after the optional member; changing the
        // order on one side only would misread the stream.
        setSeniorTimestamp(input.readLong());
        }

    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.write(output);
        output.writeBoolean(getNewMember() != null);
        if (getNewMember() != null)
            {
            getNewMember().write(output);
            }
        output.writeLong(getSeniorTimestamp());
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
        // Replies to a member that is already joining, and replies meant for another announcer
        // seen on the broadcast, are dropped. Once the state has moved on, duplicate replies are
        // dropped as well.
        if (service.getState() != ClusterService.STATE_ANNOUNCE || !isForThisMember(service))
            {
            return;
            }

        Cluster cluster    = (Cluster) service.getCluster();
        Member  memberThis = service.getAnnounceMember();
        // One reading of the local clock serves both the offset and the timestamp request, so the
        // two agree.
        long    ldtNow     = Base.getSafeTimeMillis();

        // Before requesting an id, the announce member records the publisher's preferred packet
        // length and the UDP port of the preferred listener.
        memberThis.setPreferredPacketLength(cluster.getPublisher().getPreferredPacketLength());
        memberThis.setPreferredPort(cluster.getPreferredListener().getUdpSocket().getPort());

        // The adjustment is senior time minus local time. For example, a senior stamp of 10,500
        // received at local time 10,000 stores 500.
        service.setTimestampAdjustment(getSeniorTimestamp() - ldtNow);
        service.setRequestMember(memberThis);
        // Moving to STATE_JOINING with a zero counter and the next broadcast due now starts the id
        // requests at once. It also makes the state check above drop any later reply to this
        // announce.
        service.setState(ClusterService.STATE_JOINING);
        service.setBroadcastCounter(0);
        service.setBroadcastNextMillis(ldtNow);

        // refine the cluster time with a round trip
        ClusterService$NewMemberTimestampRequest msg = (ClusterService$NewMemberTimestampRequest)
            service.instantiateMessage("NewMemberTimestampRequest");
        msg.setFromMember(memberThis);
        // The request carries its send time so that the round trip can be measured when the answer
        // arrives.
        msg.setRequestMillis(ldtNow);
        service.send(msg);
        }

    // a broadcast reply is meant for the member it names
    private boolean isForThisMember(ClusterService service)
        {
        Member memberNew  = getNewMember();
        Member memberThis = service.getAnnounceMember();
        // Both members must be non-null and are matched by Uid32, whatever object the member was
        // read into.
        return memberNew != null && memberThis != null
            && memberNew.getUid32().equals(memberThis.getUid32());
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$NewMemberAnnounceReply.class;
        }
    }
