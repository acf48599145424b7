/*
 * Concern that fetches through its endpoint only when the message's client data lacks some key the
 * operation asks for.
 */
package com.tangosol.coherence.transaction.internal.router;

import com.tangosol.coherence.transaction.internal.Endpoint;
import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.Results;

public class SessionFetchConcern implements RouterConcern {

    private final Endpoint m_endpoint;

    public SessionFetchConcern(Endpoint endpoint) {
        m_endpoint = endpoint;
    }

    /**
     * An operation with no keys never dispatches, since an empty set is contained in any key set.
     */
    public Message apply(Message msg) {
        final Results results = msg.getResults();
        // only dispatch when the session's data lacks a key asked for
        return results.getClientData().keySet().containsAll(msg.getOperation().getKeys())? msg: m_endpoint.dispatch(msg);
    }


}
