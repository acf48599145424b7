package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;

import java.io.IOException;

/**
 * Sent to the members this member has not heard from lately (ClusterService.onTimerRunning);
 * its delivery (and acknowledgement) is what keeps the members' liveness current.
 */
public class ClusterService$MemberHeartbeat
        extends com.tangosol.coherence.component.net.Message
    {
    // ---- Fields declarations ----

    // The cluster time the sender last received a packet.
    private long __m_LastReceivedMillis;

    // Default constructor
    public ClusterService$MemberHeartbeat()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$MemberHeartbeat(String sName, Component compParent, boolean fInit)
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

        // Type 48 is what identifies this message on the wire.
        setMessageType(48);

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

    /**
     * The field order must mirror write: the base message fields, then one long.
     */
    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        super.read(input);
        setLastReceivedMillis(input.readLong());
        }

    /**
     * A reader of this message expects exactly one long after the base fields.
     */
    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.write(output);
        output.writeLong(getLastReceivedMillis());
        }

    /**
     * Nothing beyond the base handling happens on receipt.
     */
    public void onReceived()
        {
        super.onReceived();

        // receiving it is all: the transport has recorded the sender's activity
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$MemberHeartbeat.class;
        }
    }
