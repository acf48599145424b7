package com.tangosol.net.cache;

import java.util.AbstractMap;

/**
 * A backing map that reads and writes through to a store. No scheme here configures one;
 * the type tells the cache service how to keep backups for such a map.
 */
public abstract class ReadWriteBackingMap
        extends AbstractMap
        implements CacheMap
    {
    /**
    * The backup map of a read-write backing map: entries may leave it, since the store keeps
    * them.
    */
    public static class EvictingBackupMap
            extends LocalCache
        {
        /**
         * Calls the no-argument LocalCache constructor, so the backup gets whatever limits that
         * gives; nothing is set here.
         */
        public EvictingBackupMap()
            {
            }
        }
    }
