package com.tangosol.net.messaging;

/**
 * The answer to a Request: its result, or the failure that processing it raised.
 */
public interface Response
        extends Message
    {
    long getRequestId();

    void setRequestId(long lId);

    /**
     * When true, the result is the failure that processing the Request raised, not a value.
     */
    boolean isFailure();

    void setFailure(boolean fFailure);

    Object getResult();

    void setResult(Object oResult);
    }
