package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.Results;
import com.tangosol.coherence.transaction.internal.ValuesKeyExtractor;
import com.tangosol.coherence.transaction.internal.ValuesKeyIndex;
import com.tangosol.coherence.transaction.internal.XidManager;
import com.tangosol.coherence.transaction.internal.operation.AggregateOperation;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.operation.SizeOperation;
import com.tangosol.coherence.transaction.internal.storage.FixedPartitionKey;
import com.tangosol.coherence.transaction.internal.storage.IndexedXidSyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This is a Message pass Component. It processes messages received by the
 * Logical/Physical Member passing them to the Storage part of this Logical/
 * Physical Member
 */
public class StorageSize implements Component
    {
    /**
     * {@inheritDoc}
     */
    public Message invoke(Message msg)
        {
        int results = 0;
        Results resultsObject = msg.getResults();
        Operation op = msg.getOperation();

        Set setEntries = (Set) msg.getContext();
        // Only the partition numbers of the context entries matter; duplicates collapse, so each
        // partition is checked once.
        Set setPartitions = new HashSet();

        // Retrieve the desired partitions to check
        Iterator iterator = setEntries.iterator();
        while(iterator.hasNext()) {
            FixedPartitionKey key = (FixedPartitionKey) ((Map.Entry) iterator.next()).getKey();
            setPartitions.add(key.getPartition());
        }

        // without a version binding, don't bound the key version
        Object oVersion = msg.getBinding("version");
        long lVersion;
        // Long.MAX_VALUE means any committed version can count toward the size.
        if (oVersion == null)
            {
            lVersion = Long.MAX_VALUE;
            }
        else
            {
            // The binding must hold a Long; any other type fails the cast with a
            // ClassCastException.
            lVersion = (Long) oVersion;
            }

        /*
         * Get the indexed keys of the table
         */
        ValuesKeyIndex      index   = ValuesKeyExtractor.getIndex(op.getTableName());
        // The index spans every partition held locally, so the partition filter below is what
        // limits the count to the requested ones.
        Collection collValues = index.getValues();
        TableInfo tableInfo = new TableInfoImpl(op.getTableName(), op.getServiceName());
        
        // For each key see if it is in the proper partitions and visible to the transaction
        for (iterator = collValues.iterator(); iterator.hasNext();)
            {
            final IndexedXidSyntheticKey xidSynKey = (IndexedXidSyntheticKey) iterator.next();
            // Deleted entries are skipped before the visibility check, so they never count even
            // when visible.
            if (!xidSynKey.isEntryDeleted()) {
                int partition = SyntheticKey.getPartition(xidSynKey.getKey());
                // Only keys in a requested partition and visible to this transaction at the bound
                // version are counted.
                if (setPartitions.contains(partition) && 
                    XidManager.isKeyVisibleByTx(xidSynKey, 
                            op.getXid(), 
                            ((SizeOperation) op).getCurrentXidSynKeys(), 
                            lVersion,
                            tableInfo)) {
                    results++;
                }
            }
        }

        // The count goes under the shared aggregate key; zero is stored when nothing matches or
        // the context is empty.
        resultsObject.put(AggregateOperation.AGGREGATE_KEY, results);
        return msg;
        }
    }
