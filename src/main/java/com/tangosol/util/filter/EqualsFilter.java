/*
 * Passes when the extracted value equals the stored one; with a full index it finds the matching
 * keys by one lookup instead of scanning the index.
 */
package com.tangosol.util.filter;

import com.tangosol.util.MapIndex;
import com.tangosol.util.ValueExtractor;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Passes when the extracted value equals the given one.
 */
public class EqualsFilter
        extends ComparisonFilter
    {
    public EqualsFilter()
        {
        }

    public EqualsFilter(ValueExtractor extractor, Object oValue)
        {
        super(extractor, oValue);
        }

    protected boolean evaluateExtracted(Object oExtracted)
        {
        // Two nulls are equal, but Integer 1 and Long 1 are not, unlike in compareExtracted.
        return Objects.equals(oExtracted, m_oValue);
        }

    public int calculateEffectiveness(Map mapIndexes, Set setKeys)
        {
        MapIndex index = (MapIndex) mapIndexes.get(m_extractor);
        // One lookup costs 1, against 1000 per key without a usable index.
        return index == null || index.isPartial() ? setKeys.size() * EVAL_COST : 1;
        }

    protected void collectMatches(MapIndex index, Set setMatch)
        {
        Set setKeys = (Set) index.getIndexContents().get(m_oValue);
        // A null here means no entry holds that value, so no key matches.
        if (setKeys != null)
            {
            setMatch.addAll(setKeys);
            }
        }
    }
