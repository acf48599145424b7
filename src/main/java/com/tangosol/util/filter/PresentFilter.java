/*
 * Tests that an entry exists. Plain objects always pass, and index use leaves every key in place
 * at a fixed low cost.
 */
package com.tangosol.util.filter;

import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * Passes for an entry that exists in its map (any plain value passes).
 */
public class PresentFilter
        implements IndexAwareFilter, Serializable
    {
    public PresentFilter()
        {
        }

    public boolean evaluate(Object o)
        {
        return true;
        }

    public boolean evaluateEntry(Map.Entry entry)
        {
        // Only InvocableMap entries can report absence; any other entry counts as present.
        return !(entry instanceof InvocableMap.Entry) || ((InvocableMap.Entry) entry).isPresent();
        }

    public int calculateEffectiveness(Map mapIndexes, Set setKeys)
        {
        return 1;
        }

    /**
    * The keys of a map are all present.
    */
    public Filter applyIndex(Map mapIndexes, Set setKeys)
        {
        // Returning null without touching setKeys settles the filter as passing for every key.
        return null;
        }

    public boolean equals(Object o)
        {
        return o instanceof PresentFilter;
        }

    public int hashCode()
        {
        // Every PresentFilter is equal to every other, so a constant hash keeps hashCode
        // consistent with equals.
        return 2;
        }

    public String toString()
        {
        return "PresentFilter";
        }

    public static final PresentFilter INSTANCE = new PresentFilter();
    }
