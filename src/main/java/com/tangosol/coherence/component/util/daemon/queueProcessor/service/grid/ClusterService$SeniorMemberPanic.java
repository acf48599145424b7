/*
 * Carries an optional culprit member, encoded as a presence flag followed by the member. On
 * receipt, three conditions must all hold: the culprit is set, this member has a local identity,
 * and the culprit is not in this member's cluster set. When they do, the receiver builds a
 * SeniorMemberKill naming the same culprit and sends it through the service. Every other panic is
 * ignored.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;

import java.io.IOException;

/**
 * Sent when a senior heartbeat from another cluster island was detected
 * (ClusterService.validateSeniorBroadcast): the receiver broadcasts a SeniorMemberKill for the
 * culprit.
 */
public class ClusterService$SeniorMemberPanic
        extends com.tangosol.coherence.component.net.Message
    {
    // ---- Fields declarations ----

    // The senior of the other island.
    private Member __m_CulpritMember;

    // Default constructor
    public ClusterService$SeniorMemberPanic()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$SeniorMemberPanic(String sName, Component compParent, boolean fInit)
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

        // Type 52 identifies this message on the wire.
        setMessageType(52);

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
        // The flag written by write decides whether a member follows. Without it the culprit stays
        // null and onReceived does nothing.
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
        output.writeBoolean(getCulpritMember() != null);
        if (getCulpritMember() != null)
            {
            getCulpritMember().write(output);
            }
        }

    public void onReceived()
        {
        super.onReceived();

        ClusterService service = (ClusterService) getService();
        Member culprit = getCulpritMember();
        // A culprit present in this member's own set belongs to this cluster, so no kill is sent.
        // The guard also ignores panics that arrive before this member has an identity.
        if (culprit != null && service.getThisMember() != null
                && service.getClusterMemberSet().getMember(culprit.getUid32()) == null)
            {
            // The kill message is created by name through the service rather than constructed
            // directly.
            ClusterService$SeniorMemberKill msg = (ClusterService$SeniorMemberKill)
                service.instantiateMessage("SeniorMemberKill");
            // The culprit is copied unchanged, so the kill targets the same member the panic
            // reported.
            msg.setCulpritMember(culprit);
            service.send(msg);
            }
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$SeniorMemberPanic.class;
        }
    }
