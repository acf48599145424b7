/*
 * Concern that sends every message to one fixed endpoint and returns whatever that endpoint
 * returns, so its result replaces the message for later concerns.
 */
package com.tangosol.coherence.transaction.internal.router;

import com.tangosol.coherence.transaction.internal.Endpoint;
import com.tangosol.coherence.transaction.internal.Message;

public class StaticEndpointConcern implements RouterConcern {
    private Endpoint m_endpoint;

    public StaticEndpointConcern(Endpoint endpoint) {
        m_endpoint = endpoint;
    }

    /**
     * @see com.tangosol.coherence.transaction.internal.router.RouterConcern#apply(com.tangosol.coherence.transaction.internal.Message)
     */
    public Message apply(Message msg) {
        return m_endpoint.dispatch(msg);
    }
}
