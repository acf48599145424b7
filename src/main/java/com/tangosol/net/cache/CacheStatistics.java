package com.tangosol.net.cache;

/**
 * The hit, miss, put and prune counts and times of a cache.
 */
public interface CacheStatistics
    {
    /**
     * Each count has a matching total in milliseconds; the averages are per operation of that
     * kind.
     */
    long getTotalGets();

    long getTotalGetsMillis();

    double getAverageGetMillis();

    long getCacheHits();

    long getCacheHitsMillis();

    double getAverageHitMillis();

    long getCacheMisses();

    long getCacheMissesMillis();

    double getAverageMissMillis();

    /**
    * Return the share of gets that were hits (0.0 to 1.0).
    */
    double getHitProbability();

    long getCachePrunes();

    long getCachePrunesMillis();

    long getTotalPuts();

    long getTotalPutsMillis();

    double getAveragePutMillis();

    /**
    * Set the counts and times back to zero.
    */
    void resetHitStatistics();
    }
