/*
 * Concern that dispatches to its endpoint only auto-commit, single-key operations whose results
 * hold no error yet; every other message passes through unchanged.
 */
package com.tangosol.coherence.transaction.internal.router;

import com.tangosol.coherence.transaction.internal.Endpoint;
import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.operation.Operation;

public class StorageAutoCommitConcern
        implements RouterConcern {
    private final Endpoint m_endpoint;

    public StorageAutoCommitConcern(Endpoint endpoint) {
        m_endpoint = endpoint;
    }

    public Message apply(Message msg) {
        Operation op = msg.getOperation();
        // An error left by an earlier concern prevents the dispatch.
        return op.isAutoCommit() && op.isSingleKey() && !msg.getResults().hasError()? m_endpoint.dispatch(msg): msg;
    }
}
