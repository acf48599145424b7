/*
 * Names a culprit member, written as a presence flag followed by the member when one is set, and
 * read back the same way so that a missing culprit stays null. When delivered, the message is
 * ignored in these cases: it failed to read; this member, the sender or the culprit is unknown; or
 * the sender is in this member's own cluster set. Otherwise, when the culprit is this member or
 * the oldest member of its set, the cluster service is stopped through onStopRunning.
 * SeniorMemberPanic.onReceived is what creates and sends this message.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.memberSet.actualMemberSet.MasterMemberSet;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;

import java.io.IOException;

/**
 * Broadcast to stop the senior of another cluster island and its members.
 */
public class ClusterService$SeniorMemberKill
        extends com.tangosol.coherence.component.net.message.DiscoveryMessage
    {
    // ---- Fields declarations ----

    // The senior of the island to stop.
    private Member __m_CulpritMember;

    // Default constructor
    public ClusterService$SeniorMemberKill()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$SeniorMemberKill(String sName, Component compParent, boolean fInit)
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

        // Type 53 identifies this message on the wire.
        setMessageType(53);

        set_Constructed(true);
        }

    public Member getCulpritMember()
        {
        return __m_CulpritMember;
        }

    public void setCulpritMember(Member value)
        {
        __m_CulpritMember = value;
        }

    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        super.read(input);
        // A false flag leaves the culprit null, and onReceived then treats the message as having
        // nothing to act on.
        if (input.readBoolean())
            {
            Member member = new Member();
            member.read(input);
            setCulpritMember(member);
            }
        }

    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.write(output);
        // The flag must come before the member so that read knows whether a member follows.
        output.writeBoolean(getCulpritMember() != null);
        if (getCulpritMember() != null)
            {
            getCulpritMember().write(output);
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
        MasterMemberSet setMember  = service.getClusterMemberSet();
        Member          memberThis = setMember.getThisMember();
        Member          memberFrom = getFromMember();
        Member          culprit    = getCulpritMember();
        // A sender found in this member's own set is on the same island, so the kill is not aimed
        // here. A null this-member, for example before joining, also ends here.
        if (memberThis == null || memberFrom == null || culprit == null
                || setMember.getMember(memberFrom.getUid32()) != null)
            {
            // from this island
            return;
            }

        // Matching the island's oldest member as well as this member means every member whose
        // oldest member is the culprit stops, not only the culprit itself.
        if (culprit.equals(memberThis) || culprit.equals(setMember.getOldestMember()))
            {
            _trace("This member belongs to a cluster island whose senior " + culprit
                + " has been asked to stop by " + memberFrom + "; stopping cluster service.", 1);
            // Stopping the service here ends this member's part in the island.
            service.onStopRunning();
            }
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$SeniorMemberKill.class;
        }
    }
