package com.tangosol.net;

import java.util.Enumeration;

/**
 * A service that runs named caches.
 */
public interface CacheService
        extends Service
    {
    /**
    * Return the cache of that name, creating it when it does not exist yet.
    */
    NamedCache ensureCache(String sName, ClassLoader loader);

    /**
    * Release the local reference to the cache; the cache stays in the cluster.
    */
    void releaseCache(NamedCache cache);

    /**
    * Destroy the cache and its data in the whole cluster.
    */
    void destroyCache(NamedCache cache);

    /**
    * Return the names of the caches this service runs (String elements).
    */
    Enumeration getCacheNames();

    /**
     * DefaultConfigurableCacheFactory.ensureService sets a manager only when the service is not
     * running and this returns null.
     */
    BackingMapManager getBackingMapManager();

    /**
    * Set the manager that makes the backing maps; must be set before the service starts.
    */
    void setBackingMapManager(BackingMapManager manager);
    }
