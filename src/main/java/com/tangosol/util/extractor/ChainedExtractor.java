/*
 * Passes the target through the extractors in array order, each taking the previous result; an
 * empty array returns the target unchanged.
 */
package com.tangosol.util.extractor;

import com.tangosol.util.ValueExtractor;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Applies the extractors in turn, each to the previous one's result (null stops the chain).
 */
public class ChainedExtractor
        implements ValueExtractor, Serializable
    {
    public ChainedExtractor()
        {
        }

    public ChainedExtractor(ValueExtractor[] aExtractor)
        {
        m_aExtractor = aExtractor;
        }

    public Object extract(Object oTarget)
        {
        // A null result ends the loop, so later extractors never get null: with an address
        // extractor then a city extractor, a null address yields null.
        for (int i = 0; i < m_aExtractor.length && oTarget != null; i++)
            {
            oTarget = m_aExtractor[i].extract(oTarget);
            }
        return oTarget;
        }

    public boolean equals(Object o)
        {
        // The arrays are compared element by element, so the same extractors in another order are
        // not equal.
        return o instanceof ChainedExtractor && Arrays.equals(m_aExtractor, ((ChainedExtractor) o).m_aExtractor);
        }

    public int hashCode()
        {
        return Arrays.hashCode(m_aExtractor);
        }

    public String toString()
        {
        return "ChainedExtractor" + Arrays.toString(m_aExtractor);
        }

    private ValueExtractor[] m_aExtractor;
    }
