package com.tangosol.util.filter;

import com.tangosol.util.ValueExtractor;

import java.util.Map;
import java.util.SortedMap;

/**
 * Passes when the extracted value is less than or equal to the given one (null never passes).
 */
public class LessEqualsFilter
        extends ComparisonFilter
    {
    public LessEqualsFilter()
        {
        }

    public LessEqualsFilter(ValueExtractor extractor, Comparable oValue)
        {
        super(extractor, oValue);
        }

    /**
     * Equal values pass, which is why collectMatches adds the keys of the value itself.
     */
    protected boolean evaluateExtracted(Object oExtracted)
        {
        Integer nCmp = compareExtracted(oExtracted);
        return nCmp != null && nCmp.intValue() <= 0;
        }

    protected Map selectCandidates(SortedMap mapContents)
        {
        // headMap holds only keys strictly below m_oValue.
        return mapContents.headMap(m_oValue);
        }

    protected void collectMatches(com.tangosol.util.MapIndex index, java.util.Set setMatch)
        {
        super.collectMatches(index, setMatch);
        // the head of an ordered index stops before the value itself
        java.util.Set setKeys = (java.util.Set) index.getIndexContents().get(m_oValue);
        // Null when no entry holds exactly m_oValue.
        if (setKeys != null)
            {
            setMatch.addAll(setKeys);
            }
        }
    }
