/*
 * Carries the id and UUID of a leaving member. write puts the id as an int and then the UUID in
 * its external form, and read rebuilds them in that same order. On receipt the message reaches the
 * service's onMemberLeaving only when the id names a known member other than this one and that
 * member's getUid32 equals the carried UUID.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;
import com.tangosol.util.UUID;

import java.io.IOException;

/**
 * Sent by a member that starts leaving the cluster (ClusterService.doMemberLeaving).
 */
public class ClusterService$MemberLeaving
        extends com.tangosol.coherence.component.net.Message
    {
    // ---- Fields declarations ----

    // The id of the leaving member.
    private int __m_MemberId;

    // The UID of the leaving member.
    private UUID __m_MemberUid;

    // Default constructor
    public ClusterService$MemberLeaving()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$MemberLeaving(String sName, Component compParent, boolean fInit)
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

        setMessageType(49);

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

    public UUID getMemberUid()
        {
        return __m_MemberUid;
        }

    public void setMemberUid(UUID value)
        {
        __m_MemberUid = value;
        }

    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        super.read(input);
        setMemberId(input.readInt());
        // A fresh UUID is filled in place by readExternal and then stored.
        UUID uidMemberUid = new UUID();
        uidMemberUid.readExternal(input);
        setMemberUid(uidMemberUid);
        }

    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.write(output);
        output.writeInt(getMemberId());
        // MemberUid must be set before writing, because its writeExternal is called without a null
        // test.
        getMemberUid().writeExternal(output);
        }

    public void onReceived()
        {
        super.onReceived();

        ClusterService service = (ClusterService) getService();
        Member member = service.getClusterMemberSet().getMember(getMemberId());
        // The UUID test drops the message when the id now belongs to a member with a different
        // UUID. For example, if id 7 is held by a member whose UUID differs from the one carried,
        // nothing happens.
        if (member != null && member != service.getThisMember() && member.getUid32().equals(getMemberUid()))
            {
            service.onMemberLeaving(member);
            }
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$MemberLeaving.class;
        }
    }
