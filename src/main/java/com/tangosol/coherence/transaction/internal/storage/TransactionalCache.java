package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.net.CacheService;
import com.tangosol.net.cache.CacheStatistics;
import com.tangosol.net.cache.ConfigurableCacheMap;
import com.tangosol.util.Filter;
import com.tangosol.util.MapListener;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
* TransactionalCache holds onto the metadata required for creating a
* map based transactional cache.
*/
public class TransactionalCache
        implements ConfigurableCacheMap
    {

    // ---- constructors ----------------------------------------------------

    /**
    * Create a TransactionalCache based on the given data table name and
    * persistent service.
    *
    * @param sCache      the logical table name
    * @param sService    the cannonical extend service name
    * @param tableStats  the JmxTableStats object to be used for register custom mbean 
    */
    public TransactionalCache(String sCache, String sService, JmxTableStats tableStats)
        {
        m_sCache = sCache;
        m_sService = sService;

        m_tableStats = tableStats;

        Schema schema = new Schema(m_sService);
        String sValuesTable = Schema.getPhysicalValuesTableName(m_sCache);

        // the values backing map is only kept if it is a ConfigurableCacheMap
        BackingMapManagerContext context =
                ((CacheService) schema.getService()).getBackingMapManager().getContext();
        // If the backing map is absent or is not a ConfigurableCacheMap, m_valuesBackingMap stays
        // null. The high-units accessors then report -1 and ignore updates.
        Map backingMap = context.getBackingMap(sValuesTable);
        if (backingMap instanceof ConfigurableCacheMap)
            {
            m_valuesBackingMap = (ConfigurableCacheMap) backingMap;
            } 
        }

    // ----- ConfigurableCacheMap methods ------------------------------------

    /**
    * {@inheritDoc}
    */
    public boolean isEmpty()
        {
        // This map holds no data itself. Only size and the high-units accessors are real.
        return false;
        }

    /**
    * {@inheritDoc}
    */
    public boolean containsKey(Object oKey)
        {
        return false;
        }

    /**
    * {@inheritDoc}
    */
    public boolean containsValue(Object oValue)
        {
        return false;
        }

    /**
    * {@inheritDoc}
    */
    public Object get(Object oKey)
        {
        return null;
        }

    /**
    * {@inheritDoc}
    */
    public Object put(Object oKey, Object oValue)
        {
        return null;
        }

    /**
    * {@inheritDoc}
    */
    public Object remove(Object oKey)
        {
        return null;
        }

    /**
    * {@inheritDoc}
    */
    public void putAll(Map map)
        {
        }

    /**
    * {@inheritDoc}
    */
    public void clear()
        {
        }

    /**
    * {@inheritDoc}
    */
    public Set keySet()
        {
        return null;
        }

    /**
    * {@inheritDoc}
    */
    public Collection values()
        {
        return null;
        }

    /**
    * {@inheritDoc}
    */
    public Set entrySet()
        {
        return null;
        }

    /**
    * {@inheritDoc}
    */
    public Map getAll(Collection colKeys)
        {
        return null;
        }

    /**
    * {@inheritDoc}
    */
    public Object put(Object oKey, Object oValue, long cMillis)
        {
        return null;
        }

    /**
    * {@inheritDoc}
    */
    public int getUnits()
        {
        return -1;
        }

    /**
    * {@inheritDoc}
    */
    public int getHighUnits()
        {
        // -1 means no ConfigurableCacheMap values map was found at construction.
        return (m_valuesBackingMap != null) ?
                m_valuesBackingMap.getHighUnits() : -1;
        }

    /**
    * {@inheritDoc}
    */
    public void setHighUnits(int cMax)
        {
        if (m_valuesBackingMap != null)
            {
            m_valuesBackingMap.setHighUnits(cMax);
            }
        }

    /**
    * {@inheritDoc}
    */
    public int getLowUnits()
        {
        return -1;
        }

    /**
    * {@inheritDoc}
    */
    public void setLowUnits(int cUnits)
        {
        }

    /**
    * {@inheritDoc}
    */
    public int getUnitFactor()
        {
        return -1;
        }

    /**
    * {@inheritDoc}
    */
    public void setUnitFactor(int nFactor)
        {
        }

    /**
    * {@inheritDoc}
    */
    public void evict(Object oKey)
        {
        }

    /**
    * {@inheritDoc}
    */
    public void evictAll(Collection colKeys)
        {
        }

    /**
    * {@inheritDoc}
    */
    public void evict()
        {
        }

    /**
    * {@inheritDoc}
    */
    public int getExpiryDelay()
        {
        return -1;
        }

    /**
    * {@inheritDoc}
    */
    public void setExpiryDelay(int cMillis)
        {
        }

    /**
    * {@inheritDoc}
    */
    public int getFlushDelay()
        {
        return -1;
        }

    /**
    * {@inheritDoc}
    */
    public void setFlushDelay(int cMillis)
        {
        }

    /**
    * {@inheritDoc}
    */
    public ConfigurableCacheMap.Entry getCacheEntry(Object oKey)
        {
        return null;
        }

    /**
    * {@inheritDoc}
    */
    public ConfigurableCacheMap.EvictionPolicy getEvictionPolicy()
        {
        return null;
        }

    /**
    * {@inheritDoc}
    */
    public void setEvictionPolicy(ConfigurableCacheMap.EvictionPolicy policy)
        {
        }

    /**
    * {@inheritDoc}
    */
    public ConfigurableCacheMap.UnitCalculator getUnitCalculator()
        {
        return null;
        }

    /**
    * {@inheritDoc}
    */
    public void setUnitCalculator(ConfigurableCacheMap.UnitCalculator calculator)
        {
        }

    /**
    * {@inheritDoc}
    */
    public void addMapListener(MapListener listener)
        {
        }

    /**
    * {@inheritDoc}
    */
    public void removeMapListener(MapListener listener)
        {
        }

    /**
    * {@inheritDoc}
    */
    public void addMapListener(MapListener listener, Object oKey, boolean fLite)
        {
        }

    /**
    * {@inheritDoc}
    */
    public void removeMapListener(MapListener listener, Object oKey)
        {
        }

    /**
    * {@inheritDoc}
    */
    public void addMapListener(MapListener listener,
           Filter filter, boolean fLite)
        {
        }

    /**
    * {@inheritDoc}
    */
    public void removeMapListener(MapListener listener, Filter filter)
        {
        }

    // ----- TransactionalCache methods ---------------------------------------

    /**
    * Returns a count of the number of non-null entries in the latest
    * versions of this cache across all local partitions.
    *
    * @return the number of Entry objects managed by this Map
    */
    public int size()
        {
        // Only local partitions are counted, so the result is this member's share, not the cluster
        // total.
        int nSize = 0;

        String sService = m_sService;
        LocalMemberState lms = LocalMemberState.getMemberState(sService);
        Collection<LocalPartitionState> partitions = lms.getAllPartitions();

        Storage storage = new StorageImpl();
        Iterator<LocalPartitionState> iter = partitions.iterator();
        while (iter.hasNext())
            {
            LocalPartitionState lps = iter.next();
            String sTable = m_sCache;
            VersionIndex vi = lps.ensureVersionIndex(sTable);
            if (vi != null)
                {
                Set<SyntheticKey> setKeys = vi.getAllKeys();

                Iterator<SyntheticKey> iterKeys = setKeys.iterator();
                while (iterKeys.hasNext())
                    {
                    SyntheticKey synKey = iterKeys.next();
                    // Long.MAX_VALUE asks for the latest version of each key. A null xid means
                    // there is no such version, and the key is skipped.
                    TransactionId xid = vi.getXid(synKey, Long.MAX_VALUE);
                    if (xid != null)
                        {
                        XidSyntheticKey xidSynKey = new XidSyntheticKey(synKey, xid);
                        TableInfo tableInfo = new TableInfoImpl(sTable, sService);
                        // An entry whose latest version stores NIL counts as deleted and is
                        // excluded from the size.
                        if (!Storage.NIL.equals(storage.read(tableInfo, xidSynKey)))
                            {
                            nSize++;
                            }
                        }
                    }
                }
            }
        return nSize;
        }

    /**
    * Returns the JmxTableStats object which contains all the statistical 
    * information about the transactional cache.
    *
    * @return statistical information about the underlying transactional cache
    */
    public CacheStatistics getCacheStatistics()
        {
        return m_tableStats;
        }


    // ----- data members -----------------------------------------------------

    /**
    * The cache name for which this TransactionalCache maintains
    * state.
    */
    private String m_sCache;

    /**
    * The persisted service name for which this cache is mapped.
    */
    private String m_sService;

    /**
    * The values backing map for the TransactionalCache.
    */
    private ConfigurableCacheMap m_valuesBackingMap;

    /**
    * The JmxTableStats object used to manage all stats information for
    * this cache.
    */
    private JmxTableStats m_tableStats;
    }
