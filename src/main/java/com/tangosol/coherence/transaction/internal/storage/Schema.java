package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.coherence.transaction.internal.ValuesKeyExtractor;
import com.tangosol.io.Serializer;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.CacheService;
import com.tangosol.net.Member;
import com.tangosol.net.NamedCache;
import com.tangosol.net.PartitionedService;
import com.tangosol.net.Service;
import com.tangosol.util.Base;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * A {@link Schema} implements a transactional service's underlying storage.
 * <p>
 * The {@link Schema} class provides common functionality and configuration for
 * storing and accessing underlying transaction data.
 */
public class Schema
    {
    /**
     * Constructs a {@link Schema} instance.
     *
     * @param sService  the associated service name
     */
    public Schema(String sService)
        {
        m_sServiceName = sService;
        }

    // ---- Schema methods ----------------------------------------------------------

    /**
     * @return the transactional {@link Service} at the local member
     */
    public Service getService()
        {
        // This is double-checked lazy lookup. The volatile field makes the published reference
        // visible to other threads.
        if (m_service == null)
            {
            synchronized (this)
                {
                if (m_service == null)
                    {
                    m_service = CacheFactory.getCluster().getService(m_sServiceName);
                    }
                }
            }

        return m_service;
        }

    /**
     * Obtains the local member.
     *
     * @return the local member
     */
    public Member getLocalMember()
        {
        return getService().getCluster().getLocalMember();
        }

    /**
     * @return the cluster {@link Service}
     */
    public Service getClusterService()
        {
        // "Cluster" is used as the name of the cluster's own service.
        return getService().getCluster().getService("Cluster");
        }

    /**
     * Obtains the storage {@link Serializer} used in the transactional
     * {@link Service}.
     *
     * @return the service's {@link Serializer}
     */
    public Serializer getStorageSerializer()
        {
        return getService().getSerializer();
        }

    /**
     * Obtains a logical named cache that stores user values.
     *
     * @param sLogical    the logical table name
     *
     * @return  the physical values {@link NamedCache}
     */
    public NamedCache getValuesTableByName(String sLogical)
        {
        // Logical names may not contain '$', because physical names carry the "V$TXN-" prefix.
        Base.azzert(sLogical.indexOf("$") < 0);
        return ((CacheService) getService()).ensureCache(getPhysicalValuesTableName(sLogical), null);
        }

    /**
     * Obtains a logical named cache that stores user versions.
     *
     * @param sLogical    the logical table name
     *
     * @return  the physical versions {@link NamedCache}
     */
    public NamedCache getVersionsTableByName(String sLogical)
        {
        Base.azzert(sLogical.indexOf("$") < 0);
        return ((CacheService) getService()).ensureCache(getPhysicalVersionsTableName(sLogical), null);
        }

    /**
     * Obtains a logical named cache that stores natural keys.
     *
     * @param sLogical    the logical table name
     *
     * @return  the physical natural keys {@link NamedCache}
     */
    public NamedCache getNaturalKeysTableByName(String sLogical)
        {
        Base.azzert(sLogical.indexOf("$") < 0);
        return ((CacheService) getService()).ensureCache(getPhysicalNaturalKeysTableName(sLogical), null);
        }

    /**
     * Obtains the {@link XidBlock} {@link NamedCache}.
     *
     * @return  the physical xid block table
     */
    public NamedCache getXidBlockTable()
        {
        return ((CacheService) getService()).ensureCache(VTABLE_XIDBLOCK, null);
        }

    /**
     * Obtains the {@link XidMemberRecord} {@link NamedCache}.
     *
     * @return  the physical xid member table
     */
    public NamedCache getXidMemberTable()
        {
        return ((CacheService) getService()).ensureCache(VTABLE_XIDMEMBERS, null);
        }

    /**
     * Obtains the {@link RecoveryRecord} {@link NamedCache}.
     *
     * @return  the physical recovery table
     */
    public NamedCache getRecoveryTable()
        {
        return ((CacheService) getService()).ensureCache(VTABLE_RECOVERY, null);
        }

    /**
     * Obtains the {@link XAPreparedRecord} {@link NamedCache}.
     *
     * @return  the physical xa prepared table
     */
    public NamedCache getXAPreparedTable()
        {
        return ((CacheService) getService()).ensureCache(VTABLE_XAPREPARED, null);
        }

    /**
     * Obtains the {@link XidVersion} {@link NamedCache}.
     *
     * @return  the physical version manager table
     */
    public NamedCache getVersionManagerTable()
        {
        return ((CacheService) getService()).ensureCache(VTABLE_VERSIONS, null);
        }

    /**
     *
     * Get a list of the logical table names.
     *
     * @return a set of {@link String} values which identify the names of all
     *         logical tables hosted by the transaction storage service.
     */
    public Set<String> getLogicalTableNames()
        {
        Set<String>   setNames = new HashSet<>();
        Enumeration caches   = ((CacheService) getService()).getCacheNames();

        while (caches.hasMoreElements())
            {
            String sTable = (String) caches.nextElement();

            // Only natural-key tables are counted, so each logical table appears once even though
            // it has three physical caches.
            if (sTable.startsWith(VTABLE_NATURAL_PREFIX))
                {
                setNames.add(getLogicalTableName(sTable));
                }
            }

        return setNames;
        }

    /**
     * Obtains a key partition directly from the underlying service.
     *
     * @param oKey   the key to partition
     *
     * @return the key's partition
     */
    public int getPartition(Object oKey)
        {
        return ((PartitionedService) getService()).getKeyPartitioningStrategy().getKeyPartition(oKey);
        }

    /**
     * Ensures that physical storage exists for a logical table.
     *
     * @param sTable   the logical table to ensure
     * @param loader   the {@link ClassLoader}
     */
    public void ensureStorage(String sTable, ClassLoader loader)
        {
        CacheService service     = (CacheService) getService();
        NamedCache   valuesTable = service.ensureCache(getPhysicalValuesTableName(sTable), loader);

        service.ensureCache(getPhysicalVersionsTableName(sTable), loader);
        service.ensureCache(getPhysicalNaturalKeysTableName(sTable), loader);

        // The index is added after the values cache exists. It is added unordered, with no
        // comparator.
        valuesTable.addIndex(new ValuesKeyExtractor(sTable), false, null);
        }


    /**
     * Computes and returns the set of {@link FixedPartitionKey} instances
     * associated with the cache service's partition set.
     *
     * @return the computed set of {@link FixedPartitionKey} instances
     */
    public Set<FixedPartitionKey> getPartitionSetKeys()
        {
        Set<FixedPartitionKey> m_setPartitions = new HashSet<>();
        int cPartitions = ((PartitionedService) getService()).getPartitionCount();

        for (int i = 0; i < cPartitions; i++)
            {
            // Every partition gets a key with the same empty-string natural key, so partitions 0
            // to N-1 give N distinct keys told apart by partition alone.
            m_setPartitions.add(new FixedPartitionKey(i, ""));
            }

        return m_setPartitions;
        }

    // ---- static methods ------------------------------------------------------

    /**
     * Obtains the logical table name from a physical table name.
     *
     * @param sPhysicalName the physical table name
     *
     * @return the logical table name
     */
    public static String getLogicalTableName(String sPhysicalName)
        {
        String sLogicalName = extractLogicalTableName(sPhysicalName);

        if (sLogicalName == null)
            {
            throw new IllegalArgumentException("Can't get a logical table name from " + sPhysicalName);
            }

        return sLogicalName;
        }

    /**
     * Obtains the logical table name from a physical table name.
     *
     * @param sPhysicalName the physical table name
     *
     * @return the logical table name, or null if none can be extracted
     */
    public static String extractLogicalTableName(String sPhysicalName)
        {
        // The search starts after "V$TXN-" so the prefix's own dash is skipped. For
        // "V$TXN-VALUE-orders" the dash after VALUE is found and "orders" is returned.
        int index = sPhysicalName.indexOf('-', VTABLE_PREFIX_LEN);

        // A name with no further dash, such as "V$TXN-RECOVERY", gives null.
        return index == -1 ? null : sPhysicalName.substring(index + 1);
        }

    /**
     * Obtains the physical version table name.
     *
     * @param sLogical  the logical table name
     *
     * @return the physical table name
     */
    public static String getPhysicalVersionsTableName(String sLogical)
        {
        return VTABLE_VERSION_PREFIX + sLogical;
        }

    /**
     * Obtains the physical values table name.
     *
     * @param sLogical  the logical table name
     *
     * @return the physical table name
     */
    public static String getPhysicalValuesTableName(String sLogical)
        {
        return VTABLE_VALUE_PREFIX + sLogical;
        }

    /**
     * Obtains the physical natural key table name.
     *
     * @param sLogical  the logical table name
     *
     * @return the physical table name
     */
    public static String getPhysicalNaturalKeysTableName(String sLogical)
        {
        return VTABLE_NATURAL_PREFIX + sLogical;
        }

    // ---- constants -----------------------------------------------------------

    /**
     * The base scheme name for all natural key tables.
     */
    public static final String BASE_SCHEME_NATURAL = "V$txn-natural-scheme";

    /**
     * The base scheme name for all values tables.
     */
    public static final String BASE_SCHEME_VALUE = "V$txn-value-scheme";

    /**
     * The base scheme name for all version tables.
     */
    public static final String BASE_SCHEME_VERSION = "V$txn-version-scheme";

    /**
     * The physical recovery table for storing {@link RecoveryRecord} values.
     */
    public static final String VTABLE_RECOVERY = "V$TXN-RECOVERY";

    /**
     * The physical xid block table for storing {@link XidBlock} values.
     */
    public static final String VTABLE_XIDBLOCK = "V$TXN-XIDBLOCK";

    /**
     * The physical xid members table for storing {@link XidMemberRecord} values.
     */
    public static final String VTABLE_XIDMEMBERS = "V$TXN-XIDMEMBERS";

    /**
     * The physical version manager table for storing {@link XidVersion} values.
     */
    public static final String VTABLE_VERSIONS = "V$TXN-VERSIONS";

    /**
     * The physical xa preparation table for storing {@link XAPreparedRecord} values.
     */
    public static final String VTABLE_XAPREPARED = "V$TXN-XAPREPARED";

    /**
     * The physical table prefix for all transaction storage tables.
     */
    public static final String VTABLE_PREFIX = "V$TXN-";

    /**
     * The physical table prefix length.
     */
    public static final int VTABLE_PREFIX_LEN = VTABLE_PREFIX.length();

    /**
     * The physical table prefix for all values tables.
     */
    public static final String VTABLE_VALUE_PREFIX = VTABLE_PREFIX + "VALUE-";

    /**
     * The physical table prefix for all key tables.
     */
    public static final String VTABLE_NATURAL_PREFIX = VTABLE_PREFIX + "NATURAL-";

    /**
     * The physical table prefix for all version tables.
     */
    public static final String VTABLE_VERSION_PREFIX = VTABLE_PREFIX + "VERSION-";

    /**
     * The key name, within the version index, for consistent read access.
     */
    public static final String CR_VERSION_KEY = "KEY";

    /**
     * The storage virtual table prefixes.
     */
    public static final String[] STORAGE_VTABLE_PREFIXES =
        {
        VTABLE_NATURAL_PREFIX,
        VTABLE_VALUE_PREFIX,
        VTABLE_VERSION_PREFIX
        };

    /**
     * This list of the standard transactional schemes.
     */
    public static final String[] BASE_SCHEMES =
        {
        BASE_SCHEME_NATURAL,
        BASE_SCHEME_VALUE,
        BASE_SCHEME_VERSION
        };

    // ---- data members --------------------------------------------------------

    /**
     * The transactional {@link Service}.
     */
    private volatile Service m_service;

    /**
     * The transactional {@link Service} name.
     */
    private String m_sServiceName;
    }
