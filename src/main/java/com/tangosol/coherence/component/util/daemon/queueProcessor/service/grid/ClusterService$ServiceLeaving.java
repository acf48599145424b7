/*
 * Carries a service id and the sender's join time, written as an int followed by a long. On
 * receipt the message is dropped in any of these cases: the service is unknown, the sender is
 * missing or not in the service member set, or the recorded join time differs from the one in the
 * message. Otherwise the service is told through onServiceLeaving. Unlike ServiceLeft, this
 * message changes no member-set state itself.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.ServiceInfo;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;

import java.io.IOException;

/**
 * Sent by a member whose service starts leaving (ClusterService.doServiceLeaving).
 */
public class ClusterService$ServiceLeaving
        extends com.tangosol.coherence.component.net.Message
    {
    // ---- Fields declarations ----

    // The id of the service.
    private int __m_ServiceId;

    // The time the sender joined the service.
    private long __m_ServiceJoinTime;

    // Default constructor
    public ClusterService$ServiceLeaving()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$ServiceLeaving(String sName, Component compParent, boolean fInit)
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

        // Type 61 identifies this message on the wire.
        setMessageType(61);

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
        setServiceId(input.readInt());
        setServiceJoinTime(input.readLong());
        }

    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.write(output);
        output.writeInt(getServiceId());
        output.writeLong(getServiceJoinTime());
        }

    public void onReceived()
        {
        super.onReceived();

        ClusterService service = (ClusterService) getService();
        ServiceInfo info       = service.getServiceInfo(getServiceId());
        Member      memberFrom = getFromMember();
        // The join-time match ties the message to the sender's current membership. A message
        // carrying any other join time is ignored.
        if (info == null || memberFrom == null || !info.getMemberSet().contains(memberFrom)
                || info.getMemberSet().getServiceJoinTime(memberFrom.getId()) != getServiceJoinTime())
            {
            return;
            }
        // The member stays in the service member set here. Only the service's onServiceLeaving
        // handler reacts.
        service.onServiceLeaving(info, memberFrom);
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$ServiceLeaving.class;
        }
    }
