/*
 * Router concern that runs a Message's operation inside its cache, either as an aggregation or as
 * an entry processor, and folds what comes back into the Message. The processor type is chosen
 * from the operation id and its aggregator. The operation's keys are addressed, or its filter when
 * there are no keys. Afterwards the caller's context and operation are put back, so later concerns
 * see the same message shape.
 */
package com.tangosol.coherence.transaction.internal.router;

import com.tangosol.coherence.transaction.internal.Endpoint;
import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.Results;
import com.tangosol.coherence.transaction.internal.operation.AggregateOperation;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.net.NamedCache;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.filter.PartitionedFilter;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CoherenceDispatch
        implements RouterConcern {
    /**
     * Endpoint address handed to the processors built here; it can be changed after construction
     * through setDestinationAddress.
     */
    private String m_sAddr;

    public CoherenceDispatch(Endpoint ep) {
        m_sAddr = ep.getAddress();
    }

    /**
     * Routes the Message to the next configured part of the message dispatcher.
     *
     * @param msg a Message to route
     *
     * @return Message a Message
     */
    public Message apply(Message msg) {
        Operation op = msg.getOperation();
        Set setKeys = op.getKeys();
        int nKeys = setKeys.size();

        // must restore the context
        Object oCtx = msg.getContext();

        Filter predicate = op.getPredicate();
        PartitionSet partitions = op.getPartitionSet();
        // With a partition set, the filter is wrapped even when it is null, so a keyless operation
        // still reaches the cache.
        if (partitions != null) {
            predicate = new PartitionedFilter(predicate, partitions);
        }

        // guard against zero key processors
        if (nKeys != 0 || predicate != null) {
            AbstractProcessor processor = getProcessor(op, msg, m_sAddr);
            NamedCache cache = (NamedCache) op.getTable();

            // if the Operation is neither mutating nor "terminal" then we use aggregate,
            // otherwise we use invokeAll
            if (!op.isMutating() && !op.isTerminal()) {
                InvocableMap.EntryAggregator aggregator = (InvocableMap.EntryAggregator) processor;
                // Keys win over the filter: an operation with keys {a, b} and a filter runs
                // against just a and b.
                if (setKeys.size() != 0) {
                    msg = (Message) cache.aggregate(setKeys, aggregator);
                } else {
                    msg = (Message) cache.aggregate(predicate, aggregator);
                }
            } else {
                InvocableMap.EntryProcessor entryProcessor = (InvocableMap.EntryProcessor) processor;
                Map map;
                if (setKeys.size() != 0) {
                    map = cache.invokeAll(setKeys, entryProcessor);
                } else {
                    map = cache.invokeAll(predicate, entryProcessor);
                }
                // Each invokeAll value is a result Message. Null values are skipped, and the rest
                // are merged before being added into the original message's results.
                Results merged = new Results();
                Iterator iter = map.values().iterator();
                while (iter.hasNext()) {
                    Message msgResult = (Message) iter.next();
                    if (msgResult != null) {
                        merged.combine(msgResult.getResults());
                    }
                }
                msg.getResults().combine(merged);
            }

            // reset the context
            msg.setContext(oCtx);
            // Restores the caller's operation on whichever message is returned.
            msg.setOperation(op);
        }

        return msg;
    }

    public void setDestinationAddress(String sAddr) {
        m_sAddr = sAddr;
    }

    private AbstractProcessor getProcessor(Operation op, Message msg, String sAddr) {
        AbstractProcessor processor;
        // Operation id 41 gets the parallel processor only when its aggregator is parallel-aware,
        // id 53 always gets it, and every other id gets the entry processor.
        if (op.getId() == 41) {
            InvocableMap.EntryAggregator aggregator = ((AggregateOperation) op).getEntryAggregator();
            processor = (aggregator instanceof InvocableMap.ParallelAwareAggregator) ? new CoherenceParallelAggregateProcessor(msg, sAddr) : new CoherenceAggregateProcessor(msg, sAddr);
        } else if (op.getId() == 53) {
            processor = new CoherenceParallelAggregateProcessor(msg, sAddr);
        } else {
            processor = new CoherenceProcessor(msg, m_sAddr);
        }
        return processor;
    }
}
