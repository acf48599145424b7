package com.tangosol.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Objects that do nothing: a Map and a Set that stay empty (what is added is dropped) and a
 * Converter that returns its argument.
 */
public class NullImplementation
    {
    public static Converter getConverter()
        {
        return NullConverter.INSTANCE;
        }

    public static Map getMap()
        {
        return NullMap.INSTANCE;
        }

    public static Set getSet()
        {
        return NullSet.INSTANCE;
        }

    /**
    * A Converter that returns its argument.
    */
    public static class NullConverter
            implements Converter, java.io.Serializable
        {
        public Object convert(Object o)
            {
            return o;
            }

        /**
         * One shared instance; the class holds no state.
         */
        public static final NullConverter INSTANCE = new NullConverter();
        }

    /**
    * A Map that stays empty.
    */
    public static class NullMap
            extends AbstractMap
            implements java.io.Serializable
        {
        /**
         * Drops the pair and reports no earlier value, so the map stays empty.
         */
        public Object put(Object oKey, Object oValue)
            {
            return null;
            }

        public Set entrySet()
            {
            // The empty set makes the inherited get, containsKey and size all find nothing.
            return NullSet.INSTANCE;
            }

        public static final NullMap INSTANCE = new NullMap();
        }

    /**
    * A Set that stays empty.
    */
    public static class NullSet
            extends AbstractSet
            implements java.io.Serializable
        {
        public boolean add(Object o)
            {
            // Returns false: nothing was added.
            return false;
            }

        public Iterator iterator()
            {
            // Every iteration ends at once.
            return Collections.emptyIterator();
            }

        public int size()
            {
            return 0;
            }

        public static final NullSet INSTANCE = new NullSet();
        }
    }
