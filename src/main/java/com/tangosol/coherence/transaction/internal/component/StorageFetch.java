package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.Results;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.LocalPartitionState;
import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.coherence.transaction.internal.storage.StorageImpl;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.util.InvocableMap;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * StorageFetch fetchs data for the key set specified by the specified
 * invocation in the current context.  It takes an optional "version" binding
 * giving the maximum version to read at; without it the latest version is
 * read.
 */
public class StorageFetch
        implements Component
    {
    // ---- implements Component.invoke() ---------------------------------

    /**
     * Fetch the values for the invocation result
     *
     * @param msg message for invocation
     * @return Message returns the message
     */
    public Message invoke(Message msg)
        {
        Operation operation = msg.getOperation();
        String    sService = operation.getServiceName();
        TransactionId xid      = operation.getXid();
        Set         entries     = (Set) msg.getContext();
        Results     results     = msg.getResults();
        Object version     = msg.getBinding("version");
        TableInfo   tableInfo   = new TableInfoImpl(operation.getTableName(),
                sService);

        // With no binding, Long.MAX_VALUE is used so that any committed version qualifies and the
        // latest one is read.
        long lVersion = version == null ? DEFAULT_READ_VERSION :
                                                    ((Long) version).longValue();

        for (Iterator iter = entries.iterator(); iter.hasNext();)
            {
            InvocableMap.Entry entry = (InvocableMap.Entry) iter.next();
            // Each entry's Results are combined with the running Results; the combined set is then
            // set on the message.
            Results res = (Results) read(tableInfo, entry, xid, lVersion);
            results = res.combine(results);
            }

        msg.setResults(results);

        return msg;
        }

    // ---- helper methods -------------------------------------------------

    /**
     * Read a value from the backing map for this transaction
     *
     * @param entry the entry to read from
     */
    private Object read(TableInfo tableInfo, Map.Entry entry, TransactionId xid,
                        long lMaxVersion)
        {
        SyntheticKey syntheticKey = (SyntheticKey) entry.getValue();
        Results    results     = new Results();

        // has this entry been invoked yet?
        if (syntheticKey != null)
            {
            // what is our current value?
            Object value = getValue(tableInfo, xid, syntheticKey, lMaxVersion);

            // is the current value in the cache still NIL?
            if (!Storage.NIL.equals(value))
                {
                results.addClientData(entry.getKey(), value);
                }
            }

        return results;
        }

    /**
     * Get the value for the synthetic key in this transaction
     *
     * @param tableInfo table info to search in
     * @param xid timestamp reading xid
     * @param syntheticKey synthetic key to read value for
     *
     * @return Object the value for this synthetic key / xid combination
     */
    private Object getValue(TableInfo tableInfo, TransactionId xid,
                            SyntheticKey syntheticKey, long lMaxVersion)
        {
        // try to get the value for the provided xid
        XidSyntheticKey versionedKey = getVersionedKey(xid, syntheticKey);
        // A null read alone is not enough, because a stored null is told apart from a missing
        // mapping by the contains check.
        Object        o              = m_storage.read(tableInfo, versionedKey);

        // if no read and no mapping, then check for data associated with a
        // transaction id before ourselves.
        if (o == null && !m_storage.contains(tableInfo, versionedKey))
            {
            // if null, then the value for the transaction either is NIL (not 
            // yet tracked) or it has an associated value that we need to find

            // initialize to NIL
            o = Storage.NIL;

            // obtain most recent transaction id
            TransactionId currentXid = getXid(tableInfo, syntheticKey, lMaxVersion);

            // if there has been no association yet then leave as NIL, if there
            // is a current xid then look for its associated value
            if (currentXid != null)
                {
                // associate the value to the transactions id we last inserted
                // into
                versionedKey = getVersionedKey(currentXid, syntheticKey);
                    
                // read the value for that xid
                o = m_storage.read(tableInfo, versionedKey);
                }
            }

        return o;
        }

    /**
     * Return versioned key for given xid and key combination
     *
     * @param xid         the xid to qualify the key
     * @param key         the synthetic key
     *
     * @return XidSyntheticKey a versioned key
     */
    protected XidSyntheticKey getVersionedKey(TransactionId xid,
                                              SyntheticKey key)
        {
        return new XidSyntheticKey(key, xid);
        }

    /**
     * Get the current xid associated with this synthetic key based on the
     * version index of the partition to which it belongs.
     *
     * @param tableInfo the cached table to get the version index from
     * @param skey synthetic key the guery a current xid for
     * @param lMaxVersion the max version to include
     *
     * @return TransactionId the xid most recently associated to this key
     */
    protected TransactionId getXid(TableInfo tableInfo, SyntheticKey skey, long lMaxVersion)
        {
        int iPartition = skey.getPartition();

        LocalMemberState    lms      =
                LocalMemberState.getMemberState(tableInfo.getServiceName());
        LocalPartitionState lps      = lms.getLocalPartitionState(iPartition);

        // The version index is created for the table if it does not exist yet.
        return lps.ensureVersionIndex(tableInfo.getTableName()).getXid(skey, lMaxVersion);
        }

    // ---- constants ------------------------------------------------------

    /**
     * The default version to read at
     */
    private final static long DEFAULT_READ_VERSION = Long.MAX_VALUE;

    // ---- data members ---------------------------------------------------

    /**
     * The storage implementation
     */
    private Storage m_storage = new StorageImpl();
    }
