package com.tangosol.coherence.component.net.extend.message;

/**
 * Base of the Requests: an id that its Response carries back, the Status of a sent Request,
 * and the Response that running it fills in.
 */
public abstract class Request
        extends    com.tangosol.coherence.component.net.extend.Message
        implements com.tangosol.net.messaging.Request
    {
    // ---- Fields declarations ----

    private long __m_Id;

    /**
     * Property Status
     *
     * The Status on the Channel that sent the Request; null on the receiving end.
     */
    private com.tangosol.net.messaging.Request.Status __m_Status;

    /**
     * Property Response
     *
     * The Response filled in while the Request runs.
     */
    private com.tangosol.net.messaging.Response __m_Response;

    // Initializing constructor
    public Request(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // Passing false defers __init, so it runs once here after this class's own field
        // initializers rather than inside the superclass constructor.
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public long getId()
        {
        return __m_Id;
        }

    public void setId(long lId)
        {
        __m_Id = lId;
        }

    public com.tangosol.net.messaging.Request.Status getStatus()
        {
        return __m_Status;
        }

    public void setStatus(com.tangosol.net.messaging.Request.Status status)
        {
        __m_Status = status;
        }

    /**
     * The Response, made by instantiateResponse from the Channel's MessageFactory on first use.
     */
    public synchronized com.tangosol.net.messaging.Response ensureResponse()
        {
        com.tangosol.net.messaging.Response response = __m_Response;
        // Synchronized so that concurrent callers share one Response. A Request with no Channel
        // fails here with a NullPointerException.
        if (response == null)
            {
            com.tangosol.net.messaging.Channel channel = getChannel();
            response = instantiateResponse(channel.getMessageFactory());
            response.setChannel(channel);
            // Copying the id lets the receiver match this Response to its Request.
            response.setRequestId(getId());
            __m_Response = response;
            }
        return response;
        }

    /**
     * Make the Response of this Request: the Protocol's type 0 Message unless overridden.
     */
    protected com.tangosol.net.messaging.Response instantiateResponse(com.tangosol.net.messaging.Protocol.MessageFactory factory)
        {
        return (com.tangosol.net.messaging.Response) factory.createMessage(0);
        }

    public void readExternal(com.tangosol.io.ReadBuffer.BufferInput in)
            throws java.io.IOException
        {
        // The wire form is just the 8-byte id, so this must read exactly what writeExternal
        // writes.
        setId(in.readLong());
        }

    public void writeExternal(com.tangosol.io.WriteBuffer.BufferOutput out)
            throws java.io.IOException
        {
        out.writeLong(getId());
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return Request.class;
        }
    //-- Java CLASS
    }
