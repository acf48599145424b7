/*
 * Carries a service id, the joining member's id, the join time chosen by the senior, and the
 * member's version and configuration map. On the senior, ServiceJoinRequest.onReceived creates it
 * with the original request attached, registers it with the service and sends it to the other
 * members. Each receiver adds the member to its service member set if the member is new, using the
 * senior's join time and joining state, then calls onServiceJoining. Every receiver replies with
 * an empty ServiceUpdateResponse. The child Poll, created from the "Poll" entry in the children
 * map, calls onPollClosed the first time it closes. That call unregisters this message and answers
 * the attached request with the service id and join time.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.Poll;
import com.tangosol.coherence.component.net.ServiceInfo;
import com.tangosol.coherence.component.net.memberSet.actualMemberSet.ServiceMemberSet;
import com.tangosol.coherence.component.net.message.RequestMessage;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$MemberConfigUpdate;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;
import com.tangosol.util.ListMap;

import java.io.IOException;
import java.util.Map;

/**
 * Sent by the senior to the other members when a member joins a service; once they all have
 * answered, its Poll answers the member's ServiceJoinRequest.
 */
public class ClusterService$ServiceJoining
        extends com.tangosol.coherence.component.net.message.RequestMessage
    {
    // ---- Fields declarations ----

    // The id of the service.
    private int __m_ServiceId;

    // The id of the joining member.
    private int __m_MemberId;

    // The join time the senior gave.
    private long __m_ServiceJoinTime;

    // The version of the joining member's service.
    private String __m_ServiceVersion;

    // The joining member's member configuration.
    private Map __m_MemberConfigMap;

    // The request this is done for (on the senior only).
    private transient RequestMessage __m_JoinRequest;

    // Default constructor
    public ClusterService$ServiceJoining()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$ServiceJoining(String sName, Component compParent, boolean fInit)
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

        // Type 59 identifies this message on the wire.
        setMessageType(59);

        set_Constructed(true);
        }

    // Child classes
    private static ListMap __mapChildren;

    /**
     * The children map is built once, when the class loads, and is shared by all instances.
     */
    static
        {
        __initStatic();
        }

    // Adds all of the children of this class into the children map
    private static void __initStatic()
        {
        __mapChildren = new ListMap();
        // The name "Poll" resolves to the nested Poll class when _newChild("Poll") is called.
        __mapChildren.put("Poll", ClusterService$ServiceJoining$Poll.get_CLASS());
        }

    protected Map get_ChildClasses()
        {
        return __mapChildren;
        }

    public int getServiceId()
        {
        return __m_ServiceId;
        }

    public void setServiceId(int value)
        {
        __m_ServiceId = value;
        }

    public int getMemberId()
        {
        return __m_MemberId;
        }

    public void setMemberId(int value)
        {
        __m_MemberId = value;
        }

    public long getServiceJoinTime()
        {
        return __m_ServiceJoinTime;
        }

    public void setServiceJoinTime(long value)
        {
        __m_ServiceJoinTime = value;
        }

    public String getServiceVersion()
        {
        return __m_ServiceVersion;
        }

    public void setServiceVersion(String value)
        {
        __m_ServiceVersion = value;
        }

    public Map getMemberConfigMap()
        {
        return __m_MemberConfigMap;
        }

    public void setMemberConfigMap(Map value)
        {
        __m_MemberConfigMap = value;
        }

    /**
     * The join request is transient and is neither written nor read, so it stays null on every
     * receiver and is set only on the senior's copy.
     */
    public RequestMessage getJoinRequest()
        {
        return __m_JoinRequest;
        }

    public void setJoinRequest(RequestMessage value)
        {
        __m_JoinRequest = value;
        }

    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        // Fields are read in the same order write emits them: id, member id, join time, version,
        // map.
        super.read(input);
        setServiceId(input.readInt());
        setMemberId(input.readInt());
        setServiceJoinTime(input.readLong());
        setServiceVersion((String) Grid$MemberConfigUpdate.readValue(input));
        setMemberConfigMap(Grid$MemberConfigUpdate.readMap(input));
        }

    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.write(output);
        output.writeInt(getServiceId());
        output.writeInt(getMemberId());
        output.writeLong(getServiceJoinTime());
        Grid$MemberConfigUpdate.writeValue(output, getServiceVersion());
        Grid$MemberConfigUpdate.writeMap(output, getMemberConfigMap());
        }

    protected Poll instantiatePoll()
        {
        // The Poll built here is the nested class whose close triggers onPollClosed.
        return (Poll) _newChild("Poll");
        }

    public void onReceived()
        {
        super.onReceived();

        ClusterService service = (ClusterService) getService();
        ServiceInfo info   = service.getServiceInfo(getServiceId());
        // The member is looked up by id in this member's cluster set. If either the member or the
        // service is unknown here, nothing changes locally, but the reply below is still sent.
        Member      member = service.getClusterMemberSet().getMember(getMemberId());
        if (info != null && member != null)
            {
            ServiceMemberSet setMember = info.getMemberSet();
            int              nId       = member.getId();
            boolean          fNew      = !setMember.contains(member);
            // Only a newly added entry takes the senior's join time. An existing entry keeps the
            // values it already holds.
            if (fNew)
                {
                setMember.add(member);
                setMember.setServiceVersion(nId, getServiceVersion());
                setMember.setServiceJoinTime(nId, getServiceJoinTime());
                setMember.setServiceJoining(nId);
                }
            service.onServiceJoining(info, member, getMemberConfigMap(), fNew);
            }
        // The reply is sent on every path, including when nothing was applied, so this member
        // always counts as having answered the senior's poll.
        ClusterService$ServiceUpdateResponse.respond(this, null, 0, 0L);
        }

    /**
     * All the members have answered or left: answer the join request.
     */
    public void onPollClosed()
        {
        ClusterService service = (ClusterService) getService();
        // The message is unregistered first, undoing the registration ServiceJoinRequest made
        // before sending.
        service.unregisterServiceJoining(this);

        RequestMessage msgRequest = getJoinRequest();
        // This is null on any copy where no request was attached, so only the senior answers.
        if (msgRequest != null)
            {
            // The requester receives the service id and the join time the senior assigned it.
            ClusterService$ServiceUpdateResponse.respond(msgRequest, null, getServiceId(), getServiceJoinTime());
            }
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$ServiceJoining.class;
        }
    }
