/*
 * Carries the requester's local send time as a single long written after the base message fields.
 * Only a joined member that is the oldest in the cluster member set answers: it replies with a
 * NewMemberTimestampResponse that names the requester, echoes this time unchanged and adds its own
 * cluster timestamp. Other members ignore the request, so the joining member's clock is compared
 * only with the senior's.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.memberSet.actualMemberSet.MasterMemberSet;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;

import java.io.IOException;

/**
 * Sent by a joining member to measure the difference between its clock and the cluster
 * time; the senior answers with NewMemberTimestampResponse.
 */
public class ClusterService$NewMemberTimestampRequest
        extends com.tangosol.coherence.component.net.message.DiscoveryMessage
    {
    // ---- Fields declarations ----

    // The requester's local time when it sent the request.
    private long __m_RequestMillis;

    // Default constructor
    public ClusterService$NewMemberTimestampRequest()
        {
        // Passes fInit true so that __init runs and the message type is set.
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$NewMemberTimestampRequest(String sName, Component compParent, boolean fInit)
        {
        // The base gets false so it does not initialize on its own; fInit here decides whether
        // __init runs.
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

        // Type 42 identifies this class on receipt; the joining messages here use 42 to 46.
        setMessageType(42);

        // Marks construction complete as the last step of initialization.
        set_Constructed(true);
        }

    public long getRequestMillis()
        {
        return __m_RequestMillis;
        }

    public void setRequestMillis(long value)
        {
        __m_RequestMillis = value;
        }

    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        super.read(input);
        // Read after the base fields, in the same order write uses; changing one side without the
        // other misaligns the stream.
        setRequestMillis(input.readLong());
        }

    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.write(output);
        output.writeLong(getRequestMillis());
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
        MasterMemberSet setMember = service.getClusterMemberSet();
        // Both conditions must hold: a member still joining, or a joined member that is not the
        // oldest, sends nothing.
        if (service.getState() == ClusterService.STATE_JOINED
                && setMember.getThisMember() == setMember.getOldestMember())
            {
            ClusterService$NewMemberTimestampResponse msg = (ClusterService$NewMemberTimestampResponse)
                service.instantiateMessage("NewMemberTimestampResponse");
            // Names the requester so that the receiving side can tell whether the reply is meant
            // for it.
            msg.setNewMember(getFromMember());
            // Echoed unchanged, so the requester measures the round trip against its own clock
            // alone.
            msg.setRequestMillis(getRequestMillis());
            msg.setSeniorTimestamp(service.getTimestamp());
            service.send(msg);
            }
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$NewMemberTimestampRequest.class;
        }
    }
