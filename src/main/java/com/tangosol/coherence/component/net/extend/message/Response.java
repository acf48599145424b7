/*
 * The Response carries its Request's id, a failure flag and a result. readExternal and
 * writeExternal move these in one fixed order: a long id, a boolean flag, then the result through
 * the Serializer of the Response's Channel. Both methods therefore need the Channel set first, and
 * it must be an extend.Channel. Request.ensureResponse does this, setting the Channel and the
 * request id when it makes the Response.
 */
package com.tangosol.coherence.component.net.extend.message;

/**
 * Base of the Responses: the id of the Request, whether it failed, and the result (the
 * failure's Throwable when it failed), written through the Channel's Serializer.
 */
public abstract class Response
        extends    com.tangosol.coherence.component.net.extend.Message
        implements com.tangosol.net.messaging.Response
    {
    // ---- Fields declarations ----

    private long    __m_RequestId;
    private boolean __m_Failure;
    /**
     * Holds either the result or the failure, and isFailure tells which; the wire form is the same
     * for both.
     */
    private Object  __m_Result;

    // Initializing constructor
    public Response(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public long getRequestId()
        {
        return __m_RequestId;
        }

    public void setRequestId(long lId)
        {
        __m_RequestId = lId;
        }

    public boolean isFailure()
        {
        return __m_Failure;
        }

    public void setFailure(boolean fFailure)
        {
        __m_Failure = fFailure;
        }

    public Object getResult()
        {
        return __m_Result;
        }

    public void setResult(Object oResult)
        {
        __m_Result = oResult;
        }

    public void readExternal(com.tangosol.io.ReadBuffer.BufferInput in)
            throws java.io.IOException
        {
        // This read order must mirror writeExternal. Changing one side alone shifts every later
        // field, so the boolean would be read from id bytes.
        setRequestId(in.readLong());
        setFailure(in.readBoolean());
        setResult(((com.tangosol.coherence.component.net.extend.Channel) getChannel()).getSerializer().deserialize(in));
        }

    public void writeExternal(com.tangosol.io.WriteBuffer.BufferOutput out)
            throws java.io.IOException
        {
        out.writeLong(getRequestId());
        out.writeBoolean(isFailure());
        ((com.tangosol.coherence.component.net.extend.Channel) getChannel()).getSerializer().serialize(out, getResult());
        }

    public String toString()
        {
        // The label follows the flag. For example, a failed request 7 prints {RequestId=7,
        // Failure=...}, and a successful one prints {RequestId=7, Result=...}.
        return super.toString() + "{RequestId=" + getRequestId() + (isFailure() ? ", Failure=" : ", Result=") + getResult() + '}';
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return Response.class;
        }
    //-- Java CLASS
    }
