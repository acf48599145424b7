/*
 * Tells an announcing member that the senior is not admitting new members right now. It carries
 * only the named member, written as a presence flag followed by the member if there is one. A
 * receiver acts only if it is still in STATE_ANNOUNCE and its announce member matches the named
 * member by Uid32. It then resets its broadcast counter with a reason text, restarting its count
 * of announce attempts. Every other receiver ignores the message.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;

import java.io.IOException;

/**
 * The senior's answer to a NewMemberAnnounce while the membership is suspended; the new
 * member keeps announcing.
 */
public class ClusterService$NewMemberAnnounceWait
        extends com.tangosol.coherence.component.net.message.DiscoveryMessage
    {
    // ---- Fields declarations ----

    // The announcing member this reply is for.
    private Member __m_NewMember;

    // Default constructor
    public ClusterService$NewMemberAnnounceWait()
        {
        // Passing fInit as true makes the default constructor run __init, which sets the message
        // type.
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$NewMemberAnnounceWait(String sName, Component compParent, boolean fInit)
        {
        // false is passed up so that __init runs here, and only when fInit asks for it.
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

        setMessageType(35);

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

    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        super.read(input);
        // A false flag leaves the new member null, so isForThisMember returns false and the
        // message is ignored.
        if (input.readBoolean())
            {
            Member member = new Member();
            member.read(input);
            setNewMember(member);
            }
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
        // A wait that arrives after this member has moved past announcing is dropped, so it cannot
        // touch the counter of a later stage.
        if (service.getState() == ClusterService.STATE_ANNOUNCE && isForThisMember(service))
            {
            service.resetBroadcastCounter("the senior member does not accept new members at this time", null);
            }
        }

    // a broadcast reply is meant for the member it names
    private boolean isForThisMember(ClusterService service)
        {
        Member memberNew  = getNewMember();
        Member memberThis = service.getAnnounceMember();
        // Because the message is broadcast, every announcing member sees it; matching on Uid32
        // keeps all but the named member from resetting their counters.
        return memberNew != null && memberThis != null
            && memberNew.getUid32().equals(memberThis.getUid32());
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$NewMemberAnnounceWait.class;
        }
    }
