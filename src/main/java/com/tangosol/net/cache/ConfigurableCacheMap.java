package com.tangosol.net.cache;

/**
 * A cache with a size limit in units and a default expiry.
 */
public interface ConfigurableCacheMap
        extends CacheMap
    {
    /**
    * Return the units the entries take now.
    */
    int getUnits();

    /**
    * Return the limit of units beyond which entries are evicted; 0 for no limit.
    */
    int getHighUnits();

    /**
     * Set the unit limit; 0 means no limit, and lowering it may evict entries.
     */
    void setHighUnits(int cMax);

    /**
    * Return the milliseconds an entry lives by default; 0 for ever.
    */
    int getExpiryDelay();

    /**
    * Return the cache entry of the key, or null.
    */
    Entry getCacheEntry(Object oKey);

    /**
    * Evict the key's entry (its removal is a synthetic event).
    */
    void evict(Object oKey);

    /**
    * Evict the entries that have expired.
    */
    void evict();

    /**
    * An entry of the cache as the eviction policy sees it.
    */
    public interface Entry
            extends java.util.Map.Entry
        {
        /**
         * The units this entry adds to the cache's total.
         */
        int getUnits();
        }

    /**
    * Decides which entries leave a cache that is over its high units.
    */
    public interface EvictionPolicy
        {
        /**
        * Evict entries of the cache (through its evict(Object)) until its units are at most
        * cMaximum, or as near as the policy allows.
        */
        void requestEviction(ConfigurableCacheMap cache, int cMaximum);
        }

    /**
    * Gives the units of an entry.
    */
    public interface UnitCalculator
        {
        /**
         * The result is added to the cache's unit total, which is compared with the high units.
         */
        int calculateUnits(Object oKey, Object oValue);
        }
    }
