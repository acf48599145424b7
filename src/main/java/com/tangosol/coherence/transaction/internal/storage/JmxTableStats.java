package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.net.cache.CacheStatistics;

import java.io.Serializable;

/**
 * A {@link JmxTableStats} is an implementation of the standard {@link
 * CacheStatistics} for transaction manager JMX management.
 */
public class JmxTableStats
        implements CacheStatistics, Serializable
    {
    // ---- CacheStatistics methods ---------------------------------------------

    @Override
    public long getTotalGets()
        {
        return m_lGets;
        }

    @Override
    public long getTotalGetsMillis()
        {
        return m_lGetMillis;
        }

    @Override
    public double getAverageGetMillis()
        {
        // This is integer division, so the fractional part is lost; 7 ms over 2 gets gives 3, not
        // 3.5. Zero gets returns 0 instead of throwing.
        return (m_lGets == 0 ? 0 : (m_lGetMillis / m_lGets));
        }

    @Override
    public long getCacheHits()
        {
        // The hit, miss and prune statistics are not tracked, and -1 is returned for each of them.
        return -1;
        }

    @Override
    public long getCacheHitsMillis()
        {
        return -1;
        }

    @Override
    public double getAverageHitMillis()
        {
        return -1;
        }

    @Override
    public long getCacheMisses()
        {
        return -1;
        }

    @Override
    public long getCacheMissesMillis()
        {
        return -1;
        }

    @Override
    public double getAverageMissMillis()
        {
        return -1;
        }

    @Override
    public double getHitProbability()
        {
        return -1;
        }

    @Override
    public long getCachePrunes()
        {
        return -1;
        }

    @Override
    public long getCachePrunesMillis()
        {
        return -1;
        }

    @Override
    public long getTotalPuts()
        {
        return m_lPuts;
        }

    @Override
    public long getTotalPutsMillis()
        {
        return m_lPutMillis;
        }

    @Override
    public double getAveragePutMillis()
        {
        // The same integer division and zero guard apply here as in getAverageGetMillis.
        return (m_lPuts == 0 ? 0 : (m_lPutMillis / m_lPuts));
        }

    @Override
    public void resetHitStatistics()
        {
        // This resets the get and put totals as well, not only hit statistics.
        reset();
        }

    // ---- Accessors -----------------------------------------------------------

    /**
     * Increment the number of get operations performed.
     */
    public void incrementTotalGets()
        {
        m_lGets++;
        }

    /**
     * Increase the total time spent executing get operations.
     *
     * @param lMillis the number of milliseconds spent performing get operations
     */
    public void incrementTotalGetMillis(long lMillis)
        {
        m_lGetMillis += lMillis;
        }

    /**
     * @return the total time spent performing put operations
     */
    public long getTotalPutMillis()
        {
        return m_lPutMillis;
        }

    /**
     * Increments the total time spent performing put operations.
     *
     * @param lMillis the number of milliseconds spent
     */
    public void incrementTotalPutMillis(long lMillis)
        {
        m_lPutMillis += lMillis;
        }

    /**
     * Increment the number of put operations performed.
     */
    public void incrementTotalPuts()
        {
        m_lPuts++;
        }

    /**
     * Reset the statistics so that totals and averages are relative to now.
     */
    public void reset()
        {
        m_lGets = 0;
        m_lPuts = 0;
        m_lGetMillis = 0;
        m_lPutMillis = 0;
        }

    // ---- data members --------------------------------------------------------

    /**
     * Total number of get operations.
     */
    private volatile long m_lGets;

    /**
     * Total time spent performing get operations.
     */
    private volatile long m_lGetMillis;

    /**
     * Total number of put operations.
     */
    private volatile long m_lPuts;

    /**
     * Total time spent performing put operations.
     */
    private volatile long m_lPutMillis;
    }
