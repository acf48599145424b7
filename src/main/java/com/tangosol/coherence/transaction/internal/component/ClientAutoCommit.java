/*
 * Completes an auto-commit transaction after its operation has run, choosing commit or rollback by
 * whether the results carry an exception; non-auto-commit operations pass through untouched.
 * Multi-key operations use the transaction's own commit or rollback. Single-key ones only mark the
 * transaction's state and update the member's JMX statistics directly. On failure the exception is
 * wrapped in a RollbackException and set on the results rather than thrown.
 */
package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.exception.RollbackException;
import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.Results;
import com.tangosol.coherence.transaction.internal.Transaction;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.storage.JmxStats;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;

/**
 * A {@link Component} for executing an auto commit of a given
 * {@link Transaction} instance.
 */
public class ClientAutoCommit
        implements Component {
    
    /**
     * Constructs a new {@link ClientAutoCommit} instance.
     */
    public ClientAutoCommit() {
    }

    /**
     * {@inheritDoc}
     */
    public Message invoke(final Message msg) {
        // perform an auto commit
        Operation op = msg.getOperation();
        if (op.isAutoCommit()) {
            Results     r = msg.getResults();
            Exception   e = r.getException();
            Transaction tx = (Transaction) msg.getContext();
            // Only multi-key operations reach the transaction's commit and rollback methods; the
            // single-key branch below never calls them.
            if (!op.isSingleKey()) {
                if (e == null) {
                    tx.commit();
                } else {
                    tx.rollback();
                    r.setException(new RollbackException(e));
                }
            } else {
                JmxStats jmxStats =
                        LocalMemberState.getMemberState(op.getServiceName())
                                        .getJmxStats();
                // Elapsed time since the transaction's timestamp is added before the outcome
                // branch, so it is counted for commits and rollbacks alike.
                jmxStats.incrementTotalTransactionMillis(
                        System.currentTimeMillis() - tx.getTimestamp());
                if (e == null) {
                    tx.setCommitted();
                    jmxStats.incrementCommitCount();
                } else {
                    tx.setRolledback();
                    jmxStats.incrementRollbackCount();
                    r.setException(new RollbackException(e));
                }
            }
        }

        return msg;
    }
}
