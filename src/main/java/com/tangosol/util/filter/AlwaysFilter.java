/*
 * Passes every object and entry; with indexes it leaves the key set whole and reports nothing left
 * to evaluate.
 */
package com.tangosol.util.filter;

import com.tangosol.util.Filter;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * A Filter that accepts everything.
 */
public class AlwaysFilter
        implements IndexAwareFilter, Serializable
    {
    public AlwaysFilter()
        {
        }

    public boolean evaluate(Object o)
        {
        return true;
        }

    public boolean evaluateEntry(Map.Entry entry)
        {
        return true;
        }

    public int calculateEffectiveness(Map mapIndexes, Set setKeys)
        {
        // A cost of 1 ties with an indexed EqualsFilter as the cheapest choice in AndFilter.
        return 1;
        }

    public Filter applyIndex(Map mapIndexes, Set setKeys)
        {
        // null means no filtering remains, and setKeys stays whole because every key passes.
        return null;
        }

    public boolean equals(Object o)
        {
        return o instanceof AlwaysFilter;
        }

    public int hashCode()
        {
        return 1;
        }

    public String toString()
        {
        return "AlwaysFilter";
        }

    public static final AlwaysFilter INSTANCE = new AlwaysFilter();
    }
