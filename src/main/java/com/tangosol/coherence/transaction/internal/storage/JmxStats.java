package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.net.CacheFactory;
import com.tangosol.net.Service;
import com.tangosol.net.management.Registry;

import java.util.HashMap;
import java.util.Map;

/**
 * A {@link JmxStats} is a per-service singleton to provide the following
 * managed counters:
 *     - TotalCommits
 *     - TotalRollbacks
 *     - TotalRecovered
 *     - TotalActive
 *     - TotalTransactionMillis
 *     - {@link JmxTableStats} for each physical cache
 */
public class JmxStats
        implements JmxMemberStats
    {
    /**
     * @param service   {@link Service} to register stats for
     *
     * @return a new {@link JmxStats} instance
     */
    public static JmxStats initialize(Service service)
        {
        // The name is read before the try block, so the warning in the catch can use it.
        String              sServiceName = service.getInfo().getServiceName();
        JmxStats            jmxStats     = new JmxStats();
        try
            {
            // Registration failures are only logged. The stats object is returned either way, so
            // counting still works without JMX.
            Registry registry = service.getCluster().getManagement();
            if (registry != null)
                {
                // For service "X" the name becomes "type=TransactionManager,service=X" before the
                // registry makes it global.
                String sName = String.format("%s,service=%s",
                        "type=TransactionManager", sServiceName);
                registry.register(registry.ensureGlobalName(sName), jmxStats);
                }
            }

        catch (Throwable e)
            {
            String s = String.format("Failed to register transaction "
                    + "manager for service %s: %s ", sServiceName, e);
            CacheFactory.log(s, CacheFactory.LOG_WARN);
            CacheFactory.log(e);
            }

        return jmxStats;
        }

    /**
     * Constructs a {@link JmxStats} instance.
     */
    private JmxStats()
        {
        }

    // ---- Accessors -----------------------------------------------------------

    /**
     * @return the count of commit operations performed
     */
    public long getTotalCommits()
        {
        return m_lTotalCommitted;
        }

    /**
     * Increments the count of commit operations performed
     */
    public void incrementCommitCount()
        {
        // A commit ends a transaction, so the active count drops along with it.
        m_lTotalCommitted++;
        decrementActiveCount();
        }

    /**
     * @return the count of rollback operations performed
     */
    public long getTotalRolledback()
        {
        return m_lTotalRolledback;
        }

    /**
     * Increments the count of rollback operations performed
     */
    public void incrementRollbackCount()
        {
        // A rollback also ends a transaction and lowers the active count.
        m_lTotalRolledback++;
        decrementActiveCount();
        }

    /**
     * @return transactions in which ownership has transitioned to this
     *         member during a recovery operation
     */
    public long getTotalRecovered()
        {
        return m_lTotalRecovered;
        }

    /**
     * Increments the count of transactions recovered to this member
     */
    public void incrementRecoveredCount()
        {
        m_lTotalRecovered++;
        }

    /**
     * @return the count of active transactions
     */
    public long getTotalActive()
        {
        return m_lTotalActive;
        }

    /**
     * Increments the count of active transactions
     */
    public void incrementActiveCount()
        {
        // The fields are volatile, but ++ and -- are not atomic read-modify-write steps.
        m_lTotalActive++;
        }

    /**
     * Decrement the count of active transactions
     */
    public void decrementActiveCount()
        {
        m_lTotalActive--;
        }

    /**
     * @return the total time the service has spent executing transactions
     */
    public long getTotalTransactionMillis()
        {
        return m_lTotalMillis;
        }

    /**
     * Increase the total time spent executing transactions
     */
    public void incrementTotalTransactionMillis(long lMillis)
        {
        m_lTotalMillis += lMillis;
        }

    /**
     * Registers the physical cache over which transactions will be operating.
     *
     * @param sTable     the physical table name to register
     * @param cacheSvc   the containing service
     */
    public void registerCache(final String sTable,
                              final Service cacheSvc)
        {
        // This relies on getTableStats creating and registering the stats when they are missing.
        // The returned value is not needed.
        getTableStats(sTable, cacheSvc);
        }

    /**
     * Obtains the physical cache over which transactions will be operating.
     *
     * @param sTable     the physical table name to register
     * @param cacheSvc   the containing service
     *
     * @return the requested {@link JmxTableStats}
     */
    public JmxTableStats getTableStats(final String sTable,
                                       final Service cacheSvc)
        {
        // The lock keeps two threads from creating or registering stats for the same table twice.
        synchronized (m_mapTableStats)
            {
            JmxTableStats stats = m_mapTableStats.get(sTable);
            if (stats == null)
                {
                String sService = cacheSvc.getInfo().getServiceName();
                stats = new JmxTableStats();
                // The stats are stored before JMX registration, so a failed registration still
                // leaves usable stats in the map.
                m_mapTableStats.put(sTable, stats);

                Map cache = new TransactionalCache(sTable, sService, stats);

                try
                    {
                    Registry registry = cacheSvc.getCluster().getManagement();
                    if (registry != null)
                        {
                        // For service "S" and table "T" the result is "<global name of
                        // type=Cache,service=S,name=T>,tier=back".
                        String sName = String.format(
                                "%s,tier=back", registry.ensureGlobalName(
                                    String.format("%s,service=%s,name=%s",
                                        "type=Cache", sService, sTable)));
                        registry.register(sName, cache);
                        }
                    }

                catch (Throwable e)
                    {
                    CacheFactory.log(String.format(
                            "Failed to register cache with JMX %s: %s ",
                            sTable, e), CacheFactory.LOG_WARN);
                    CacheFactory.log(e);
                    }
                }
            return stats;
            }
        }

    /**
     * Reset the counters so that things like total and average time are
     * measured from now.
     */
    public void reset()
        {
        m_lTotalCommitted  = 0;
        m_lTotalRolledback = 0;
        m_lTotalRecovered  = 0;
        m_lTotalActive     = 0;
        m_lTotalMillis     = 0;

        // The table map is iterated here without holding its lock.
        for (JmxTableStats tableStats : m_mapTableStats.values())
            {
            tableStats.reset();
            }
        }

    // ---- data members --------------------------------------------------------

    /**
     * Total number of committed transactions.
     */
    private volatile long m_lTotalCommitted;

    /**
     * Total number of rolled back transactions.
     */
    private volatile long    m_lTotalRolledback;

    /**
     * Total number of recovered transactions.
     */
    private volatile long m_lTotalRecovered;

    /**
     * Total number of active transactions.
     */
    private volatile long m_lTotalActive;

    /**
     * Total number of milliseconds spent executing transactions.
     */
    private volatile long m_lTotalMillis;

    /**
     * Cache of any caches that have been used in transactions at this member.
     */
    private final Map<String, JmxTableStats> m_mapTableStats = new HashMap<>();
    }
