package com.tangosol.util.aggregator;

import com.tangosol.util.ValueExtractor;
import com.tangosol.util.comparator.SafeComparator;

/**
 * Returns the largest extracted value by natural order (numbers of different types by value);
 * nulls are skipped, and the result is null when there was no value.
 */
public class ComparableMax
        extends AbstractAggregator
    {
    public ComparableMax()
        {
        }

    public ComparableMax(ValueExtractor extractor)
        {
        super(extractor);
        }

    protected void init(boolean fFinal)
        {
        m_oResult = null;
        }

    protected void process(Object o, boolean fFinal)
        {
        // Only a strictly larger value replaces the result, so the first of equal values is kept.
        // Partial maxima take the same path.
        if (o != null && (m_oResult == null || SafeComparator.compareSafe(null, o, m_oResult) > 0))
            {
            m_oResult = o;
            }
        }

    protected Object finalizeResult(boolean fFinal)
        {
        return m_oResult;
        }

    private transient Object m_oResult;
    }
