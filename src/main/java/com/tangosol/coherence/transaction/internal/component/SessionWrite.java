package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.Transaction;
import com.tangosol.coherence.transaction.internal.operation.MutatingOperation;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.storage.Session;
import com.tangosol.coherence.transaction.internal.storage.Storage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
* SessionWrite Component applies the uncommited changes of a MutatingOperation
* to the Session.  To keep the logic simpler,
* we actually don't use the Results at all, mearly the Operation itself to get
* the Map of keys & values to patch.
*/
public class SessionWrite
    implements Component
    {
    // implemented from Component
    public Message invoke(Message msg)
        {
        // On an error nothing is written, so the Session keeps its state from before this
        // operation.
        if (msg.getResults().hasError())
            {
            // nothing to apply
            return msg;
            }
        Operation op      = msg.getOperation();
        Transaction tx    = (Transaction) msg.getContext();
        Session session = tx.getSession();

        // We want to update the session data so that the latest changes are
        // in place for the next execution.
        Map mapSession = session.getClientData();
        // Get the stored cache state
        Map mapCacheValue = (Map) mapSession.get(op.getTableName());
        // if the client cache state hasn't been created, then create it
        if (mapCacheValue == null)
            {
            // Stored in the session straight away so this and later operations on the same table
            // share one map.
            mapCacheValue = new HashMap<Object, Object>();

            // add it to the store to track future changes
            mapSession.put(op.getTableName(), mapCacheValue);
            }
        // Go through the operation values and apply the changes to the cached state
        Map mapOpValues = ((MutatingOperation)op).getValues();
        // The changes come from the operation itself, not from the Results, and are applied in the
        // map's iteration order.
        for (Iterator iterator = mapOpValues.entrySet().iterator(); iterator.hasNext();)
            {
            Map.Entry entry = (Map.Entry)iterator.next();
            // NIL marks a removal, so the key is dropped from the cached state instead of being
            // stored with a NIL value.
            if (Storage.NIL.equals((entry).getValue()))
                {
                mapCacheValue.remove(entry.getKey());
                }
            else
                {
                mapCacheValue.put(entry.getKey(), entry.getValue());
                }
            }

        return msg;
        }

    }
