package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.util.Converter;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A {@link LocalMemberState} instance manages state to a transactional
 * service at the local member.  Presently, the {@link LocalMemberState}
 * tracks the owned partitions by the member.
 *
 */
public class LocalMemberState
    {
    /**
     * Registers a created singleton {@link LocalMemberState} instance.
     *
     * @param sService     the service name
     * @param jmxStats     the {@link JmxStats} for counter usage
     */
    public static void register(String sService, JmxStats jmxStats)
        {
        // A later call for the same service replaces the earlier instance. The map is
        // a concurrent map, safe to update and read from several threads.
        s_mapMembers.put(sService, new LocalMemberState(jmxStats));
        }

    /**
     * Obtains the {@link LocalMemberState} for a service.
     *
     * @param sService  the service name
     *
     * @return the service's {@link LocalMemberState}
     */
    public static LocalMemberState getMemberState(String sService)
        {
        // This returns null for a service that was never registered.
        return s_mapMembers.get(sService);
        }

    /**
     * Constructs a {@link LocalMemberState} instance.
     *
     * @param jmxStats  the {@link JmxStats} for counter usage
     */
    public LocalMemberState(JmxStats jmxStats)
        {
        m_jmxStats = jmxStats;
        }

    // ---- LocalMemberState methods --------------------------------------------

    /**
     * Ensures a {@link LocalPartitionState} for the specified partition.
     * <p>
     * Safe for concurrent access.
     *
     * @param iPartition   the requested partition
     *
     * @return the requested {@link LocalPartitionState} instance
     */
    public synchronized LocalPartitionState ensureLocalPartitionState(int iPartition)
        {
        // The whole method is synchronized, so two callers cannot each create a state for the same
        // partition.
        LocalPartitionState partitionState = getLocalPartitionState(iPartition);

        if (partitionState == null)
            {
            partitionState = new LocalPartitionState(iPartition, this);
            // A new LocalPartitionState is created only when none exists, and the map stores it by
            // partition number.
            m_mapPartitions.put(iPartition, partitionState);
            }

        return partitionState;
        }

    /**
     * Obtains the {@link LocalPartitionState} by partition if it exists.
     *
     * @param iPartition   the requested partition
     *
     * @return the {@link LocalPartitionState} instance or null if one is not registered
     */
    public LocalPartitionState getLocalPartitionState(int iPartition)
        {
        return m_mapPartitions.get(iPartition);
        }

    /**
     * Removes the {@link LocalPartitionState} by partition if it exists.
     *
     * @param iPartition   the requested partition
     */
    public void removeLocalPartitionState(int iPartition)
        {
        m_mapPartitions.remove(iPartition);
        }

    /**
     * Makes the state of partitions that arrive at this member (from their
     * former owner, or from the backup on a promotion) before their entries
     * go in: the key and version indexes and the last commit from their
     * natural-key and versions entries; the locks and version dependencies
     * of their uncommitted values come back as {@link ValueBackingMap} takes
     * these in.
     *
     * @param aiPartition      the partitions
     * @param mapCacheEntries  cache name -> (key -> value), in internal form
     * @param conv             the converter from the internal form
     */
    public void restoreLocalPartitionState(int[] aiPartition, Map<String, Map> mapCacheEntries, Converter conv)
        {
        for (int iPartition : aiPartition)
            {
            ensureLocalPartitionState(iPartition);
            }
        for (Map.Entry<String, Map> entryCache : mapCacheEntries.entrySet())
            {
            String  sCache   = entryCache.getKey();
            boolean fNatural = sCache.startsWith(Schema.VTABLE_NATURAL_PREFIX);
            if (fNatural || sCache.startsWith(Schema.VTABLE_VERSION_PREFIX))
                {
                String sTable = Schema.getLogicalTableName(sCache);
                for (Object o : entryCache.getValue().entrySet())
                    {
                    Map.Entry entry  = (Map.Entry) o;
                    Object    oKey   = conv.convert(entry.getKey());
                    Object    oValue = conv.convert(entry.getValue());
                    if (fNatural && oValue instanceof SyntheticKey)
                        {
                        SyntheticKey synKey = (SyntheticKey) oValue;
                        ensureLocalPartitionState(synKey.getPartition()).getKeyIndex(sTable).addKey(synKey.getIndex(), oKey);
                        }
                    else if (!fNatural && oValue instanceof Long)
                        {
                        XidSyntheticKey xidKey = (XidSyntheticKey) oKey;
                        SyntheticKey    synKey = new SyntheticKey(xidKey.getKey());
                        LocalPartitionState lps = ensureLocalPartitionState(synKey.getPartition());
                        lps.ensureVersionIndex(sTable).addVersion(synKey, xidKey.getXid(), (Long) oValue);
                        lps.getDependencyManager().commitVersionDependency(xidKey.getXid(), (Long) oValue);
                        }
                    }
                }
            }
        }

    /**
     * Obtains all of the locally managed {@link LocalPartitionState} instances
     * that are owned by the local {@link Member}.
     *
     * @return the {@link LocalPartitionState} instances
     */
    public Collection<LocalPartitionState> getAllPartitions()
        {
        // This is a live view backed by the concurrent map, so it reflects later adds and removes.
        return m_mapPartitions.values();
        }

    /**
     * Updates the consistent read version to a potentially higher version.
     *
     * @param lVersion  the candidate version to assign
     */
    public void setConsistentReadVersion(long lVersion)
        {
        // The version only ever rises; a lower or equal candidate is ignored.
        synchronized (this)
            {
            long lCRVersion = m_lCRVersion;

            if (lVersion > lCRVersion)
                {
                m_lCRVersion = lVersion;
                }
            }
        }

    /**
     * Obtains the consistent read version at the member.
     *
     * @return the read version
     */
    public synchronized long getConsistentReadVersion()
        {
        return m_lCRVersion;
        }

    /**
     * Updates the current write version to a potentially higher version.
     *
     * @param lVersion  the candidate version to assign
     */
    public void setCurrentWriteVersion(long lVersion)
        {
        synchronized (VERSION_LOCK)
            {
            // Like the read version, the write version only rises. It starts at -1, so any version
            // of 0 or more replaces the initial value.
            if (lVersion > m_lCurrentVersion)
                {
                m_lCurrentVersion = lVersion;
                }
            }
        }

    /**
     * Obtains the current write version at the member.
     *
     * @return the current write version
     */
    public long getCurrentWriteVersion()
        {
        synchronized (VERSION_LOCK)
            {
            return m_lCurrentVersion;
            }
        }

    /**
     * Obtains the {@link JmxStats} that track transactional statistics for
     * JMX.
     *
     * @return the {@link JmxStats}
     */
    public JmxStats getJmxStats()
        {
        return m_jmxStats;
        }

    /**
     * Sets the {@link JmxStats} of a member state registered before its
     * service started.
     *
     * @param jmxStats  the {@link JmxStats}
     */
    public void setJmxStats(JmxStats jmxStats)
        {
        m_jmxStats = jmxStats;
        }

    // ---- data members ----------------------------------------------------------

    /**
     * The registered {@link LocalMemberState} instances by service name.
     */
    private static volatile Map<String, LocalMemberState> s_mapMembers = new ConcurrentHashMap<>();

    /**
     * A map of locally managed {@link LocalPartitionState} instances.  These
     * objects could be recreated should the local member lose ownership and
     * later regain ownership of the partition.
     */
    private final Map<Integer, LocalPartitionState> m_mapPartitions = new ConcurrentHashMap<>();

    /**
     * The consistent read committed version.
     */
    private long m_lCRVersion;

    /**
     * The current write version.
     */
    private volatile long m_lCurrentVersion = -1l;

    /**
     * The lock used to ensure consistent updates to the current write version.
     */
    public final Object VERSION_LOCK = new Object[0];

    /**
     * The {@link JmxStats} from management.
     */
    private JmxStats m_jmxStats;
    }
