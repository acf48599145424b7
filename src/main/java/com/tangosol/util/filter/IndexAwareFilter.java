package com.tangosol.util.filter;

import com.tangosol.util.Filter;

import java.util.Map;
import java.util.Set;

/**
 * A Filter that can use the indexes (extractor -> MapIndex) of a map to narrow a set of keys.
 */
public interface IndexAwareFilter
        extends EntryFilter
    {
    /**
    * Return an estimate of the cost of applying this filter to the keys (lower is better).
    */
    int calculateEffectiveness(Map mapIndexes, Set setKeys);

    /**
    * Remove from setKeys (which must allow removal) the keys the indexes prove to fail; return
    * the filter that must still be evaluated for the remaining keys, or null if none.
    */
    Filter applyIndex(Map mapIndexes, Set setKeys);
    }
