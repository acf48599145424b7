package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.LocalPartitionState;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;
import com.tangosol.coherence.transaction.internal.storage.VersionDependencyManager;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * StorageCommit is a Storage Server strategy component unique to an Endpoint
 * and thus not pluggable.  It copies the uncommitted xids into a committed
 * state.  It is implicitly invoked when an Endpoint commit request comes
 * in.
 *
 */
public class StorageCommit
        extends AbstractStorageCommit
    {
    // ---- implements Component.invoke() ---------------------------------

    /**
     * Commit the invocation
     *
     * @return Message for reply
     */
    public Message invoke(Message msg)
        {
        Operation operation = msg.getOperation();

       // for all synthetic keys commit the uncommitted xid
        Set entries = (Set) msg.getContext();
        // The commit version comes from the "partition-commit-version" binding, and every entry in
        // this call is committed at that version.
        Long ver = (Long)msg.getBinding("partition-commit-version");

        LocalMemberState lms = LocalMemberState.getMemberState(operation.getServiceName());
        VersionDependencyManager manager = null;

        for (Iterator iter = entries.iterator(); iter.hasNext();)
            {
            Map.Entry entry = (Map.Entry) iter.next();
            XidSyntheticKey key = (XidSyntheticKey) entry.getKey();

            // The dependency manager is looked up from the first entry's partition, so all entries
            // are taken to share that partition.
            if (manager == null)
                {
                LocalPartitionState lps = lms.getLocalPartitionState(SyntheticKey.getPartition(key.getKey()));
                manager = lps.getDependencyManager();
                }

            TableInfo tableInfo = new TableInfoImpl(operation.getTableName(),
                operation.getServiceName());

            // commit the operation
            commit(tableInfo, key, ver);

            // reuse the Entry as a return value, we just have to flip its value
            entry.setValue(ver);
            // the entries may span partitions: settle the dependency in each
            lms.getLocalPartitionState(SyntheticKey.getPartition(key.getKey())).getDependencyManager().commitVersionDependency(operation.getXid(), ver);
            }

        // at this point all synthetic keys have had their current
        // transaction id info moved to the transaction info.

        if (manager != null)
            {
            // This runs only if at least one entry was committed; an empty set leaves the
            // dependency untouched.
            manager.commitVersionDependency(operation.getXid(), ver);
            }

        return msg;
        }
    }
