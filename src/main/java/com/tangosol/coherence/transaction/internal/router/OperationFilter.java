/*
 * Concern wrapper that applies the inner concern only to messages whose operation matches one of
 * the given ids, and passes other messages through unchanged.
 */
package com.tangosol.coherence.transaction.internal.router;

import com.tangosol.coherence.transaction.internal.Message;

public class OperationFilter
        implements RouterConcern {
    private final RouterConcern m_routerConcern;

    private int[] m_operationIds;

    public OperationFilter(int iOperationId, RouterConcern concern) {
        m_routerConcern = concern;

        m_operationIds = new int[] {iOperationId};
    }

    public OperationFilter(int[] operationIds, RouterConcern concern) {
        m_routerConcern = concern;

        // The caller's array is held as is; with an empty array, no message is ever passed to the
        // inner concern.
        m_operationIds = operationIds;
    }

    /**
     * {@inheritDoc}
     */
    public Message apply(Message msg) {
        return isA(msg) ? m_routerConcern.apply(msg) : msg;
    }

    /**
     * @param msg
     * @return true if it's one of these
     */
    private boolean isA(Message msg) {
        boolean result;

        // Stops at the first id the operation matches.
        for (int i = 0; i < m_operationIds.length; i++) {
            if (msg.getOperation().isA(m_operationIds[i])) {
                result = true;
                return result;
            }
        }
        result = false;

        return result;
    }
}
