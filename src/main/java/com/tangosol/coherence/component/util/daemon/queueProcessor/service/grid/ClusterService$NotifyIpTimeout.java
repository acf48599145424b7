package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;

import java.net.InetAddress;

/**
 * Internal: the IpMonitor could not reach an address (ClusterService.doNotifyIpTimeout).
 */
public class ClusterService$NotifyIpTimeout
        extends com.tangosol.coherence.component.net.Message
    {
    // ---- Fields declarations ----

    // The address that could not be reached.
    private transient InetAddress __m_TimedOutAddress;

    // Default constructor
    public ClusterService$NotifyIpTimeout()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$NotifyIpTimeout(String sName, Component compParent, boolean fInit)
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

        setMessageType(-20);

        set_Constructed(true);
        }

    public InetAddress getTimedOutAddress()
        {
        return __m_TimedOutAddress;
        }

    public void setTimedOutAddress(InetAddress value)
        {
        // Transient, so Java serialization skips it; the address travels in memory only.
        __m_TimedOutAddress = value;
        }

    public void onReceived()
        {
        // Base handling runs first, then the service handles the address, which may be null if it
        // was never set.
        super.onReceived();

        ((ClusterService) getService()).onNotifyIpTimeout(getTimedOutAddress());
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$NotifyIpTimeout.class;
        }
    }
