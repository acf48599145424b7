package com.tangosol.net.cache;

import com.tangosol.util.ObservableMap;

import java.util.Collection;
import java.util.Map;

/**
 * An observable map whose entries can expire.
 */
public interface CacheMap
        extends ObservableMap
    {
    /**
    * Store the value with the cache's default expiry, and return the old value.
    *
    * @param cMillis  milliseconds the entry lives: EXPIRY_DEFAULT for the cache's default,
    *                 EXPIRY_NEVER for never
    */
    Object put(Object oKey, Object oValue, long cMillis);

    /**
    * Return a map of the given keys that are in the cache to their values.
    */
    Map getAll(Collection colKeys);

    /** The expiry that the cache's own setting gives. */
    public static final long EXPIRY_DEFAULT = 0L;
    /** An entry that never expires. */
    public static final long EXPIRY_NEVER   = -1L;
    }
