/*
 * Counts entries: each processed value, null included, adds one, and folding parallel parts adds
 * their Integer counts, so parts of 3 and 5 give 8.
 */
package com.tangosol.util.aggregator;

/**
 * Counts the entries; the result is an Integer.
 */
public class Count
        extends AbstractAggregator
    {
    public Count()
        {
        }

    protected void init(boolean fFinal)
        {
        m_c = 0;
        }

    protected void process(Object o, boolean fFinal)
        {
        m_c += fFinal ? ((Integer) o).intValue() : 1;
        }

    protected Object finalizeResult(boolean fFinal)
        {
        return Integer.valueOf(m_c);
        }

    private transient int m_c;
    }
