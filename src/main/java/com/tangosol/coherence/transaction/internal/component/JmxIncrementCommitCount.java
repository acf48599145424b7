/*
 * Records one committed transaction in the JMX statistics of the operation's service member,
 * adding to the commit count and to the total time measured from the transaction's timestamp. The
 * message context must be the Transaction.
 */
package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.Transaction;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.storage.JmxStats;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;

/**
 * A {@link Component} to increment the JMX commit statistic.
 */
public class JmxIncrementCommitCount
        implements Component {
        
    public JmxIncrementCommitCount() {
    }

    /**
     * {@inheritDoc}
     */
    public Message invoke(final Message msg) {
        Operation   op = msg.getOperation();
        Transaction tx = (Transaction) msg.getContext();
        JmxStats    jmxStats =
                LocalMemberState.getMemberState(op.getServiceName())
                                .getJmxStats();
        jmxStats.incrementCommitCount();
        // Example: a transaction stamped at 1000 and committed at 1250 adds 250 ms to the running
        // total.
        jmxStats.incrementTotalTransactionMillis(
                System.currentTimeMillis() - tx.getTimestamp());
        return msg;
    }
}
