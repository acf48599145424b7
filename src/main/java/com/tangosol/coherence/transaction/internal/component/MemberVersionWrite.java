/*
 * Makes the commit version that CommitVersionFetch binds the member's current write version, so
 * the next MemberVersionFetch binds that value instead of reading the version manager table.
 */
package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;

/**
 * A {@link Component} for updating the {@link LocalMemberState}.
 */
public class MemberVersionWrite
        implements Component {
        
    public MemberVersionWrite() {
    }

    /**
     * {@inheritDoc}
     */
    public Message invoke(final Message msg) {
        // The key must match the one CommitVersionFetch binds.
        Long version = (Long) msg.getBinding(
                "partition-commit-version");

        LocalMemberState.getMemberState(
                msg.getOperation().getServiceName()).
                setCurrentWriteVersion(version);
        return msg;
    }
}
