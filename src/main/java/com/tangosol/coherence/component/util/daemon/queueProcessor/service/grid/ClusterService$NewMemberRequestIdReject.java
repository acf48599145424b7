/*
 * Carries the senior's refusal of a joining member, with a reason code. It is written as a
 * presence flag, the member if there is one, then the reason as an int. A receiver acts only if it
 * is in STATE_ANNOUNCE or STATE_JOINING and its announce member matches the named member by Uid32.
 * It then hands the reason and the sending member to onMemberRejected. Every other receiver
 * ignores the message.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;

import java.io.IOException;

/**
 * The senior's refusal of a new member; the new member stops joining.
 */
public class ClusterService$NewMemberRequestIdReject
        extends com.tangosol.coherence.component.net.message.DiscoveryMessage
    {
    // ---- Fields declarations ----

    // The refused member.
    private Member __m_NewMember;

    // The reason: MAX_MEMBERS + a REJECT_* code, or a licence code.
    private int __m_Reason;

    // Default constructor
    public ClusterService$NewMemberRequestIdReject()
        {
        // Passing fInit as true makes the default constructor run __init, which sets the message
        // type.
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$NewMemberRequestIdReject(String sName, Component compParent, boolean fInit)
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

        setMessageType(38);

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

    public int getReason()
        {
        return __m_Reason;
        }

    public void setReason(int value)
        {
        __m_Reason = value;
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
        // The reason follows the optional member, in the same order that write uses.
        setReason(input.readInt());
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
        output.writeInt(getReason());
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
        int nState = service.getState();
        // STATE_ANNOUNCE is accepted as well as STATE_JOINING, so a rejection that arrives while
        // this member is still announcing is acted on too.
        if ((nState == ClusterService.STATE_ANNOUNCE || nState == ClusterService.STATE_JOINING)
                && isForThisMember(service))
            {
            // getFromMember is the member that sent the reject, and it is passed on with the
            // reason.
            service.onMemberRejected(getReason(), getFromMember());
            }
        }

    // a broadcast reply is meant for the member it names
    private boolean isForThisMember(ClusterService service)
        {
        Member memberNew  = getNewMember();
        Member memberThis = service.getAnnounceMember();
        // The match uses the announce member. Once the announce reply has been handled, this is
        // the same object as the request member.
        return memberNew != null && memberThis != null
            && memberNew.getUid32().equals(memberThis.getUid32());
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$NewMemberRequestIdReject.class;
        }
    }
