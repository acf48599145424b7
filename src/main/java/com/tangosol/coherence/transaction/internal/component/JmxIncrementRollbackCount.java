/*
 * Counterpart of the commit counter for rollbacks. It increments the rollback count in the service
 * member's JMX statistics and adds the time elapsed since the timestamp of the Transaction taken
 * from the message context.
 */
package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.Transaction;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.storage.JmxStats;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;

/**
 * A {@link Component} to increment the JMX rollback statistic.
 */
public class JmxIncrementRollbackCount
        implements Component {
        
    public JmxIncrementRollbackCount() {
    }

    /**
     * {@inheritDoc}
     */
    public Message invoke(final Message msg) {
        Operation   op = msg.getOperation();
        Transaction tx = (Transaction) msg.getContext();
        JmxStats    jmxStats = LocalMemberState.getMemberState(op.getServiceName())
                                               .getJmxStats();
        jmxStats.incrementRollbackCount();
        // Rolled-back time goes into the same total as committed time, so that total covers both
        // outcomes.
        jmxStats.incrementTotalTransactionMillis(
                System.currentTimeMillis() - tx.getTimestamp());
        return msg;    }
}
