package com.tangosol.util;

import java.util.Comparator;
import java.util.Map;

/**
 * An index of the values that one extractor takes from the entries of a map: a forward map
 * (key to extracted value) and the index contents (extracted value to the Set of keys).
 */
public interface MapIndex
    {
    /**
     * The extractor whose values this index holds.
     */
    ValueExtractor getValueExtractor();

    /**
     * True when the contents are sorted.
     */
    boolean isOrdered();

    /**
    * Return true if the index may not hold every entry of the map.
    */
    boolean isPartial();

    /**
    * Return the Map from extracted value to the Set of keys with that value (a SortedMap
    * when ordered).
    */
    Map getIndexContents();

    /**
    * Return the extracted value of the key, or NO_VALUE when the index doesn't hold it.
    */
    Object get(Object oKey);

    /**
     * The comparator given for ordering; may be null.
     */
    Comparator getComparator();

    /**
     * Insert, update and delete keep the forward map and the contents in step.
     */
    void insert(Map.Entry entry);

    void update(Map.Entry entry);

    void delete(Map.Entry entry);

    /**
    * Returned by get for a key the index doesn't hold.
    */
    public static final Object NO_VALUE = new Object();
    }
