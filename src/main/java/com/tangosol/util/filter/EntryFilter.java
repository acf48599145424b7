package com.tangosol.util.filter;

import com.tangosol.util.Filter;

import java.util.Map;

/**
 * A Filter that can also test a whole entry (so its extractors may read the key).
 */
public interface EntryFilter
        extends Filter
    {
    /**
     * Lets extractors read the key, such as a KeyExtractor.
     */
    boolean evaluateEntry(Map.Entry entry);
    }
