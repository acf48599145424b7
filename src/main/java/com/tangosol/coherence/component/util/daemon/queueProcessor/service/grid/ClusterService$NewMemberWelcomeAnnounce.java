/*
 * Carries the senior the sender joined with (written only if present, behind a boolean flag) and
 * the sender's ClusterService version. Only a receiver that is the oldest member of its cluster
 * member set and equal to the named senior acts on it. That receiver finds the sender by UID among
 * its cluster members, marks it service-joined and sends a MemberJoined with the announced
 * version, flagged as accepted, to its other members. Any other receiver, or a message that failed
 * to parse, is ignored.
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
 * Broadcast by a welcomed member until the senior accepts it (ClusterService.onTimerRunning);
 * the senior then tells all members with a MemberJoined that the member has joined.
 */
public class ClusterService$NewMemberWelcomeAnnounce
        extends com.tangosol.coherence.component.net.message.DiscoveryMessage
    {
    // ---- Fields declarations ----

    // The senior the member joined with.
    private Member __m_SeniorMember;

    // The member's ClusterService version.
    private String __m_ServiceVersion;

    // Default constructor
    public ClusterService$NewMemberWelcomeAnnounce()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$NewMemberWelcomeAnnounce(String sName, Component compParent, boolean fInit)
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

        // Type 46 identifies the announce on receipt.
        setMessageType(46);

        set_Constructed(true);
        }

    public Member getSeniorMember()
        {
        return __m_SeniorMember;
        }

    public void setSeniorMember(Member value)
        {
        __m_SeniorMember = value;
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
        // With the flag false SeniorMember stays null, and the equals check in onReceived then
        // drops the message.
        if (input.readBoolean())
            {
            Member member = new Member();
            member.read(input);
            setSeniorMember(member);
            }
        // The version is read after the optional member, mirroring write.
        setServiceVersion((String) Grid$MemberConfigUpdate.readValue(input));
        }

    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.write(output);
        // The flag tells read whether a member follows; a null senior is sent as the flag alone.
        output.writeBoolean(getSeniorMember() != null);
        if (getSeniorMember() != null)
            {
            getSeniorMember().write(output);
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
        MasterMemberSet setMember  = service.getClusterMemberSet();
        Member          memberThis = setMember.getThisMember();
        Member          memberFrom = getFromMember();
        // Four conditions: this member is known, it is the oldest, it is the senior the sender
        // names, and the sender is known; an announce naming a different senior is dropped.
        if (memberThis == null || memberThis != setMember.getOldestMember()
                || !memberThis.equals(getSeniorMember()) || memberFrom == null)
            {
            return;
            }

        // Looked up by UID in this member's cluster set: an unknown UID yields null and nothing
        // happens, and this member itself is never announced.
        Member member = setMember.getMember(memberFrom.getUid32());
        if (member != null && member != memberThis)
            {
            // Marked locally before the MemberJoined goes out to the others.
            service.getServiceMemberSet().setServiceJoined(member.getId());

            ClusterService$MemberJoined msg = (ClusterService$MemberJoined)
                service.instantiateMessage("MemberJoined");
            msg.setToMemberSet(service.getOthersMemberSet());
            msg.setMember(member);
            // The version is passed on unchanged from the announcement.
            msg.setServiceVersion(getServiceVersion());
            msg.setAccepted(true);
            service.send(msg);
            }
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$NewMemberWelcomeAnnounce.class;
        }
    }
