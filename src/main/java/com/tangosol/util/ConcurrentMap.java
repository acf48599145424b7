package com.tangosol.util;

import java.util.Map;

/**
 * A Map whose keys can be locked.
 */
public interface ConcurrentMap
        extends Map
    {
    /**
    * Lock the key, waiting up to cWait ms for it (0: don't wait, -1: wait as long as needed).
    * Return true if the lock was taken.
    */
    boolean lock(Object oKey, long cWait);

    boolean lock(Object oKey);

    /**
     * Releases a lock taken through lock.
     */
    boolean unlock(Object oKey);
    }
