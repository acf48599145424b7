package com.tangosol.util.aggregator;

import com.tangosol.util.ValueExtractor;

/**
 * Sums the extracted numbers as doubles (nulls are skipped); the result is a Double, or null
 * when there was no number.
 */
public class DoubleSum
        extends AbstractAggregator
    {
    public DoubleSum()
        {
        }

    public DoubleSum(ValueExtractor extractor)
        {
        super(extractor);
        }

    protected void init(boolean fFinal)
        {
        m_dSum   = 0.0;
        // The flag tells "no number" apart from a sum of 0.
        m_fEmpty = true;
        }

    protected void process(Object o, boolean fFinal)
        {
        // A part with no numbers sends null, which is skipped, so the final result is null only
        // when every part was empty.
        if (o != null)
            {
            m_dSum  += ((Number) o).doubleValue();
            m_fEmpty = false;
            }
        }

    protected Object finalizeResult(boolean fFinal)
        {
        return m_fEmpty ? null : Double.valueOf(m_dSum);
        }

    private transient double  m_dSum;
    private transient boolean m_fEmpty;
    }
