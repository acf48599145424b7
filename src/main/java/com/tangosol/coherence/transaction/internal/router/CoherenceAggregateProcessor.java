package com.tangosol.coherence.transaction.internal.router;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.util.InvocableMap;

import java.util.Set;

/**
* Carries a read-only message to the members that own the entries and runs it there against them.
*/
public class CoherenceAggregateProcessor
        extends AbstractProcessor
        implements InvocableMap.EntryAggregator
    {
    public CoherenceAggregateProcessor()
        {
        }

    public CoherenceAggregateProcessor(Message msg, String sAddr)
        {
        super(msg, sAddr);
        }

    /**
     * Runs on each owning member against its entries. It returns that member's partial result.
     */
    public Object aggregate(Set setEntries)
        {
        return doProcess(getMessage(setEntries));
        }
    }
