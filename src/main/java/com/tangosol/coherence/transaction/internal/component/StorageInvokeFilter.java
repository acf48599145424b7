package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.XidManager;
import com.tangosol.coherence.transaction.internal.operation.InvokeFilterOperation;
import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.SimpleMapEntry;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * StorageInvokeFilter is an implementation of
 * {@link AbstractStorageInvoke} that provides a set of entries
 * that have not been written to storage and represent the current value from
 * storage.
 */
public class StorageInvokeFilter
        extends AbstractStorageInvoke
    {
    // ---- implemented from AbstractStorageInvoke() -----------------------

    /**
     * Obtain the entry set for the operation to query
     *
     * @param msg message to construct the API entry set for
     * @return Set the Set of API Entry objects to use for the initial read
     * portion
     */
    protected Set obtainEntrySet(Message msg)
        {
        InvokeFilterOperation operation = (InvokeFilterOperation) msg.getOperation();
        String                  sTable    = operation.getTableName();
        String                  sService  = operation.getServiceName();
        TableInfoImpl           info      = new TableInfoImpl(sTable, sService);
        Set                     entries   = (Set) msg.getContext();
        Set<BinaryEntry>        setProxyEntries = new HashSet<BinaryEntry>();

        for (Object oEntry : entries)
            {
            BinaryEntry entry = (BinaryEntry) oEntry;
            
            // NIL entries are dropped, so removed rows are never offered to the processor.
            if (!Storage.NIL.equals(entry.getValue()))
                {
                XidSyntheticKey xidSynKey =
                    XidManager.getXidSynKeyFromEntry(entry, sTable);

                Object  oNaturalKey = XidManager.getNaturalKey(xidSynKey, info);
                SyntheticKey synKey = new SyntheticKey(xidSynKey.getKey());

                Map.Entry naturalEntry = new SimpleMapEntry(oNaturalKey,
                                                            synKey);

                // The raw entry is passed only when it belongs to this operation's xid; rows from
                // other transactions get no direct backing entry.
                BinaryEntry proxyEntry =
                    createEntryProxy(naturalEntry,
                    xidSynKey.getXid().equals(operation.getXid()) ? entry : null,
                    entry.getValue(),
                    entry.getSerializer(),
                    entry.getContext(), true, msg);

                setProxyEntries.add(proxyEntry);
                }
            }
    
        return setProxyEntries;
        }
    }
