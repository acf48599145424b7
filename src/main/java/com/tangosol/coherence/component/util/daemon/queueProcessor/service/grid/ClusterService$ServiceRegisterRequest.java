/*
 * Handles a member's request to the senior for the id of a named service. On the senior,
 * onReceived reuses the id of a known name, or else takes the lowest free id from 1 up. It records
 * a new id with ensureServiceInfo and sends a ServiceRegister to every other member. The id then
 * goes back through ServiceUpdateResponse.respond. The name and type travel in the same order in
 * write and read.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.MemberSet;
import com.tangosol.coherence.component.net.memberSet.actualMemberSet.MasterMemberSet;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$MemberConfigUpdate;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;

import java.io.IOException;

/**
 * Asks the senior for the id of a service (ClusterService.ensureService); the senior registers
 * a new service and tells the others with a ServiceRegister. The result is the id.
 */
public class ClusterService$ServiceRegisterRequest
        extends com.tangosol.coherence.component.net.message.RequestMessage
    {
    // ---- Fields declarations ----

    // The name of the service.
    private String __m_ServiceName;

    // The type of the service.
    private String __m_ServiceType;

    // Default constructor
    public ClusterService$ServiceRegisterRequest()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$ServiceRegisterRequest(String sName, Component compParent, boolean fInit)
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

        setMessageType(55);

        set_Constructed(true);
        }

    public String getServiceName()
        {
        return __m_ServiceName;
        }

    public void setServiceName(String value)
        {
        __m_ServiceName = value;
        }

    public String getServiceType()
        {
        return __m_ServiceType;
        }

    public void setServiceType(String value)
        {
        __m_ServiceType = value;
        }

    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        super.read(input);
        setServiceName((String) Grid$MemberConfigUpdate.readValue(input));
        setServiceType((String) Grid$MemberConfigUpdate.readValue(input));
        }

    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.write(output);
        Grid$MemberConfigUpdate.writeValue(output, getServiceName());
        Grid$MemberConfigUpdate.writeValue(output, getServiceType());
        }

    public void onReceived()
        {
        super.onReceived();

        ClusterService service = (ClusterService) getService();
        MasterMemberSet setMember = service.getClusterMemberSet();
        // Compares member identity with the oldest member. A former senior answers with a null
        // result and a zero id and join time, so the requester's poll gets null and
        // ServiceUpdateResponse skips its join bookkeeping.
        if (setMember.getThisMember() != setMember.getOldestMember())
            {
            // no longer the senior: the requester asks again
            ClusterService$ServiceUpdateResponse.respond(this, null, 0, 0L);
            return;
            }

        String sName = getServiceName();
        // A negative index means the name is unknown. A known name keeps its id and no
        // ServiceRegister is sent, so a repeated request gets the same answer.
        int    nId   = service.indexOfService(sName);
        if (nId < 0)
            {
            // the first free id
            for (nId = 1; service.getServiceInfo(nId) != null; nId++)
                {
                }
            // The scan stops at the first id with no ServiceInfo, so gaps are reused: with ids 1,
            // 2 and 4 in use, the new service gets 3. The local entry is made before the
            // broadcast.
            service.ensureServiceInfo(nId, sName, getServiceType());

            MemberSet setOthers = service.getOthersMemberSet();
            // With no other members there is nobody to tell, so only the local entry exists.
            if (!setOthers.isEmpty())
                {
                ClusterService$ServiceRegister msg = (ClusterService$ServiceRegister)
                    service.instantiateMessage("ServiceRegister");
                msg.setToMemberSet(setOthers);
                msg.setServiceId(nId);
                msg.setServiceName(sName);
                msg.setServiceType(getServiceType());
                service.send(msg);
                }
            }
        // Both a new and a reused id end here. The id rides in Result, while ServiceId and the
        // join time stay zero because this is not a service join.
        ClusterService$ServiceUpdateResponse.respond(this, Integer.valueOf(nId), 0, 0L);
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$ServiceRegisterRequest.class;
        }
    }
