package com.tangosol.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A Map whose entries can be processed and aggregated where they live.
 */
public interface InvocableMap
        extends Map
    {
    /**
     * Run the processor on the key's entry and return its result.
     */
    Object invoke(Object oKey, EntryProcessor processor);

    /**
     * Return a Map of each key to the processor's result.
     */
    Map invokeAll(Collection collKeys, EntryProcessor processor);

    /**
     * As above, but for the entries the filter accepts.
     */
    Map invokeAll(Filter filter, EntryProcessor processor);

    /**
     * Reduce the entries of the keys to the aggregator's one result.
     */
    Object aggregate(Collection collKeys, EntryAggregator aggregator);

    Object aggregate(Filter filter, EntryAggregator aggregator);

    /**
    * An entry as a processor or aggregator sees it.
    */
    public interface Entry
            extends QueryMap.Entry
        {
        /**
        * Set the value; a synthetic change is one the cache makes itself (e.g. an eviction).
        */
        void setValue(Object oValue, boolean fSynthetic);

        /**
         * Change part of the value through the updater instead of replacing it.
         */
        void update(ValueUpdater updater, Object oValue);

        /**
        * Return true if the entry exists in the map.
        */
        boolean isPresent();

        /**
         * Remove the entry; fSynthetic has the same meaning as for setValue.
         */
        void remove(boolean fSynthetic);
        }

    /**
    * Works on one entry or on a set of entries.
    */
    public interface EntryProcessor
        {
        /**
         * Return the result for this one entry.
         */
        Object process(Entry entry);

        /**
        * Process each entry of the set; return a Map of key to result.
        */
        Map processAll(Set setEntries);
        }

    /**
    * Reduces a set of entries to one result.
    */
    public interface EntryAggregator
        {
        /**
         * Return one result for all the entries of the set.
         */
        Object aggregate(Set setEntries);
        }

    /**
    * An aggregator that runs in parts, one per member, and combines the partial results.
    */
    public interface ParallelAwareAggregator
            extends EntryAggregator
        {
        /**
        * Return the aggregator that each member runs on its own entries.
        */
        EntryAggregator getParallelAggregator();

        /**
        * Combine the partial results of the parallel aggregator.
        */
        Object aggregateResults(Collection collResults);
        }
    }
