package com.tangosol.util.filter;

import com.tangosol.util.ValueExtractor;

import java.util.Map;
import java.util.SortedMap;

/**
 * Passes when the extracted value is less than the given one (null never passes).
 */
public class LessFilter
        extends ComparisonFilter
    {
    public LessFilter()
        {
        }

    public LessFilter(ValueExtractor extractor, Comparable oValue)
        {
        super(extractor, oValue);
        }

    /**
     * Only a strictly negative comparison passes. A null comparison result fails.
     */
    protected boolean evaluateExtracted(Object oExtracted)
        {
        Integer nCmp = compareExtracted(oExtracted);
        return nCmp != null && nCmp.intValue() < 0;
        }

    protected Map selectCandidates(SortedMap mapContents)
        {
        // headMap excludes m_oValue, which matches the strict comparison.
        return mapContents.headMap(m_oValue);
        }
    }
