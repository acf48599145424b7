package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.exception.UnableToAcquireLockException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

/**
* The write locks and committed versions of the keys of one table in one partition: for each key, the transaction
* holding its write lock, and which transaction's value is current from each commit version on.
*/
public class VersionIndex
    {
    public VersionIndex(String sTable)
        {
        m_sTable = sTable;
        }

    /**
    * Take the key's write lock for the transaction: true when it takes it now, false when it already held it.
    *
    * @throws UnableToAcquireLockException  when another transaction holds it
    */
    public synchronized boolean setWriteLock(SyntheticKey key, TransactionId xid)
        {
        // The method is synchronized, so the lookup and the put happen as one step. Of two
        // transactions racing for a free key, only one gets true.
        TransactionId owner = m_mapLocks.get(key);
        if (owner == null)
            {
            m_mapLocks.put(key, xid);
            return true;
            }
        // Locking again by the owner is allowed and returns false; only the first call by a
        // transaction returns true.
        if (owner.equals(xid))
            {
            return false;
            }
        throw new UnableToAcquireLockException("Key " + key.toLong() + " of " + m_sTable + " is locked by " + owner);
        }

    public synchronized void releaseWriteLock(SyntheticKey key)
        {
        m_mapLocks.remove(key);
        }

    public synchronized TransactionId getLockOwner(SyntheticKey key)
        {
        return m_mapLocks.get(key);
        }

    /**
    * Record that the transaction's value of the key is current from the version on.
    */
    public synchronized void addVersion(SyntheticKey key, TransactionId xid, long lVersion)
        {
        NavigableMap<Long, TransactionId> map = m_mapVersions.get(key);
        if (map == null)
            {
            map = new TreeMap<>();
            m_mapVersions.put(key, map);
            }
        // A second commit of the key at the same version replaces the transaction recorded there.
        map.put(lVersion, xid);
        }

    /**
    * The transaction whose value of the key is current at the version, or null when none was committed by then.
    */
    public synchronized TransactionId getXid(SyntheticKey key, long lMaxVersion)
        {
        NavigableMap<Long, TransactionId> map = m_mapVersions.get(key);
        // floorEntry gives the latest commit at or below lMaxVersion. With commits {3: A, 7: B},
        // versions 5, 7 and 2 give A, B and null.
        Map.Entry<Long, TransactionId> entry = map == null ? null : map.floorEntry(lMaxVersion);
        return entry == null ? null : entry.getValue();
        }

    /**
    * Whether a newer commit of the key at or below the ceiling hides the transaction's value from every reader.
    */
    public synchronized boolean isSuperseded(SyntheticKey key, TransactionId xid, long lCeiling)
        {
        NavigableMap<Long, TransactionId> map = m_mapVersions.get(key);
        if (map == null)
            {
            return false;
            }
        Long lMine = null;
        // The map iterates in ascending version order, so if the transaction committed the key
        // more than once, its highest version is the one kept.
        for (Map.Entry<Long, TransactionId> entry : map.entrySet())
            {
            if (entry.getValue().equals(xid))
                {
                lMine = entry.getKey();
                }
            }
        Long lCurrent = map.floorKey(lCeiling);
        // With {3: A, 7: B}, transaction A and ceiling 7 give true, and ceiling 5 gives false. The
        // answer is false when the transaction never committed the key or nothing lies at or below
        // the ceiling.
        return lMine != null && lCurrent != null && lCurrent > lMine;
        }

    public synchronized Set<SyntheticKey> getAllKeys()
        {
        // The result is a new set: keys with versions plus keys that are only locked. Changing it
        // does not touch the index.
        Set<SyntheticKey> set = new HashSet<>(m_mapVersions.keySet());
        set.addAll(m_mapLocks.keySet());
        return set;
        }

    private final String m_sTable;
    private final Map<SyntheticKey, TransactionId> m_mapLocks = new HashMap<>();
    private final Map<SyntheticKey, NavigableMap<Long, TransactionId>> m_mapVersions = new HashMap<>();
    }
