package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.coherence.transaction.internal.ServiceContext;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.DefaultConfigurableCacheFactory;
import com.tangosol.net.cache.LocalCache;

/**
* This class is the backing map used for storing the values of a
* transactional cache.
*/
public class ValueBackingMap
        extends LocalCache
    {
    // ----- constructors ----------------------------------------------------

    public ValueBackingMap(String sTable, BackingMapManagerContext context, String sHighUnits)
        {
        CacheFactory.log("Transactional Storage High Units: " + sHighUnits, 5);
        m_context   = context;
        m_tableInfo = new TableInfoImpl(Schema.getLogicalTableName(sTable),
             context.getCacheService().getInfo().getServiceName());
        setUnitCalculator(INSTANCE_BINARY);
        // The parsed memory size is narrowed to int, at most Integer.MAX_VALUE. High units are
        // measured by the binary unit calculator set above, so that calculator must be set first.
        setHighUnits((int) Math.min(DefaultConfigurableCacheFactory.parseMemorySize(sHighUnits), Integer.MAX_VALUE));
        setEvictionPolicy(new ValuesEvictionPolicy(m_tableInfo));
        }

    // ----- Map API methods ---------------------------------------------------

    /**
    * Associates the specified value with the specified key in this map. If the
    * key is not owned by this member and the value carries a lock version
    * decoration, the write lock and write version dependency are established
    * before the value is stored.
    *
    * @param oKey    key with which the specified value is to be associated
    * @param oValue  value to be associated with the specified key
    *
    * @return the previous value associated with specified key, or null if
    * there was no mapping for key.  A null return can also indicate that
    * the map previously associated null with the specified key if the
    * map supports null values.
    */
    public Object put(Object oKey, Object oValue)
        {
        // Lock and dependency setup runs only for keys this member does not own, and only when the
        // value carries decoration 7 (the lock version written by StorageImpl.write).
        if (!m_context.isKeyOwned(oKey))
            {
            Object oLockVersion = m_context.getInternalValueDecoration(oValue, 7);
            if (oLockVersion != null)
                {
                XidSyntheticKey xidKey = (XidSyntheticKey)
                        m_context.getKeyFromInternalConverter().convert(oKey);

                // The lock is acquired before the version dependency is registered and before the
                // value is stored.
                ensureWriteLock(xidKey);
                ensureWriteVersionDependency(oLockVersion, xidKey);
                }
            }

        return super.put(oKey, oValue);
        }

    // ----- helpers methods -----------------------------------------------

    /**
    * Registers the data backing map write dependency.
    * 
    * @param oLockVersion  this is the lock's version timestamp created when
    *                      the lock was established
    * @param xidKey        this is the synthetic key used to keep track of the
    *                      lock
    */
    private void ensureWriteVersionDependency(Object oLockVersion, XidSyntheticKey xidKey)
        {
        // The decoration is assumed to unbox to a Long. A value of another type throws
        // ClassCastException.
        long lVersion = (Long) oLockVersion;

        String sService = m_tableInfo.getServiceName();
        LocalMemberState lms = LocalMemberState.getMemberState(sService);
        LocalPartitionState lps = lms.ensureLocalPartitionState(
                SyntheticKey.getPartition(xidKey.getKey()));
        VersionDependencyManager dependencyManager = lps.getDependencyManager();
        // The current write version is set on the member state before the dependency is added for
        // the transaction in the key's partition.
        lms.setCurrentWriteVersion(lVersion);
        dependencyManager.addDependency(xidKey.getXid(), lVersion);
        }

    /**
    * This method will establish a write lock on a particular data resource,
    * including caches and keys.
    *
    * @param xidKey  the key used to store lock metadata
    */
    private void ensureWriteLock(XidSyntheticKey xidKey)
        {
        SyntheticKey synKey = new SyntheticKey(xidKey.getKey());
        LockManager lockManager = ServiceContext.getContext(
                m_tableInfo.getServiceName()).getLockManager();
        lockManager.acquireLock(xidKey.getXid(), m_tableInfo, synKey);
        }

    // ----- data members ---------------------------------------------------

    /**
    * This cache's context.
    */
    private BackingMapManagerContext m_context;

    /**
    * The TableInfo instance to use for cache operations.
    */
    private TableInfo m_tableInfo;
    }
