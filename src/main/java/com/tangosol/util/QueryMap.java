package com.tangosol.util;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;

/**
 * A Map that can be queried by a Filter and indexed by a ValueExtractor.
 */
public interface QueryMap
        extends Map
    {
    /**
     * Return the keys of the entries the filter accepts.
     */
    Set keySet(Filter filter);

    Set entrySet(Filter filter);

    /**
    * Return the entries the filter accepts, sorted by their values through the comparator
    * (their natural order for a null comparator).
    */
    Set entrySet(Filter filter, Comparator comparator);

    /**
     * Index the extractor's values; fOrdered sorts them by the comparator.
     */
    void addIndex(ValueExtractor extractor, boolean fOrdered, Comparator comparator);

    void removeIndex(ValueExtractor extractor);

    /**
    * An entry whose value can be extracted from.
    */
    public interface Entry
            extends Map.Entry
        {
        /**
         * Apply the extractor to this entry.
         */
        Object extract(ValueExtractor extractor);
        }
    }
