package com.tangosol.util.aggregator;

import com.tangosol.util.ValueExtractor;

/**
 * Averages the extracted numbers as doubles (nulls are skipped); the result is a Double, or null
 * when there was no number. A partial result is the pair {count, sum}.
 */
public class DoubleAverage
        extends AbstractAggregator
    {
    public DoubleAverage()
        {
        }

    public DoubleAverage(ValueExtractor extractor)
        {
        super(extractor);
        }

    protected void init(boolean fFinal)
        {
        m_c    = 0;
        m_dSum = 0.0;
        }

    protected void process(Object o, boolean fFinal)
        {
        if (fFinal)
            {
            double[] ad = (double[]) o;
            // The count travels as a double inside the pair and is exact up to 2^53.
            m_c    += (long) ad[0];
            m_dSum += ad[1];
            }
        else if (o != null)
            {
            m_c++;
            m_dSum += ((Number) o).doubleValue();
            }
        }

    protected Object finalizeResult(boolean fFinal)
        {
        // For example, partials {2, 3.0} and {1, 6.0} give 9.0 / 3 = 3.0. There is no result when
        // no number was seen.
        return !fFinal ? new double[] {m_c, m_dSum}
                       : m_c == 0 ? null : Double.valueOf(m_dSum / m_c);
        }

    private transient long   m_c;
    private transient double m_dSum;
    }
