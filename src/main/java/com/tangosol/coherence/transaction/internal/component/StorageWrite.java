package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.exception.PredicateFailedException;
import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.Results;
import com.tangosol.coherence.transaction.internal.operation.MutatingOperation;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.LocalPartitionState;
import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.coherence.transaction.internal.storage.StorageImpl;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;
import com.tangosol.coherence.transaction.internal.storage.VersionDependencyManager;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;

import java.util.Map;
import java.util.Set;

/**
 * This is a Message pass Component. It processes messages received by the
 * Logical/Physical Member passing them to the Storage part of this Logical/
 * Physical Member
 */
public class StorageWrite
        implements Component
    {
    private Storage m_storage = new StorageImpl();

    /**
     * {@inheritDoc}
     */
    @Override
    public Message invoke(Message msg)
        {
        // The context entries map natural keys to synthetic keys, and the binding supplies the
        // version this write runs under.
        MutatingOperation  op           = (MutatingOperation) msg.getOperation();
        Set                entries      = (Set) msg.getContext();
        Results            results      = msg.getResults();
        Long               version      = (Long) msg.getBinding("write-version");
        // The member-wide write version is set before any entry is written, so every write in this
        // message sees the same version.
        LocalMemberState.getMemberState(op.getServiceName()).setCurrentWriteVersion(version);

        for (Object oEntry : entries)
            {
            Map.Entry entry = (InvocableMap.Entry) oEntry;
            // Results carries exceptions across entries; a failure on one entry does not stop the
            // loop, so later entries are still attempted.
            results = write(op, entry, results);
            }
        return msg;
        }

    /**
     * Do the write.
     * 
     * @param operation the operation including tx information and values
     * @param entry an entry mapping a key to its {@link SyntheticKey}
     * @param results a Results object to return exceptions in
     * @return the updated Results object
     */
    private Results write(MutatingOperation operation, Map.Entry entry, Results results)
        {
        String             sService     = operation.getServiceName();
        String             sTable       = operation.getTableName();
        TransactionId      xid          = operation.getXid();
        TableInfo          tableInfo    = new TableInfoImpl(sTable, sService);
        Object             key          = entry.getKey();
        SyntheticKey       synKey       = (SyntheticKey) entry.getValue();
        Filter             validator    = operation.getPredicate();
        // The after image is stored under the key paired with this transaction's Xid, which keeps
        // it apart from other transactions' versions.
        XidSyntheticKey    xidKey       = new XidSyntheticKey(synKey, xid);
        LocalPartitionState      lps    = LocalMemberState.getMemberState(sService).getLocalPartitionState(
                                              synKey.getPartition());

        // validate the previous value against the predicate
        if (!validatePreviousValue(tableInfo, synKey, xid, validator))
            {
            // A failed predicate skips the write for this key and records the exception, so no
            // dependency or synthetic key is added.
            setPredicateFailedException(results, key, validator);
            }
        else
            {
            // add the after image to the Storage.
            try
                {
                // The dependency is registered first so the version it returns can tag the stored
                // value; if write then throws, the dependency has already been added.
                long lVersion = addWriteDependency(lps.getDependencyManager(), xid, results);
                m_storage.write(tableInfo, xidKey, operation.getValue(key), lVersion);
                // The synthetic key is recorded only after a successful write.
                results.addSyntheticKey(sTable, key, synKey);
                }
            catch (RuntimeException e)
                {
                results.setException(e);
                }
            }

        return results;
        }

    /**
     * Evaluate the previous value against the Validator.
     * 
     * @param info the table holding the value
     * @param syntheticKey the key whose value is being validated
     * @param xid the Xid of the writing transaction
     * @param validator the predicate to evaluate the previous value with,
     *            or null to skip validation
     * @return true if the previous value passes the validator
     */
    @SuppressWarnings("unchecked")
    private boolean validatePreviousValue(TableInfo info, SyntheticKey syntheticKey, 
                                          TransactionId xid, Filter validator)
        {
        boolean fValid;
        if (validator == null)
            {
            fValid = true;
            }
        else
            {
            Object o = getCurrentValue(info, xid, syntheticKey);
            // NIL is passed to the predicate as null, so predicates test "no value" the same way a
            // map would.
            fValid = validator.evaluate(Storage.NIL.equals(o) ? null : o);
            }
        return fValid;
        }

    private Object getCurrentValue(TableInfo info, TransactionId xid, SyntheticKey syntheticKey)
        {
        XidSyntheticKey versionedKey = new XidSyntheticKey(syntheticKey, xid);
        Object o = m_storage.read(info, versionedKey);
        // A null read may be a stored null, so contains separates "this transaction wrote null"
        // from "this transaction has not written".
        if (o == null && !m_storage.contains(info, versionedKey))
            {
            // Falls back to the latest version visible without a bound; if no version exists, the
            // result stays NIL.
            o = Storage.NIL;
            XidSyntheticKey currentKey = getCurrentVersionKey(info, syntheticKey);
            if (currentKey != null)
                {
                o = m_storage.read(info, currentKey);
                }
            }
        return o;
        }

    private long addWriteDependency(VersionDependencyManager dependencyManager, 
                                    TransactionId xid, Results results)
        {
        long lVersion = dependencyManager.addDependency(xid);
        // The partition version is also reported in the results so the caller learns which version
        // the write received.
        results.setPartitionVersion(lVersion);
        return lVersion;
        }

    private XidSyntheticKey getCurrentVersionKey(TableInfo tableInfo, SyntheticKey syntheticKey)
        {
        int iPartition = syntheticKey.getPartition();
        LocalPartitionState lps = LocalMemberState.getMemberState(tableInfo.getServiceName()).getLocalPartitionState(iPartition);
        // Long.MAX_VALUE asks for the newest version of the key, with no upper bound.
        TransactionId xid = lps.ensureVersionIndex(tableInfo.getTableName()).getXid(syntheticKey, Long.MAX_VALUE);
        return xid == null ? null : new XidSyntheticKey(syntheticKey, xid);
        }

    private void setPredicateFailedException(Results r, Object oKey, Filter validator)
        {
       
        // String.valueOf keeps the message readable when the key or predicate is null.
        String s = String.valueOf(oKey);
        String s1 = String.valueOf(validator);
        r.setException(new PredicateFailedException("Predicate Failed. Key: " + s + " Predicate: " + s1));
        }
    }
