/*
 * Carries a joining member's request for a member id together with the settings the senior checks,
 * and holds the senior's decision logic. write and read use one fixed order: attempt counter,
 * attempt limit, max packet size, service version, WKA flag, then a length-prefixed byte block
 * taken from the sender service's broadcast timestamp. Only the oldest member of a joined cluster
 * that accepts clients answers. A member already in the set gets its id again; a packet-size or
 * WKA mismatch gets a reject; suspended membership or failed validation gets a wait. Otherwise the
 * member is inducted, announced to the others and sent its id.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.MemberSet;
import com.tangosol.coherence.component.net.memberSet.actualMemberSet.MasterMemberSet;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$MemberConfigUpdate;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;
import com.tangosol.util.Binary;

import java.io.IOException;

/**
 * Broadcast by a joining member to ask the senior for a member id
 * (ClusterService.onTimerJoining). The senior admits it (NewMemberRequestIdReply), rejects it
 * (NewMemberRequestIdReject) or asks it to wait (NewMemberRequestIdWait).
 */
public class ClusterService$NewMemberRequestId
        extends com.tangosol.coherence.component.net.message.DiscoveryMessage
    {
    // ---- Fields declarations ----

    // The number of this attempt.
    private int __m_AttemptCounter;

    // The number of attempts before announcing again.
    private int __m_AttemptLimit;

    // The requester's maximum packet size.
    private int __m_MaxPacketSize;

    // The requester's ClusterService version.
    private String __m_ServiceVersion;

    // True if the requester uses well-known addresses.
    private boolean __m_WkaEnabled;

    // The requester's licence data (ClusterService.getBroadcastTimestamp).
    private Binary __m_BroadcastTimestamp;

    // Default constructor
    public ClusterService$NewMemberRequestId()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$NewMemberRequestId(String sName, Component compParent, boolean fInit)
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

        setMessageType(36);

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

    public int getMaxPacketSize()
        {
        return __m_MaxPacketSize;
        }

    public void setMaxPacketSize(int value)
        {
        __m_MaxPacketSize = value;
        }

    public String getServiceVersion()
        {
        return __m_ServiceVersion;
        }

    public void setServiceVersion(String value)
        {
        __m_ServiceVersion = value;
        }

    public boolean isWkaEnabled()
        {
        return __m_WkaEnabled;
        }

    public void setWkaEnabled(boolean value)
        {
        __m_WkaEnabled = value;
        }

    /**
     * There is no setter: read fills this field directly, while write takes its bytes from the
     * service rather than from this field.
     */
    public Binary getBroadcastTimestamp()
        {
        return __m_BroadcastTimestamp;
        }

    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        super.read(input);
        setAttemptCounter(input.readInt());
        setAttemptLimit(input.readInt());
        setMaxPacketSize(input.readInt());
        // The version must go through the same helper on both sides so that the encoding matches.
        setServiceVersion((String) Grid$MemberConfigUpdate.readValue(input));
        setWkaEnabled(input.readBoolean());

        // The length prefix sizes the array, and readFully requires that many bytes to be present.
        byte[] ab = new byte[input.readInt()];
        input.readFully(ab);
        __m_BroadcastTimestamp = new Binary(ab);
        }

    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.write(output);
        output.writeInt(getAttemptCounter());
        output.writeInt(getAttemptLimit());
        output.writeInt(getMaxPacketSize());
        Grid$MemberConfigUpdate.writeValue(output, getServiceVersion());
        output.writeBoolean(isWkaEnabled());

        // this member's licence data, for the senior's ClusterService.resetBroadcastCounter
        byte[] ab = ((ClusterService) getService()).getBroadcastTimestamp().toByteArray();
        // The length goes first so that read can size its array; an empty block is written as the
        // length alone.
        output.writeInt(ab.length);
        output.write(ab);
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
        MasterMemberSet setMember = service.getClusterMemberSet();
        Member          memberNew = getFromMember();
        // Only the senior answers, so the other members that see the broadcast stay silent and the
        // requester gets a single answer. A request with no sender, or one from this member
        // itself, is ignored.
        if (service.getState() != ClusterService.STATE_JOINED || !service.isAcceptingClients()
                || setMember.getThisMember() != setMember.getOldestMember()
                || memberNew == null || memberNew.equals(setMember.getThisMember()))
            {
            // (a member of another cluster name is answered too: induct rejects it)
            return;
            }

        // The Uid32 lookup finds a member already inducted on an earlier attempt. Replying with
        // that stored member resends the same id rather than inducting the member twice.
        Member memberKnown = setMember.getMember(memberNew.getUid32());
        if (memberKnown != null)
            {
            // a repeated request
            reply(service, memberKnown);
            return;
            }

        // The checks run in order and the first failure decides: packet size, then WKA, then
        // suspension or validation, and only then the broadcast-counter step and induct.
        int nReject;
        if (getMaxPacketSize() != service.getReceiverMaxPacketSize())
            {
            // For example, a requester whose max packet size differs from this receiver's is
            // rejected here, even if everything else matches.
            nReject = MasterMemberSet.MAX_MEMBERS + ClusterService.REJECT_PACKET_MAX;
            }
        else if (isWkaEnabled() != service.isWkaEnabled())
            {
            nReject = MasterMemberSet.MAX_MEMBERS + ClusterService.REJECT_WKA;
            }
        else if (service.isMembershipSuspended() || !service.validateNewMember(memberNew))
            {
            // A wait leaves the member set unchanged. The requester keeps asking and is checked
            // again from the top on its next request.
            ClusterService$NewMemberRequestIdWait msg = (ClusterService$NewMemberRequestIdWait)
                service.instantiateMessage("NewMemberRequestIdWait");
            msg.setNewMember(memberNew);
            service.send(msg);
            return;
            }
        else
            {
            try
                {
                // This runs before induct, so if the requester's bytes cannot be read, handling
                // ends with no reply and no induction.
                service.resetBroadcastCounter(getBroadcastTimestamp().getBufferInput(), false);
                }
            catch (IOException e)
                {
                // unreadable licence data: sent with another protocol
                return;
                }

            // the join time is the cluster time of the admission
            memberNew.setTimestamp(service.getTimestamp());
            // A positive result from induct is sent as the rejection reason. The timestamp is set
            // beforehand, so an inducted member carries its join time.
            nReject = setMember.induct(memberNew, service);
            }

        // Every rejection, whether from the packet check, the WKA check or induct, ends here in a
        // single reject that names the requester.
        if (nReject > 0)
            {
            ClusterService$NewMemberRequestIdReject msg = (ClusterService$NewMemberRequestIdReject)
                service.instantiateMessage("NewMemberRequestIdReject");
            msg.setNewMember(memberNew);
            msg.setReason(nReject);
            service.send(msg);
            return;
            }

        // The others set is taken before ensureMember registers the new member.
        MemberSet setOthers = service.getOthersMemberSet();
        // The new member is registered with the service version it reported in the request.
        service.ensureMember(memberNew, getServiceVersion());

        // let the other members know the new one before it contacts them
        if (!setOthers.isEmpty())
            {
            ClusterService$MemberJoined msg = (ClusterService$MemberJoined)
                service.instantiateMessage("MemberJoined");
            msg.setToMemberSet(setOthers);
            msg.setMember(memberNew);
            msg.setServiceVersion(getServiceVersion());
            service.send(msg);
            }

        // The id reply is sent after MemberJoined.
        reply(service, memberNew);
        }

    /**
     * Builds the id reply for a member. The member passed in supplies the id and timestamp, and
     * the attached version is this service's own, not the requester's.
     */
    private void reply(ClusterService service, Member memberNew)
        {
        ClusterService$NewMemberRequestIdReply msg = (ClusterService$NewMemberRequestIdReply)
            service.instantiateMessage("NewMemberRequestIdReply");
        msg.setNewMember(memberNew);
        msg.setServiceVersion(service.getServiceVersion());
        service.send(msg);
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$NewMemberRequestId.class;
        }
    }
