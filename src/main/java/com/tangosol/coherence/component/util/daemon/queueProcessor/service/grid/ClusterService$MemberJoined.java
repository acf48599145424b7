/*
 * Carries a new member, its ClusterService version and an Accepted flag from the senior. On the
 * wire it is a presence flag, the member, the version through Grid$MemberConfigUpdate's value
 * codec, then Accepted, and read must take the fields in exactly the order write puts them. On
 * receipt the message counts only when this member knows itself and the sender is the oldest
 * member. If it names this member and Accepted is set, the service marks itself joined, tells the
 * TcpRing about every other member and starts accepting clients. For any other member it registers
 * the member through ensureMember and marks it joined once Accepted is set.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.memberSet.actualMemberSet.MasterMemberSet;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$MemberConfigUpdate;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;

import java.io.IOException;
import java.util.Iterator;

/**
 * Sent by the senior to the other members about a new member: first when it is admitted,
 * so that they know it, then, with Accepted set, when it has joined; the new member itself then
 * starts accepting clients.
 */
public class ClusterService$MemberJoined
        extends com.tangosol.coherence.component.net.Message
    {
    // ---- Fields declarations ----

    // The new member.
    private Member __m_Member;

    // The new member's ClusterService version.
    private String __m_ServiceVersion;

    // True once the new member has joined.
    private boolean __m_Accepted;

    // Default constructor
    public ClusterService$MemberJoined()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$MemberJoined(String sName, Component compParent, boolean fInit)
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

        setMessageType(47);

        set_Constructed(true);
        }

    public Member getMember()
        {
        return __m_Member;
        }

    public void setMember(Member value)
        {
        __m_Member = value;
        }

    public String getServiceVersion()
        {
        return __m_ServiceVersion;
        }

    public void setServiceVersion(String value)
        {
        __m_ServiceVersion = value;
        }

    public boolean isAccepted()
        {
        return __m_Accepted;
        }

    public void setAccepted(boolean value)
        {
        __m_Accepted = value;
        }

    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        super.read(input);
        // The flag comes from write's null test on the member; when it is false no member is read
        // and Member stays null.
        if (input.readBoolean())
            {
            Member member = new Member();
            member.read(input);
            setMember(member);
            }
        // Uses the same codec that write uses through writeValue, so the two calls must stay
        // paired.
        setServiceVersion((String) Grid$MemberConfigUpdate.readValue(input));
        setAccepted(input.readBoolean());
        }

    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.write(output);
        output.writeBoolean(getMember() != null);
        if (getMember() != null)
            {
            getMember().write(output);
            }
        Grid$MemberConfigUpdate.writeValue(output, getServiceVersion());
        output.writeBoolean(isAccepted());
        }

    public void onReceived()
        {
        super.onReceived();

        ClusterService service = (ClusterService) getService();
        MasterMemberSet setMember  = service.getClusterMemberSet();
        Member          memberThis = setMember.getThisMember();
        Member          member     = getMember();
        // Only the oldest member's word counts. For example, with member 1 oldest, a copy sent by
        // member 5 returns here without changing anything.
        if (memberThis == null || !getFromMember().equals(setMember.getOldestMember()))
            {
            return;
            }

        if (member.equals(memberThis))
            {
            // The isAcceptingClients test makes a repeated accepted message do nothing. The ring
            // notifications therefore run only while that flag is still false.
            if (isAccepted() && !service.isAcceptingClients())
                {
                service.getServiceMemberSet().setServiceJoined(memberThis.getId());
                for (Iterator iter = setMember.iterator(); iter.hasNext(); )
                    {
                    // The reference test skips this member's own entry in the set, so the ring
                    // hears only about the others.
                    Member memberOther = (Member) iter.next();
                    if (memberOther != memberThis)
                        {
                        service.getTcpRing().onMemberJoined(memberOther);
                        }
                    }
                // Set last, after this member is marked joined and the ring has been told about
                // the others.
                service.setAcceptingClients(true);
                }
            }
        else
            {
            // The Member that ensureMember returns replaces the deserialized one, so the id marked
            // joined below is taken from it.
            member = service.ensureMember(member, getServiceVersion());
            if (isAccepted())
                {
                service.getServiceMemberSet().setServiceJoined(member.getId());
                }
            }
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$MemberJoined.class;
        }
    }
