/*
 * Turns an error recorded in the results into a thrown RollbackException, after rolling the
 * transaction back. This happens only for transactions that are neither eager nor auto-commit; in
 * every other case the message is returned unchanged.
 */
package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.exception.RollbackException;
import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.Results;
import com.tangosol.coherence.transaction.internal.Transaction;

/**
 * A {@link Component} to check the {@link com.tangosol.coherence.transaction.internal.Results}
 * of an {@link com.tangosol.coherence.transaction.internal.operation.Operation} and
 * throw an exception if necessary.
 */
public class ClientErrorHandler
        implements Component {

    public ClientErrorHandler() {
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings({"ThrowableResultOfMethodCallIgnored"})
    public Message invoke(final Message msg) {
        Results results = msg.getResults();
        Transaction tx = (Transaction) msg.getContext();
        // Auto-commit operations are skipped here; in ClientAutoCommit their failure is set on the
        // results as a RollbackException instead of being thrown.
        if (!tx.isEager() && !msg.getOperation().isAutoCommit()) {
            Exception e = results.getException();
            if (e != null) {
                tx.rollback();
                throw new RollbackException(e);
            }
        }

        return msg;
    }
}
