/*
 * Aggregate processor that the cache can run in parallel. Partial result messages are merged into
 * the carried message, and any partial aggregate values are reduced by the operation's own
 * parallel aggregator. getParallelAggregator returns this same object, so one instance serves both
 * the partial and the final step.
 */
package com.tangosol.coherence.transaction.internal.router;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.Results;
import com.tangosol.coherence.transaction.internal.operation.AggregateOperation;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.operation.ParallelAggregatorOperation;
import com.tangosol.util.InvocableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class CoherenceParallelAggregateProcessor
        extends CoherenceAggregateProcessor
        implements InvocableMap.ParallelAwareAggregator {

    public CoherenceParallelAggregateProcessor() {
    }

    public CoherenceParallelAggregateProcessor(Message msg, String sAddr) {
        super(msg, sAddr);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object aggregateResults(Collection collResults) {
        Message message;

        // A null collection yields a null result instead of a message.
        if (collResults == null) {
            message = null;
        } else {
            message = getMessage();
            Operation op = message.getOperation();

            Collection colAggregate = new ArrayList();
            Results results = new Results();

            Iterator iter = collResults.iterator();
            while (iter.hasNext()) {
                Results r = ((Message) iter.next()).getResults();
                // collect the partial aggregates so they can be compacted into a single aggregate

                Object o = r.get(AggregateOperation.AGGREGATE_KEY);
                if (o != null) {
                    colAggregate.add(o);
                }
                results.combine(r);
            }

            // Reduction runs only when some partial had an aggregate. It overwrites the merged
            // aggregate entry with the final value and needs the operation to be a
            // ParallelAggregatorOperation.
            if (colAggregate.size() > 0) {
                results.put(AggregateOperation.AGGREGATE_KEY, ((ParallelAggregatorOperation) op).getParallelAggregator().aggregateResults(colAggregate));
            }
            // Replaces the carried message's results instead of adding to them.
            message.setResults(results);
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
