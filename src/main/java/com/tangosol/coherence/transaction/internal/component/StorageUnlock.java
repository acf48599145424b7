package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.ServiceContext;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;

import java.util.Map;
import java.util.Set;

/**
* The error step of a storage write: releases the write lock the failed write took, when the transaction holds it and
* has written no value of that key (a lock it took by an earlier write stays until commit or rollback).
*/
public class StorageUnlock
        implements Component
    {
    public Message invoke(Message msg)
        {
        Operation      op   = msg.getOperation();
        TransactionId  xid  = op.getXid();
        TableInfo      info = new TableInfoImpl(op.getTableName(), op.getServiceName());
        ServiceContext ctx  = ServiceContext.getContext(op.getServiceName());
        for (Object o : (Set) msg.getContext())
            {
            // The synthetic key is the entry's value. Entries whose value is not a SyntheticKey
            // are skipped.
            Object oSynKey = ((Map.Entry) o).getValue();
            if (oSynKey instanceof SyntheticKey)
                {
                SyntheticKey synKey = (SyntheticKey) oSynKey;
                // Only a lock held by this transaction is a candidate for release.
                boolean fHeld = xid.equals(LocalMemberState.getMemberState(op.getServiceName())
                        .ensureLocalPartitionState(synKey.getPartition())
                        .ensureVersionIndex(info.getTableName()).getLockOwner(synKey));
                // A stored value under the transaction's versioned key means an earlier write took
                // the lock, so the lock stays until commit or rollback.
                if (fHeld && !ctx.getStorage().contains(info, new XidSyntheticKey(synKey, xid)))
                    {
                    // The lock is released through the lock manager, not on the version index
                    // directly.
                    ctx.getLockManager().unlock(info, synKey);
                    }
                }
            }
        return msg;
        }
    }
