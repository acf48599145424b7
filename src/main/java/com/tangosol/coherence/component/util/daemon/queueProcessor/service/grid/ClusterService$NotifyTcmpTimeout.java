package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.MemberSet;
import com.tangosol.coherence.component.net.packet.MessagePacket;

/**
 * Internal: a packet could not be delivered in time (ClusterService.doNotifyTcmpTimeout).
 */
public class ClusterService$NotifyTcmpTimeout
        extends com.tangosol.coherence.component.net.Message
    {
    // ---- Fields declarations ----

    // The packet that was not acknowledged.
    private transient MessagePacket __m_UndeliverablePacket;

    // The members that did not acknowledge it.
    private transient MemberSet __m_TimedOutMembers;

    // Default constructor
    public ClusterService$NotifyTcmpTimeout()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$NotifyTcmpTimeout(String sName, Component compParent, boolean fInit)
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

        setMessageType(-21);

        set_Constructed(true);
        }

    public MessagePacket getUndeliverablePacket()
        {
        return __m_UndeliverablePacket;
        }

    public void setUndeliverablePacket(MessagePacket value)
        {
        // Transient, like TimedOutMembers: both are passed in memory only.
        __m_UndeliverablePacket = value;
        }

    public MemberSet getTimedOutMembers()
        {
        return __m_TimedOutMembers;
        }

    public void setTimedOutMembers(MemberSet value)
        {
        __m_TimedOutMembers = value;
        }

    public void onReceived()
        {
        // Passes the packet and members as set; unset fields reach the service as null.
        super.onReceived();

        ((ClusterService) getService()).onNotifyTcmpTimeout(getUndeliverablePacket(), getTimedOutMembers());
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$NotifyTcmpTimeout.class;
        }
    }
