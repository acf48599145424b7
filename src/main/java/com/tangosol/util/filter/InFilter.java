/*
 * Tests whether an extracted value is one of a fixed set of values. It does this either entry by
 * entry through evaluateExtracted or, when an index exists, by looking up each value's key set in
 * the index and merging those sets.
 */
package com.tangosol.util.filter;

import com.tangosol.util.MapIndex;
import com.tangosol.util.ValueExtractor;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Passes when the extracted value is one of the given set.
 */
public class InFilter
        extends ComparisonFilter
    {
    public InFilter()
        {
        }

    public InFilter(ValueExtractor extractor, Set setValues)
        {
        // The set is copied, so later changes to the caller's set do not reach this filter.
        super(extractor, new HashSet(setValues));
        }

    protected boolean evaluateExtracted(Object oExtracted)
        {
        return ((Set) m_oValue).contains(oExtracted);
        }

    public int calculateEffectiveness(Map mapIndexes, Set setKeys)
        {
        MapIndex index = (MapIndex) mapIndexes.get(m_extractor);
        // A missing or partial index means every key is evaluated; a full index needs one lookup
        // per value, so three values cost 3.
        return index == null || index.isPartial() ? setKeys.size() * EVAL_COST : ((Set) m_oValue).size();
        }

    protected void collectMatches(MapIndex index, Set setMatch)
        {
        Map mapContents = index.getIndexContents();
        for (Iterator iter = ((Set) m_oValue).iterator(); iter.hasNext(); )
            {
            // A value absent from the index adds no keys.
            Set setKeys = (Set) mapContents.get(iter.next());
            if (setKeys != null)
                {
                setMatch.addAll(setKeys);
                }
            }
        }
    }
