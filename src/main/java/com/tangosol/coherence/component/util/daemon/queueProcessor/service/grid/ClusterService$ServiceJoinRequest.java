/*
 * Carries a service id, the requester's service version and its member configuration map. The
 * version and map are encoded with the Grid$MemberConfigUpdate helpers. The receiver acts only if
 * it is the oldest member and knows the service. It then adds the requester to the service member
 * set with a fresh timestamp as join time and marks it joining, or reuses the stored join time if
 * the requester is already there. After calling onServiceJoining, it answers at once when no other
 * members remain. Otherwise it registers and sends a ServiceJoining to them, and
 * ServiceJoining.onPollClosed gives the answer later.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.MemberSet;
import com.tangosol.coherence.component.net.ServiceInfo;
import com.tangosol.coherence.component.net.memberSet.actualMemberSet.MasterMemberSet;
import com.tangosol.coherence.component.net.memberSet.actualMemberSet.ServiceMemberSet;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$MemberConfigUpdate;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;

import java.io.IOException;
import java.util.Map;

/**
 * Asks the senior to let this member join a service (ClusterService.doServiceJoining). The
 * senior gives the join time, tells the other members (ServiceJoining) and answers once they all
 * know it.
 */
public class ClusterService$ServiceJoinRequest
        extends com.tangosol.coherence.component.net.message.RequestMessage
    {
    // ---- Fields declarations ----

    // The id of the service.
    private int __m_ServiceId;

    // The version of the requester's service.
    private String __m_ServiceVersion;

    // The requester's member configuration for the service.
    private Map __m_MemberConfigMap;

    // Default constructor
    public ClusterService$ServiceJoinRequest()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$ServiceJoinRequest(String sName, Component compParent, boolean fInit)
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

        // Type 58 identifies this message on the wire.
        setMessageType(58);

        set_Constructed(true);
        }

    public int getServiceId()
        {
        return __m_ServiceId;
        }

    public void setServiceId(int value)
        {
        __m_ServiceId = value;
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

    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        // The order here (id, version, map) must match write.
        super.read(input);
        setServiceId(input.readInt());
        setServiceVersion((String) Grid$MemberConfigUpdate.readValue(input));
        setMemberConfigMap(Grid$MemberConfigUpdate.readMap(input));
        }

    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.write(output);
        output.writeInt(getServiceId());
        Grid$MemberConfigUpdate.writeValue(output, getServiceVersion());
        Grid$MemberConfigUpdate.writeMap(output, getMemberConfigMap());
        }

    public void onReceived()
        {
        super.onReceived();

        ClusterService service = (ClusterService) getService();
        MasterMemberSet setCluster = service.getClusterMemberSet();
        ServiceInfo     info       = service.getServiceInfo(getServiceId());
        Member          memberFrom = getFromMember();
        // This is an identity comparison of two Member objects taken from the same set. A
        // non-senior answers with no exception, service id 0 and time 0.
        if (setCluster.getThisMember() != setCluster.getOldestMember())
            {
            // no longer the senior: the requester asks again
            ClusterService$ServiceUpdateResponse.respond(this, null, 0, 0L);
            return;
            }
        // An unknown service id is answered with an exception instead of a join time.
        if (info == null)
            {
            ClusterService$ServiceUpdateResponse.respond(this,
                new RuntimeException("Unknown service id " + getServiceId()), 0, 0L);
            return;
            }

        ServiceMemberSet setMember = info.getMemberSet();
        int              nFrom     = memberFrom.getId();
        // A repeated request from a member already in the set is not an error. For example, a
        // first request is stamped with time T; a resend finds the member present and is answered
        // with T again, so retries see a consistent join time.
        boolean          fNew      = !setMember.contains(memberFrom);
        long             ldtJoined;
        if (fNew)
            {
            // The senior's own timestamp becomes the join time that every member will record for
            // the requester.
            ldtJoined = service.getTimestamp();
            // The member is added first because the version, join time and joining state that
            // follow are stored per member id in the same set.
            setMember.add(memberFrom);
            setMember.setServiceVersion(nFrom, getServiceVersion());
            setMember.setServiceJoinTime(nFrom, ldtJoined);
            setMember.setServiceJoining(nFrom);
            }
        else
            {
            ldtJoined = setMember.getServiceJoinTime(nFrom);
            }
        // fNew tells the service whether this is the requester's first arrival or a repeat.
        service.onServiceJoining(info, memberFrom, getMemberConfigMap(), fNew);

        MemberSet setOthers = service.getOthersMemberSet();
        // The requester is removed from the set returned by getOthersMemberSet so that it is not
        // polled about its own join.
        setOthers.remove(memberFrom);
        // When no one else remains, for example in a cluster holding only the senior and the
        // requester, the request is answered immediately with the join time.
        if (setOthers.isEmpty())
            {
            ClusterService$ServiceUpdateResponse.respond(this, null, getServiceId(), ldtJoined);
            }
        else
            {
            ClusterService$ServiceJoining msg = (ClusterService$ServiceJoining)
                service.instantiateMessage("ServiceJoining");
            msg.setToMemberSet(setOthers);
            msg.setServiceId(getServiceId());
            msg.setMemberId(nFrom);
            msg.setServiceJoinTime(ldtJoined);
            msg.setServiceVersion(getServiceVersion());
            msg.setMemberConfigMap(getMemberConfigMap());
            // The request is attached so that onPollClosed can answer it once all recipients have
            // replied.
            msg.setJoinRequest(this);
            // The message is registered with the service before it is sent.
            // ServiceJoining.onPollClosed unregisters it.
            service.registerServiceJoining(msg);
            service.send(msg);
            }
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$ServiceJoinRequest.class;
        }
    }
