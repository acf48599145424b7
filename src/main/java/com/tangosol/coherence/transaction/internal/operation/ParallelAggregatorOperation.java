package com.tangosol.coherence.transaction.internal.operation;

import java.util.Collection;

/**
* An operation whose partial results from each member can be combined into one.
*/
public interface ParallelAggregatorOperation
    {
    /**
    * The operation that combines the partial results, or null when they can't be combined.
    */
    ParallelAggregatorOperation getParallelAggregator();

    /**
     * Combines the partial results, one from each member, into the single result.
     */
    Object aggregateResults(Collection collResults);
    }
