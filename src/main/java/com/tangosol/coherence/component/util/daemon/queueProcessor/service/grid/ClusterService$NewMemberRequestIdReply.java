/*
 * Carries the id and join time the senior assigned, plus the senior's service version, and turns
 * the requester into a member. It is written as a presence flag, the member if there is one, then
 * the version through the MemberConfigUpdate helper. A receiver acts only if it is in
 * STATE_JOINING, its announce member matches by Uid32, and it has no this-member yet. It then
 * copies the id and timestamp into its request member and adds that member to the master set as
 * this member. Finally it resets the broadcast counter, registers the senior and sends the senior
 * a NewMemberAcceptId.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.memberSet.actualMemberSet.MasterMemberSet;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$MemberConfigUpdate;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;

import java.io.IOException;

/**
 * The senior's admission of a new member: carries its id and join time. The new member
 * becomes a member and asks the senior to accept its id (NewMemberAcceptId).
 */
public class ClusterService$NewMemberRequestIdReply
        extends com.tangosol.coherence.component.net.message.DiscoveryMessage
    {
    // ---- Fields declarations ----

    // The admitted member with its id and timestamp.
    private Member __m_NewMember;

    // The senior's ClusterService version.
    private String __m_ServiceVersion;

    // Default constructor
    public ClusterService$NewMemberRequestIdReply()
        {
        // Passing fInit as true makes the default constructor run __init, which sets the message
        // type.
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$NewMemberRequestIdReply(String sName, Component compParent, boolean fInit)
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

        setMessageType(37);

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

    public String getServiceVersion()
        {
        return __m_ServiceVersion;
        }

    public void setServiceVersion(String value)
        {
        __m_ServiceVersion = value;
        }

    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        super.read(input);
        if (input.readBoolean())
            {
            Member member = new Member();
            member.read(input);
            setNewMember(member);
            }
        // The version is read with the same helper that write uses, after the optional member.
        setServiceVersion((String) Grid$MemberConfigUpdate.readValue(input));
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
        Grid$MemberConfigUpdate.writeValue(output, getServiceVersion());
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
        if (service.getState() != ClusterService.STATE_JOINING || !isForThisMember(service)
                || setMember.getThisMember() != null)
            {
            return;
            }

        // The request member is the announce member stored when the announce reply was handled, so
        // the id lands on the same object that the match check reads.
        Member memberThis   = service.getRequestMember();
        Member memberSenior = getFromMember();
        // Only the id and timestamp are copied from the reply; the other fields of the local
        // member keep their values.
        memberThis.setId(getNewMember().getId());
        memberThis.setTimestamp(getNewMember().getTimestamp());
        // The member is added to the set before it is made this member.
        setMember.add(memberThis);
        setMember.setThisMember(memberThis);
        service.setBroadcastCounter(0);

        // The value returned by ensureMember replaces the sender, so the accept goes to the member
        // object that the service holds.
        memberSenior = service.ensureMember(memberSenior, getServiceVersion());

        ClusterService$NewMemberAcceptId msg = (ClusterService$NewMemberAcceptId)
            service.instantiateMessage("NewMemberAcceptId");
        // The accept is addressed to the senior alone, not broadcast.
        msg.addToMember(memberSenior);
        service.send(msg);
        }

    // a broadcast reply is meant for the member it names
    private boolean isForThisMember(ClusterService service)
        {
        Member memberNew  = getNewMember();
        Member memberThis = service.getAnnounceMember();
        return memberNew != null && memberThis != null
            && memberNew.getUid32().equals(memberThis.getUid32());
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$NewMemberRequestIdReply.class;
        }
    }
