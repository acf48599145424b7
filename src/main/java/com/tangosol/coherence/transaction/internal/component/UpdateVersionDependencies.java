/*
 * Runs on the owning member, where the entries in the message context are keyed by
 * XidSyntheticKeys. It collects the partitions of their natural keys and tells each partition's
 * dependency manager the transaction's commit version exactly once.
 */
package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.operation.UpdateCommitVersionOperation;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
* Settles the transaction's version dependency, at the operation's version, in each partition of the entries.
*/
public class UpdateVersionDependencies
        implements Component
    {
    public Message invoke(Message msg)
        {
        UpdateCommitVersionOperation op  = (UpdateCommitVersionOperation) msg.getOperation();
        LocalMemberState             lms = LocalMemberState.getMemberState(op.getServiceName());
        Set<Integer> setParts = new HashSet<>();
        for (Object o : (Set) msg.getContext())
            {
            XidSyntheticKey key = (XidSyntheticKey) ((Map.Entry) o).getKey();
            int iPartition = SyntheticKey.getPartition(key.getKey());
            // HashSet.add returns false for a partition already seen. Entries in partitions 3, 3
            // and 7 call commitVersionDependency twice, once for 3 and once for 7.
            if (setParts.add(iPartition))
                {
                lms.ensureLocalPartitionState(iPartition).getDependencyManager()
                        .commitVersionDependency(op.getXid(), op.getVersion());
                }
            }
        return msg;
        }
    }
