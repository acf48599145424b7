/*
 * Carries the id and UUID of a departed member plus a Request flag. They go on the wire as an int,
 * the external form of the UUID and a boolean, and read takes them in that order. onReceived looks
 * up the member by id and drops the message when this member is unset, the id is unknown or the
 * UUID does not match. It then stops this service, confirms a request or applies a notice,
 * depending on who left and who sent it.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.memberSet.actualMemberSet.MasterMemberSet;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;
import com.tangosol.util.UUID;

import java.io.IOException;

/**
 * Tells that a member left the cluster (ClusterService.doMemberLeft); with Request set it
 * asks a witness to confirm that the member is gone (ClusterService.verifyMemberLeft).
 */
public class ClusterService$MemberLeft
        extends com.tangosol.coherence.component.net.Message
    {
    // ---- Fields declarations ----

    // The id of the departed member.
    private int __m_MemberId;

    // The UID of the departed member.
    private UUID __m_MemberUID;

    // True when this asks for a confirmation.
    private boolean __m_Request;

    // Default constructor
    public ClusterService$MemberLeft()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$MemberLeft(String sName, Component compParent, boolean fInit)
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

        setMessageType(50);

        set_Constructed(true);
        }

    public int getMemberId()
        {
        return __m_MemberId;
        }

    public void setMemberId(int value)
        {
        __m_MemberId = value;
        }

    public UUID getMemberUID()
        {
        return __m_MemberUID;
        }

    public void setMemberUID(UUID value)
        {
        __m_MemberUID = value;
        }

    public boolean isRequest()
        {
        return __m_Request;
        }

    public void setRequest(boolean value)
        {
        __m_Request = value;
        }

    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        super.read(input);
        setMemberId(input.readInt());
        UUID uidMemberUID = new UUID();
        uidMemberUID.readExternal(input);
        setMemberUID(uidMemberUID);
        // Request is read last, matching the order write uses.
        setRequest(input.readBoolean());
        }

    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.write(output);
        output.writeInt(getMemberId());
        getMemberUID().writeExternal(output);
        output.writeBoolean(isRequest());
        }

    public void onReceived()
        {
        super.onReceived();

        ClusterService service = (ClusterService) getService();
        MasterMemberSet setMember  = service.getClusterMemberSet();
        Member          memberThis = setMember.getThisMember();
        Member          member     = setMember.getMember(getMemberId());
        if (memberThis == null || member == null || !member.getUid32().equals(getMemberUID()))
            {
            // unknown or already gone
            return;
            }

        Member memberFrom   = getFromMember();
        Member memberSenior = setMember.getOldestMember();
        // When the departed member is this one, a plain notice stops the cluster service. A
        // request about this member falls through and does nothing.
        if (member == memberThis)
            {
            if (!isRequest())
                {
                _trace("This member has been removed from the cluster by " + memberFrom
                    + "; stopping cluster service.", 1);
                service.onStopRunning();
                }
            }
        else if (isRequest())
            {
            // confirm only what this member sees as well
            if (service.isHeuristicallyDead(member))
                {
                // Runs only when this member also judges the other one dead; otherwise the request
                // gets no action here.
                service.doMemberLeft(member);
                }
            }
        else if (memberThis == memberSenior || memberFrom.equals(memberSenior) || memberFrom.equals(member))
            {
            // A notice is applied when this member is the senior, when the sender is the senior,
            // or when the sender is the departed member itself. With member 1 senior and this
            // being member 4, a notice from member 2 about member 3 is dropped, while the same
            // notice from member 1 is applied.
            service.doMemberLeft(member);
            }
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$MemberLeft.class;
        }
    }
