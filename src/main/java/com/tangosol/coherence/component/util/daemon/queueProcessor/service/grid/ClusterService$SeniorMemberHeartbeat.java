/*
 * Carries the senior member's last-receive time, its well-known-address flag and its cluster
 * member set, written as a long, a boolean, a member count and then that many members. When read,
 * each decoded member is replaced by this member's own Member instance with the same 32-bit uid if
 * one exists, so the resulting set shares objects with the local cluster view. When delivered, the
 * message is dropped if it has no sender or comes from this member or from the service's announce
 * member. Otherwise it goes to the service's validateSeniorBroadcast together with the decoded
 * set. Read and write must keep the same field order.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.MemberSet;
import com.tangosol.coherence.component.net.memberSet.actualMemberSet.MasterMemberSet;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;

import java.io.IOException;

/**
 * Broadcast by the senior at every heartbeat (ClusterService.onTimerRunning) with the members
 * of its cluster; every receiver checks it against its own view (ClusterService.validateSeniorBroadcast).
 */
public class ClusterService$SeniorMemberHeartbeat
        extends com.tangosol.coherence.component.net.message.DiscoveryMessage
    {
    // ---- Fields declarations ----

    // The cluster time the senior last received a packet.
    private long __m_LastReceivedMillis;

    // True if the senior uses well-known addresses.
    private boolean __m_WkaEnabled;

    // The members of the senior's cluster.
    private transient MemberSet __m_MemberSet;

    // Default constructor
    public ClusterService$SeniorMemberHeartbeat()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$SeniorMemberHeartbeat(String sName, Component compParent, boolean fInit)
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

        // Type 51 identifies this message on the wire and differs from the other types set in this
        // group, which run from 51 to 62.
        setMessageType(51);

        set_Constructed(true);
        }

    public long getLastReceivedMillis()
        {
        return __m_LastReceivedMillis;
        }

    public void setLastReceivedMillis(long value)
        {
        __m_LastReceivedMillis = value;
        }

    public boolean isWkaEnabled()
        {
        return __m_WkaEnabled;
        }

    public void setWkaEnabled(boolean value)
        {
        __m_WkaEnabled = value;
        }

    public MemberSet getMemberSet()
        {
        return __m_MemberSet;
        }

    public void setMemberSet(MemberSet value)
        {
        __m_MemberSet = value;
        }

    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        super.read(input);
        // Fields are read in the order write emits them: the long, then the boolean, then the
        // member count.
        setLastReceivedMillis(input.readLong());
        setWkaEnabled(input.readBoolean());
        // the senior's members, as this member knows them where it does
        MemberSet       setFrom = new MemberSet();
        MasterMemberSet setThis = ((ClusterService) getService()).getClusterMemberSet();
        // The count is read once, before the loop. A count of zero, which write emits for a null
        // set, yields an empty set rather than null.
        for (int i = 0, c = input.readInt(); i < c; i++)
            {
            Member member = new Member();
            member.read(input);
            // If the senior sends a member whose uid this member already knows, the local instance
            // goes into the set instead of the freshly decoded copy. Unknown members are kept as
            // decoded.
            Member memberKnown = setThis.getMember(member.getUid32());
            setFrom.add(memberKnown == null ? member : memberKnown);
            }
        setMemberSet(setFrom);
        }

    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.write(output);
        output.writeLong(getLastReceivedMillis());
        output.writeBoolean(isWkaEnabled());
        MemberSet setMember = getMemberSet();
        // A null member set is written as a count of 0 with no members after it.
        output.writeInt(setMember == null ? 0 : setMember.size());
        if (setMember != null)
            {
            // The array snapshot fixes the order in which members are written and therefore read
            // back.
            Object[] aoMember = setMember.toArray();
            for (int i = 0; i < aoMember.length; i++)
                {
                ((Member) aoMember[i]).write(output);
                }
            }
        }

    public void onReceived()
        {
        super.onReceived();

        ClusterService service = (ClusterService) getService();
        Member memberFrom = getFromMember();
        Member memberThis = service.getThisMember();
        // These checks make sure a member never validates a heartbeat it broadcast itself, and
        // that a message with no sender is ignored.
        if (memberFrom == null || memberFrom.equals(memberThis) || memberFrom.equals(service.getAnnounceMember()))
            {
            // our own broadcast
            return;
            }
        service.validateSeniorBroadcast(this, getMemberSet());
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$SeniorMemberHeartbeat.class;
        }
    }
