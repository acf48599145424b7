/*
 * Turns a set of stored entries, passed as the message context, into query results keyed by
 * natural key. For each entry it takes the long key from its XidSyntheticKey and finds that key's
 * partition state for the operation's service. It then looks the natural key up in that
 * partition's key index for the operation's table. Entries whose value equals Storage.NIL are
 * skipped, and subclasses decide through addEntry how each remaining pair is recorded.
 */
package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.Results;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.storage.KeyIndex;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.LocalPartitionState;
import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

abstract public class StorageQuery implements Component
    {
    public Message invoke(Message msg)
        {
        Results results = msg.getResults();
        Operation operation = msg.getOperation();
        String sService = operation.getServiceName();

        // The context must be a Set of Map.Entry objects whose keys are XidSyntheticKey instances;
        // any other type fails the casts with a ClassCastException.
        Set entries = (Set) msg.getContext();
        Iterator iterator = entries.iterator();

        while (iterator.hasNext())
            {
            Map.Entry entry = (Map.Entry) iterator.next();

            // map the synthetic key back to its natural key
            long key = ((XidSyntheticKey) entry.getKey()).getKey();
            SyntheticKey syntheticKey = new SyntheticKey(key);
            int iPartition = SyntheticKey.getPartition(key);
            LocalPartitionState lps = LocalMemberState.getMemberState(
                    sService).ensureLocalPartitionState(iPartition);
            KeyIndex           keyIndex = lps.getKeyIndex(operation.getTableName());
            Object             oNaturalKey = keyIndex.getNaturalKey(syntheticKey.getIndex());

            // add the entry
            Object oVal = entry.getValue();
            if(!Storage.NIL.equals(oVal))
                {
                addEntry(results, oNaturalKey, oVal);
                }
            }

           msg.setResults(results);

        return msg;
        }

    /**
     * Called once for each entry whose value is not Storage.NIL, with the results object taken
     * from the message.
     */
    abstract public void addEntry(Results results, Object naturalKey, Object value);
    }
