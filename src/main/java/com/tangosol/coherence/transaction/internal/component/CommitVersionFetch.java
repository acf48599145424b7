package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.Transaction;

/**
 * A {@link Component} for fetching the transaction's commit version
 * and storing it in the {@link Message}'s bindings.  This value
 * will be bound as <em>partition-commit-version</em>.
 */
public class CommitVersionFetch
        implements Component {
        
    public CommitVersionFetch() {
    }

    /**
     * {@inheritDoc}
     */
    public Message invoke(final Message msg) {
        // The value stored here is read back later by MemberVersionWrite under the same binding
        // name.
        msg.bind("partition-commit-version",
                 ((Transaction) msg.getContext()).
                         getSession().
                         getCommitVersion());
        return msg;
    }
}
