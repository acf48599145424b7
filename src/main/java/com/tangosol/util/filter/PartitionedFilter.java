/*
 * Pairs a filter with a set of partitions. Evaluation, costing and index use all go to the wrapped
 * filter. The partition set is exposed through getPartitionSet and shown by toString.
 */
package com.tangosol.util.filter;

import com.tangosol.net.partition.PartitionSet;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMapHelper;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * A filter to be run only against the entries of the given partitions.
 */
public class PartitionedFilter
        implements IndexAwareFilter, Serializable
    {
    public PartitionedFilter()
        {
        }

    public PartitionedFilter(Filter filter, PartitionSet partitions)
        {
        m_filter     = filter;
        m_partitions = partitions;
        }

    public Filter getFilter()
        {
        return m_filter;
        }

    public PartitionSet getPartitionSet()
        {
        return m_partitions;
        }

    public boolean evaluate(Object o)
        {
        // The partition set is not consulted when evaluating.
        return m_filter.evaluate(o);
        }

    public boolean evaluateEntry(Map.Entry entry)
        {
        return InvocableMapHelper.evaluateEntry(m_filter, entry);
        }

    public int calculateEffectiveness(Map mapIndexes, Set setKeys)
        {
        return AndFilter.effectiveness(m_filter, mapIndexes, setKeys);
        }

    public Filter applyIndex(Map mapIndexes, Set setKeys)
        {
        // When the wrapped filter cannot use indexes, it is returned itself, so the caller
        // evaluates that filter per entry.
        return m_filter instanceof IndexAwareFilter
               ? ((IndexAwareFilter) m_filter).applyIndex(mapIndexes, setKeys) : m_filter;
        }

    public String toString()
        {
        return "PartitionedFilter(" + m_filter + ", " + m_partitions + ")";
        }

    private Filter       m_filter;
    private PartitionSet m_partitions;
    }
