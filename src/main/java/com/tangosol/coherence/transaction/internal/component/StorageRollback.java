/*
 * Runs on the owning member, where the message context is the set of entries keyed by the
 * transaction's XidSyntheticKeys. For each entry it removes the stored uncommitted value if one is
 * there. It releases the write lock on the natural key only when this transaction owns it, and
 * drops the transaction's version dependency in that entry's partition.
 */
package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.LocalPartitionState;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;
import com.tangosol.coherence.transaction.internal.storage.VersionIndex;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.util.InvocableMap;

import java.util.Set;

/**
* Undoes the transaction's writes in the values table: drops its uncommitted values, releases the write locks it holds
* and its version dependency.
*/
public class StorageRollback
        implements Component
    {
    public Message invoke(Message msg)
        {
        Operation        op   = msg.getOperation();
        TransactionId    xid  = op.getXid();
        TableInfo        info = new TableInfoImpl(op.getTableName(), op.getServiceName());
        LocalMemberState lms  = LocalMemberState.getMemberState(op.getServiceName());
        for (Object o : (Set) msg.getContext())
            {
            InvocableMap.Entry  entry  = (InvocableMap.Entry) o;
            XidSyntheticKey     key    = (XidSyntheticKey) entry.getKey();
            SyntheticKey        synKey = new SyntheticKey(key.getKey());
            LocalPartitionState lps    = lms.ensureLocalPartitionState(synKey.getPartition());
            // An absent entry is not removed, but its lock and dependency are still handled, so a
            // rollback that finds no value does not fail.
            if (entry.isPresent())
                {
                // False makes this a regular removal rather than a synthetic one.
                entry.remove(false);
                }
            VersionIndex index = lps.ensureVersionIndex(info.getTableName());
            // Checking the owner leaves alone a lock that another transaction holds on the same
            // key.
            if (xid.equals(index.getLockOwner(synKey)))
                {
                index.releaseWriteLock(synKey);
                }
            // Runs for every entry, so a partition holding several of the entries gets the same
            // removal more than once.
            lps.getDependencyManager().removeDependency(xid);
            }
        return msg;
        }
    }
