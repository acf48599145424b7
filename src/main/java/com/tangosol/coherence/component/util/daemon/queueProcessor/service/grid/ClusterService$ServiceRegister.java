/*
 * Carries a service id, name and type from the senior to the other members, so that each
 * ClusterService holds the same id for a name. ServiceRegisterRequest.onReceived fills the three
 * fields after recording the service locally, then sends the message. The write and read methods
 * move the fields in one fixed order. On each recipient, onReceived passes the fields to
 * ensureServiceInfo.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$MemberConfigUpdate;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;

import java.io.IOException;

/**
 * Sent by the senior to the other members when it registers a new service.
 */
public class ClusterService$ServiceRegister
        extends com.tangosol.coherence.component.net.Message
    {
    // ---- Fields declarations ----

    // The id of the service.
    private int __m_ServiceId;

    // The name of the service.
    private String __m_ServiceName;

    // The type of the service.
    private String __m_ServiceType;

    // Default constructor
    public ClusterService$ServiceRegister()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$ServiceRegister(String sName, Component compParent, boolean fInit)
        {
        // The parent is told not to initialize. This class runs its own __init only when fInit is
        // true, and that is where message type 56 is set.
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

        // Type 56 sets this message apart from ServiceRegisterRequest (55) and
        // ServiceUpdateResponse (63).
        setMessageType(56);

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
        // The id goes out as a plain four-byte int ahead of the two strings. Read must take the
        // fields in exactly the order write puts them, or the name and type would come from the
        // wrong bytes.
        setServiceId(input.readInt());
        setServiceName((String) Grid$MemberConfigUpdate.readValue(input));
        setServiceType((String) Grid$MemberConfigUpdate.readValue(input));
        }

    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.write(output);
        output.writeInt(getServiceId());
        Grid$MemberConfigUpdate.writeValue(output, getServiceName());
        Grid$MemberConfigUpdate.writeValue(output, getServiceType());
        }

    public void onReceived()
        {
        super.onReceived();

        ClusterService service = (ClusterService) getService();
        // Uses the id the senior picked instead of choosing one, so this member maps the name to
        // the same id the senior already stored.
        service.ensureServiceInfo(getServiceId(), getServiceName(), getServiceType());
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$ServiceRegister.class;
        }
    }
