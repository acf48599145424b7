/*
 * Carries the answer to a service request back to its sender and completes the request's Poll with
 * it. On the answering side, respond builds the message, ties it to the request and sends it. On
 * the requester, onReceived takes the poll. When a positive join time is present, it first records
 * this member's join in the service's member set, then sets the poll result. Result, ServiceId and
 * ServiceJoinTime are written and read in one fixed order.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.Poll;
import com.tangosol.coherence.component.net.ServiceInfo;
import com.tangosol.coherence.component.net.memberSet.actualMemberSet.ServiceMemberSet;
import com.tangosol.coherence.component.net.message.RequestMessage;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$Acknowledgement;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$MemberConfigUpdate;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;

import java.io.IOException;

/**
 * The answer to the service requests (ServiceRegisterRequest, ServiceSecureRequest,
 * ServiceJoinRequest, ServiceJoining); its Result becomes the result of the request's Poll.
 */
public class ClusterService$ServiceUpdateResponse
        extends Grid$Acknowledgement
    {
    // ---- Fields declarations ----

    // The result: a service id, a confirmation, an exception or null.
    private Object __m_Result;

    // For a service join: the id of the service.
    private int __m_ServiceId;

    // For a service join: the join time the senior gave.
    private long __m_ServiceJoinTime;

    // Default constructor
    public ClusterService$ServiceUpdateResponse()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$ServiceUpdateResponse(String sName, Component compParent, boolean fInit)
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

        setMessageType(63);

        set_Constructed(true);
        }

    public Object getResult()
        {
        return __m_Result;
        }

    public void setResult(Object value)
        {
        __m_Result = value;
        }

    public int getServiceId()
        {
        return __m_ServiceId;
        }

    public void setServiceId(int value)
        {
        __m_ServiceId = value;
        }

    public long getServiceJoinTime()
        {
        return __m_ServiceJoinTime;
        }

    public void setServiceJoinTime(long value)
        {
        __m_ServiceJoinTime = value;
        }

    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        super.read(input);
        // Result is read through the generic value reader, so it may be an Integer id,
        // Boolean.TRUE, a SecurityException or null. The id and join time follow as a raw int and
        // long, matching write.
        setResult(Grid$MemberConfigUpdate.readValue(input));
        setServiceId(input.readInt());
        setServiceJoinTime(input.readLong());
        }

    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.write(output);
        Grid$MemberConfigUpdate.writeValue(output, getResult());
        output.writeInt(getServiceId());
        output.writeLong(getServiceJoinTime());
        }

    /**
     * Send the result to the sender of the request.
     */
    public static void respond(RequestMessage msgRequest, Object oResult, int nServiceId, long ldtJoined)
        {
        ClusterService service = (ClusterService) msgRequest.getService();
        ClusterService$ServiceUpdateResponse msg = (ClusterService$ServiceUpdateResponse)
            service.instantiateMessage("ServiceUpdateResponse");
        // respondTo ties the response to msgRequest before the fields are set and the message is
        // sent.
        msg.respondTo(msgRequest);
        msg.setResult(oResult);
        msg.setServiceId(nServiceId);
        msg.setServiceJoinTime(ldtJoined);
        service.send(msg);
        }

    public void onReceived()
        {
        super.onReceived();

        ClusterService service = (ClusterService) getService();
        Poll poll = getPoll();
        // Without a poll there is no pending request to complete, so the response is dropped.
        if (poll == null)
            {
            return;
            }

        // a service join: record this member's join time before the poll closes
        ServiceInfo info       = getServiceJoinTime() > 0L ? service.getServiceInfo(getServiceId()) : null;
        Member      memberThis = service.getThisMember();
        Grid        serviceJoin = service.getService(getServiceId());
        // A zero join time, as ServiceRegisterRequest and ServiceSecureRequest send, leaves info
        // null and skips straight to the result. The join bookkeeping also needs a local Grid for
        // the id and a known local member.
        if (info != null && serviceJoin != null && memberThis != null)
            {
            ServiceMemberSet setMember = info.getMemberSet();
            int              nThis     = memberThis.getId();
            // This member is added only when absent, with the version of the local Grid, and is
            // marked joining. If it is already present, only the join time below is written.
            if (!setMember.contains(memberThis))
                {
                setMember.add(memberThis);
                setMember.setServiceVersion(nThis, serviceJoin.getServiceVersion());
                setMember.setServiceJoining(nThis);
                }
            // The senior's join time is stored even when the member was already present, so the
            // value from the response replaces any earlier one.
            setMember.setServiceJoinTime(nThis, getServiceJoinTime());
            }
        // The result is set only after the member set is updated, so whoever waits on the poll
        // already sees this member's join time in place.
        poll.setResult(getResult());
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$ServiceUpdateResponse.class;
        }
    }
