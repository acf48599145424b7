package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.ServiceContext;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.LocalPartitionState;
import com.tangosol.coherence.transaction.internal.storage.LockManager;
import com.tangosol.coherence.transaction.internal.storage.Schema;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;
import com.tangosol.util.InvocableMap;

import java.util.Iterator;
import java.util.Set;

/**
 * StorageLock acquires the transaction's lock on the synthetic key of each
 * entry, creating the key mapping where none exists yet.
 */
public class StorageLock
    implements Component
    {
    // ---- implements Component.invoke() ----------------------------------

    public Message invoke(Message msg)
        {
        Operation     operation = msg.getOperation();
        TransactionId xid       = operation.getXid();
        Set         entries   = (Set) msg.getContext();
        TableInfo   tableInfo = new TableInfoImpl(operation.getTableName(),
                                                       operation.getServiceName());

        for (Iterator iter = entries.iterator(); iter.hasNext();)
            {
            InvocableMap.Entry entry        = (InvocableMap.Entry) iter.next();
            SyntheticKey       syntheticKey = ensureSyntheticKey(entry, tableInfo);
            
            // Defaults to false so an exception from acquireLock still sets the binding in the
            // finally block.
            boolean fNewlyLocked = false;
            try
                {
                fNewlyLocked =  
                    new LockManager().acquireLock(xid, tableInfo, syntheticKey);
                }
            finally
                {
                // One key that was already locked or could not be locked sets "newly-locked" false
                // for the whole message; nothing here ever binds it true.
                if (!fNewlyLocked)
                    {
                    // we didn't lock the key (or terminated the message iteration), 
                    //its either already locked by us, or we failed to acquire it.
                    msg.bind("newly-locked", false);
                    }
                }
            }

        return msg;
        }

    // ---- helper methods -------------------------------------------------
    
    /**
     * Make sure that the entry has a key
     *
     * @param entry entry to create a Key mapping for
     * @param tableInfo table info to create the key within
     *
     * @return SyntheticKey the mapped key
     */
    private SyntheticKey ensureSyntheticKey(InvocableMap.Entry entry, 
                                                 TableInfo tableInfo)
        {
        Object         oNaturalKey = entry.getKey();
        SyntheticKey synKey = (SyntheticKey) entry.getValue();
        if (synKey == null)
            {
            // synthesize our own key mapping and store off
            String              sTable = tableInfo.getTableName();

            Schema schema = 
                        ServiceContext.getContext(tableInfo.getServiceName()).getSchema();

            int                 iPartition = schema.getPartition(oNaturalKey);
            LocalMemberState    lms      = 
                    LocalMemberState.getMemberState(tableInfo.getServiceName());
            LocalPartitionState lps      = lms.ensureLocalPartitionState(iPartition); 
            // A new synthetic key is taken from the partition's key index and recorded there
            // before the entry is updated.
            synKey = lps.getKeyIndex(sTable).takeSyntheticKey(oNaturalKey);

            // record the synthetic key in the partition's key index
            lps.getKeyIndex(sTable).addKey(synKey.getIndex(), oNaturalKey);

            // assign the synthetic key back to the entry
            entry.setValue(synKey);
            }
        return synKey;
        }
    }
