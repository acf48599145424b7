/*
 * Runs an entry aggregator over this member's storage entries and stores its result in the
 * message's Results. invoke reads the raw entries from the message context and drops any whose
 * value is the NIL marker. It wraps the rest in EntryWrapper, so the aggregator sees natural keys
 * instead of synthetic ones. A parallel-aware aggregator is swapped for its parallel part before
 * it runs, and its return value is put under AggregateOperation.AGGREGATE_KEY.
 */
package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.Results;
import com.tangosol.coherence.transaction.internal.XidManager;
import com.tangosol.coherence.transaction.internal.operation.AggregateOperation;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.LiteSet;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.ValueUpdater;

import java.util.Iterator;
import java.util.Set;

/**
* StorageAggregate is a strategy component unique to StorageAggregator Endpoint
* and thus not pluggable.  It phyiscally aggregates the stuff from storage.
*/
public class StorageAggregate
    implements Component
    {
    // implements Component.invoke();
    public Message invoke(Message msg)
        {
        Results              results       = msg.getResults();
        Set                  setRawEntries = (Set) msg.getContext();
        Set                  setEntries    = new LiteSet();
        AggregateOperation operation     = (AggregateOperation) msg.getOperation();
        operation.getServiceName();

        // filter out NIL values and return lite set of wrapped entries
        for (Iterator iter = setRawEntries.iterator(); iter.hasNext();)
            {
            InvocableMap.Entry entry = (InvocableMap.Entry) iter.next();
            // NIL-valued entries never reach the aggregator; with three raw entries, one of them
            // NIL, the aggregator gets two wrappers.
            if (!Storage.NIL.equals(entry.getValue()))
                {
                setEntries.add(new EntryWrapper(msg, entry));
                }
            }

        // use the parallel part of a ParallelAwareAggregator
        InvocableMap.EntryAggregator agg = operation.getEntryAggregator();
        // Only the parallel part runs here, so the value stored is what that aggregator returns
        // for this member's entries alone.
        if (agg instanceof InvocableMap.ParallelAwareAggregator)
            {
            agg = ((InvocableMap.ParallelAwareAggregator) agg).getParallelAggregator();
            }

        // do the aggregation
        Object oResult = agg.aggregate(setEntries);

        // write aggregation result
        results.put(AggregateOperation.AGGREGATE_KEY, oResult);
        return msg;
        }

    // ---- inner class: Wrapper -------------------------------------------
    
    /**
     * An entry wrapper used to convert from synthetic key to natural key
     * before passing to the aggregator
     */
    protected class EntryWrapper
            implements InvocableMap.Entry
        {
        /**
         * The natural key starts as the NOKEY sentinel instead of null. This lets getKey resolve
         * it once and still cache a resolved key that happens to be null.
         */
        EntryWrapper(Message message, InvocableMap.Entry entry)
            {
            m_message     = message;
            m_entry       = entry;
            m_oNaturalKey = NOKEY;
            }
        
        public Object getKey()
            {
            // Resolution derives the XidSyntheticKey from the binary entry under the operation's
            // table. It then maps that key to the natural key through a TableInfoImpl for the same
            // table and service. The cast requires the wrapped entry to be a BinaryEntry.
            if (m_oNaturalKey == NOKEY)
                {
                XidSyntheticKey xidSynKey =
                        XidManager.getXidSynKeyFromEntry((BinaryEntry) m_entry,
                                                         m_message.getOperation().getTableName());
                Operation      operation = m_message.getOperation();
                TableInfoImpl tableInfo = new TableInfoImpl(operation.getTableName(),
                                                             operation.getServiceName());
                m_oNaturalKey = XidManager.getNaturalKey(xidSynKey, tableInfo);
                }

            return m_oNaturalKey;
            }

        /**
         * Value reads and all mutators pass straight through to the wrapped entry; only the key is
         * translated.
         */
        public Object getValue()
            {
            return m_entry.getValue();
            }

        public Object setValue(Object oValue)
            {
            return m_entry.setValue(oValue);
            }

        public void setValue(Object oValue, boolean fSynthetic)
            {
            m_entry.setValue(oValue, fSynthetic);
            }

        public void update(ValueUpdater updater, Object oValue)
            {
            m_entry.update(updater, oValue);
            }

        public boolean isPresent()
            {
            return m_entry.isPresent();
            }

        public void remove(boolean fSynthetic)
            {
            m_entry.remove(fSynthetic);
            }

        public Object extract(ValueExtractor valueExtractor)
            {
            return m_entry.extract(valueExtractor);
            }

        private InvocableMap.Entry m_entry;
        private Message               m_message;
        private Object                m_oNaturalKey;
        }

    /**
     * Shared sentinel compared by identity, so no resolved key can be mistaken for it.
     */
    private static final Object NOKEY = new Object();
    }
