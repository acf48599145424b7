package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Security;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$MemberConfigUpdate;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;

import java.io.IOException;

/**
 * The secure handshake of a member with the senior of a service it joins
 * (ClusterService.pollSecure); a non-null result lets the member proceed.
 */
public class ClusterService$ServiceSecureRequest
        extends com.tangosol.coherence.component.net.message.RequestMessage
    {
    // ---- Fields declarations ----

    // The requester's security information, if any.
    private Object __m_RequestInfo;

    // Default constructor
    public ClusterService$ServiceSecureRequest()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$ServiceSecureRequest(String sName, Component compParent, boolean fInit)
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

        setMessageType(57);

        set_Constructed(true);
        }

    public Object getRequestInfo()
        {
        return __m_RequestInfo;
        }

    public void setRequestInfo(Object value)
        {
        __m_RequestInfo = value;
        }

    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        super.read(input);
        setRequestInfo(Grid$MemberConfigUpdate.readValue(input));
        }

    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.write(output);
        Grid$MemberConfigUpdate.writeValue(output, getRequestInfo());
        }

    public void onReceived()
        {
        super.onReceived();

        // with Security on this member too, it verifies the requester; a refusal goes back as the
        // result, which the requester throws
        Object   oResult  = Boolean.TRUE;
        Security security = Security.getInstance();
        if (security != null)
            {
            try
                {
                security.verifySecureContext((ClusterService) getService(),
                    getService().getServiceName(), getFromMember());
                }
            catch (SecurityException e)
                {
                oResult = e;
                }
            }
        ClusterService$ServiceUpdateResponse.respond(this, oResult, 0, 0L);
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$ServiceSecureRequest.class;
        }
    }
