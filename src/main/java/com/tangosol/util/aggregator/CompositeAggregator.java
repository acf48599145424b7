/*
 * Runs a fixed array of aggregators over one entry set and returns their results as a List in
 * which position i belongs to aggregator i. For parallel runs, getParallelAggregator builds a new
 * composite of each part's parallel aggregator. aggregateResults, called on the original
 * composite, regroups the partial Lists by position and folds each position with its own
 * aggregator.
 */
package com.tangosol.util.aggregator;

import com.tangosol.util.InvocableMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Runs several aggregators over the same entries; the result is the List of their results.
 * In parallel each part runs its parallel aggregator and the partial Lists are folded part by
 * part (every part must then be parallel-aware).
 */
public class CompositeAggregator
        implements InvocableMap.ParallelAwareAggregator, Serializable
    {
    public CompositeAggregator()
        {
        }

    public CompositeAggregator(InvocableMap.EntryAggregator[] aAggregator)
        {
        // The array is cloned here and in getAggregators, so later changes to a caller's array do
        // not reach this object.
        m_aAggregator = aAggregator.clone();
        }

    public InvocableMap.EntryAggregator[] getAggregators()
        {
        return m_aAggregator.clone();
        }

    public Object aggregate(Set setEntries)
        {
        InvocableMap.EntryAggregator[] aAggregator = m_aAggregator;
        List listResult = new ArrayList(aAggregator.length);
        for (int i = 0; i < aAggregator.length; i++)
            {
            listResult.add(aAggregator[i].aggregate(setEntries));
            }
        return listResult;
        }

    public InvocableMap.EntryAggregator getParallelAggregator()
        {
        InvocableMap.EntryAggregator[] aAggregator = m_aAggregator;
        InvocableMap.EntryAggregator[] aParallel   = new InvocableMap.EntryAggregator[aAggregator.length];
        for (int i = 0; i < aAggregator.length; i++)
            {
            // Every part must be parallel-aware; one that is not makes the whole composite fail
            // here with UnsupportedOperationException.
            if (!(aAggregator[i] instanceof InvocableMap.ParallelAwareAggregator))
                {
                throw new UnsupportedOperationException(aAggregator[i] + " can't run in parallel");
                }
            aParallel[i] = ((InvocableMap.ParallelAwareAggregator) aAggregator[i]).getParallelAggregator();
            }
        return new CompositeAggregator(aParallel);
        }

    public Object aggregateResults(Collection collResults)
        {
        InvocableMap.EntryAggregator[] aAggregator = m_aAggregator;
        List listResult = new ArrayList(aAggregator.length);
        for (int i = 0; i < aAggregator.length; i++)
            {
            List listPart = new ArrayList(collResults.size());
            for (Iterator iter = collResults.iterator(); iter.hasNext(); )
                {
                // Each partial result is a List in aggregator order. With two aggregators and
                // three parts, i = 0 gathers the three first elements and passes them to the first
                // aggregator's aggregateResults.
                listPart.add(((List) iter.next()).get(i));
                }
            listResult.add(((InvocableMap.ParallelAwareAggregator) aAggregator[i]).aggregateResults(listPart));
            }
        return listResult;
        }

    public String toString()
        {
        return "CompositeAggregator" + Arrays.toString(m_aAggregator);
        }

    private InvocableMap.EntryAggregator[] m_aAggregator;
    }
