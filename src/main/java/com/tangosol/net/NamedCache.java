package com.tangosol.net;

import com.tangosol.net.cache.CacheMap;
import com.tangosol.util.ConcurrentMap;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.MapListener;
import com.tangosol.util.QueryMap;

/**
 * A cache by name, run by a CacheService: a map that can expire, observe, lock, query and
 * process its entries.
 */
public interface NamedCache
        extends CacheMap, ConcurrentMap, QueryMap, InvocableMap
    {
    /**
     * The name this cache was obtained by from its CacheService.
     */
    String getCacheName();

    CacheService getCacheService();

    /**
    * Return true while this reference may still be used (neither released nor destroyed).
    */
    boolean isActive();

    /**
    * Release this reference: the cache and its data stay in the cluster.
    */
    void release();

    /**
    * Destroy the cache and its data everywhere in the cluster.
    */
    void destroy();

    /**
    * Listen to the changes of one key; a lite listener's events may carry no values.
    */
    void addMapListener(MapListener listener, Object oKey, boolean fLite);

    /**
     * Removes the registration made with this same listener and key.
     */
    void removeMapListener(MapListener listener, Object oKey);

    /**
    * Listen to the changes of the entries the filter accepts (all entries for a null filter).
    */
    void addMapListener(MapListener listener, Filter filter, boolean fLite);

    /**
     * Removes the registration made with this same listener and filter.
     */
    void removeMapListener(MapListener listener, Filter filter);
    }
