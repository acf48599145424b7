/*
 * Processor that runs a transactional operation inside the cache, either per entry, over a set of
 * entries, or as a parallel-aware aggregator. Each time, it wraps the entries in a fresh inner
 * Message and dispatches it through doProcess.
 */
package com.tangosol.coherence.transaction.internal.router;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.operation.NullOperation;
import com.tangosol.util.InvocableMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CoherenceProcessor
        extends AbstractProcessor
        implements InvocableMap.EntryProcessor, InvocableMap.ParallelAwareAggregator {

    public CoherenceProcessor() {
    }

    public CoherenceProcessor(Message msg, String sAddr) {
        super(msg, sAddr);
    }

    /**
     * {@inheritDoc}
     */
    public Object process(InvocableMap.Entry entry) {
        // combine the Message with the Entry
        Message msg = getMessage(Collections.singleton(entry));
        return doProcess(msg);
    }

    /**
     * {@inheritDoc}
     */
    public Map processAll(Set set) {
        // An empty set gives an empty map. Otherwise the whole set is processed once, and its
        // single result message is stored under the first entry's key, so callers read one map
        // value that covers all entries.
        Map map = new HashMap();
        if (set.size() > 0) {
            Message msg = getMessage(set);
            Message msgResult = doProcess(msg);

            // set the result op to null, clients use the results and not the op on a process all
            msgResult.setOperation(new NullOperation());
            map.put(((InvocableMap.Entry) set.iterator().next()).getKey(), msgResult);
        }
        return map;
    }

    /**
     * {@inheritDoc}
     */
    public Object aggregate(Set setEntries) {
        Message message = getMessage(setEntries);
        return doProcess(message);
    }

    /**
     * {@inheritDoc}
     */
    public Object aggregateResults(Collection collResults) {
        // Partial results are combined into the carried message itself, which is then returned as
        // the final result.
        Message message = getMessage();
        Iterator iter = collResults.iterator();
        while (iter.hasNext()) {
            message.getResults().combine(((Message) iter.next()).getResults());
        }
        return message;
    }

    /**
     * {@inheritDoc}
     */
    public InvocableMap.EntryAggregator getParallelAggregator() {
        return this;
    }

}
