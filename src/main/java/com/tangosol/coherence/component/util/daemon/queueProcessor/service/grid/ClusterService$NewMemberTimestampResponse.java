/*
 * Carries the requesting member (written only if present, behind a boolean flag), the requester's
 * echoed send time and the senior's cluster time. A member still joining whose announce member has
 * the same UID as the named member turns these into a timestamp adjustment: senior time plus half
 * the measured round trip, minus local time now. All other receivers, and messages that failed to
 * parse, are ignored.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;
import com.tangosol.util.Base;

import java.io.IOException;

/**
 * The senior's cluster time in answer to a NewMemberTimestampRequest.
 */
public class ClusterService$NewMemberTimestampResponse
        extends com.tangosol.coherence.component.net.message.DiscoveryMessage
    {
    // ---- Fields declarations ----

    // The requesting member.
    private Member __m_NewMember;

    // The requester's local time when it sent the request.
    private long __m_RequestMillis;

    // The senior's cluster time when it answered.
    private long __m_SeniorTimestamp;

    // Default constructor
    public ClusterService$NewMemberTimestampResponse()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$NewMemberTimestampResponse(String sName, Component compParent, boolean fInit)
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

        // Type 43 pairs this reply with request type 42.
        setMessageType(43);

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

    public long getRequestMillis()
        {
        return __m_RequestMillis;
        }

    public void setRequestMillis(long value)
        {
        __m_RequestMillis = value;
        }

    public long getSeniorTimestamp()
        {
        return __m_SeniorTimestamp;
        }

    public void setSeniorTimestamp(long value)
        {
        __m_SeniorTimestamp = value;
        }

    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        super.read(input);
        // The flag says whether a member follows; when it is false NewMember stays null, and
        // isForThisMember then rejects the reply.
        if (input.readBoolean())
            {
            Member member = new Member();
            member.read(input);
            setNewMember(member);
            }
        // These two longs follow the optional member, in the order write emits them.
        setRequestMillis(input.readLong());
        setSeniorTimestamp(input.readLong());
        }

    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.write(output);
        // The flag goes out first so read knows whether to parse a member; a null member costs one
        // boolean and nothing more.
        output.writeBoolean(getNewMember() != null);
        if (getNewMember() != null)
            {
            getNewMember().write(output);
            }
        output.writeLong(getRequestMillis());
        output.writeLong(getSeniorTimestamp());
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
        // Only a member still joining takes the adjustment; a joined member keeps its current one.
        if (service.getState() == ClusterService.STATE_JOINING && isForThisMember(service))
            {
            // assume the answer took half of the round trip
            long ldtNow = Base.getSafeTimeMillis();
            // If local time is before the recorded send time, the round trip counts as zero rather
            // than negative.
            long cRound = Math.max(0L, ldtNow - getRequestMillis());
            // Example: sent at local 1000, now 1040, so cRound is 40; the senior stamped 5020, so
            // the adjustment is 5020 + 20 - 1040 = 3980, which maps local 1040 to 5040, the senior
            // time plus half the trip.
            service.setTimestampAdjustment(getSeniorTimestamp() + cRound / 2 - ldtNow);
            }
        }

    // a broadcast reply is meant for the member it names
    private boolean isForThisMember(ClusterService service)
        {
        Member memberNew  = getNewMember();
        Member memberThis = service.getAnnounceMember();
        // A null member on either side gives false; otherwise the two UIDs decide.
        return memberNew != null && memberThis != null
            && memberNew.getUid32().equals(memberThis.getUid32());
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$NewMemberTimestampResponse.class;
        }
    }
