/*
 * Finishes a transactional write to one key in storage. It first records the commit version in the
 * version index of the partition that owns the key, then releases both the key's storage lock
 * entry and its lock-manager lock.
 */
package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.ServiceContext;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.LocalPartitionState;
import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;

/**
 * An abstract {@link Component} for committing an update to the storage layer.
 */
public abstract class AbstractStorageCommit
        implements Component {

    protected void commit(TableInfo tableInfo, XidSyntheticKey xidKey, long lVersion) {

        // record the committed version in the partition's version index
        SyntheticKey synKey = new SyntheticKey(xidKey.getKey());
        // The partition is taken from a synthetic key built from the transaction key's plain key,
        // so the version goes into the index of the partition that owns that key.
        LocalPartitionState lps =
                LocalMemberState.getMemberState(tableInfo.getServiceName())
                                .getLocalPartitionState(synKey.getPartition());

        lps.ensureVersionIndex(tableInfo.getTableName())
           .addVersion(synKey,
                       xidKey.getXid(),
                       lVersion);

        //
        // clean up
        //
        ServiceContext context =
                ServiceContext.getContext(tableInfo.getServiceName());

        // Cleanup runs only after the version is recorded, so the index already holds the new
        // version when the key is unlocked.
        Storage storage = context.getStorage();
        storage.removeLock(tableInfo, xidKey);
        context.getLockManager().unlock(tableInfo, synKey);
    }
}
