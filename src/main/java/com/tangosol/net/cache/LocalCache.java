/*
 * Keeps entries in the inherited HashMap while a parallel access-ordered map holds each key's
 * units and expiry time, so the two change together. Every add goes through put and every removal
 * through removeEntry, which also keep the unit total and fire the events. Expiry is checked
 * lazily by checkExpiry when a key is touched, and by evict() before whole-map reads such as size
 * and iteration. After a put, checkUnits trims the least recently used entries, or asks an
 * EvictionPolicy, until the units fit under the high units.
 */
package com.tangosol.net.cache;

import com.tangosol.util.Base;
import com.tangosol.util.Binary;
import com.tangosol.util.Listeners;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapListener;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A local, thread-safe cache: entries expire (per entry, or after the cache's expiry delay),
 * the least recently touched leave when the units pass the high units, and every change is an
 * event to the MapListeners (expiry and eviction as synthetic CacheEvents). Expired entries
 * leave when they are next looked at or on evict().
 */
public class LocalCache
        extends HashMap
        implements ConfigurableCacheMap
    {
    /**
     * No unit limit and no default expiry: both fields stay 0.
     */
    public LocalCache()
        {
        }

    /**
    * @param cHighUnits     the unit limit, 0 for none
    * @param cExpiryMillis  the default life of an entry, 0 for ever
    */
    public LocalCache(int cHighUnits, int cExpiryMillis)
        {
        // Negative arguments are clamped to 0, which means no limit and no expiry.
        m_cHighUnits   = Math.max(0, cHighUnits);
        m_cExpiryDelay = Math.max(0, cExpiryMillis);
        }

    // ----- Map -----------------------------------------------------------

    public Object put(Object oKey, Object oValue)
        {
        return put(oKey, oValue, EXPIRY_DEFAULT);
        }

    public synchronized Object put(Object oKey, Object oValue, long cMillis)
        {
        // An expired entry is removed first with a synthetic delete, so the put below counts as an
        // insert and fires ENTRY_INSERTED.
        checkExpiry(oKey);

        if (cMillis == EXPIRY_DEFAULT)
            {
            cMillis = m_cExpiryDelay;
            }
        // Worked through: EXPIRY_DEFAULT with a delay of 5000 expires at now + 5000; EXPIRY_NEVER
        // (-1) or a delay of 0 gives 0, which Info treats as never.
        long ldtExpiry = cMillis > 0L ? Base.getSafeTimeMillis() + cMillis : 0L;

        boolean fUpdate = super.containsKey(oKey);
        Object  oOld    = super.put(oKey, oValue);
        // The old Info is removed and a new one is put, so the key moves to the most recently used
        // end and the old units leave the total before the new ones join it; with the fixed
        // calculator, replacing a key leaves the total unchanged.
        Info    info    = (Info) m_mapInfo.remove(oKey);
        if (info != null)
            {
            m_cUnits -= info.m_cUnits;
            }
        info = new Info(m_calculator.calculateUnits(oKey, oValue), ldtExpiry);
        m_mapInfo.put(oKey, info);
        m_cUnits += info.m_cUnits;

        // The event fires before checkUnits, so listeners see the put before any eviction it
        // causes; under the default eviction the entry just put is last in access order and leaves
        // last.
        dispatch(new CacheEvent(this, fUpdate ? MapEvent.ENTRY_UPDATED : MapEvent.ENTRY_INSERTED,
                                oKey, oOld, oValue, false));
        checkUnits();
        return oOld;
        }

    /**
     * Not synchronized as a whole: each entry takes the lock, gets the default expiry and fires
     * its own event and eviction check.
     */
    public void putAll(Map map)
        {
        for (Iterator iter = map.entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry entry = (Map.Entry) iter.next();
            put(entry.getKey(), entry.getValue());
            }
        }

    public synchronized Object get(Object oKey)
        {
        // An expired key reads as null after its synthetic removal, just like an absent key.
        if (checkExpiry(oKey))
            {
            return null;
            }
        m_mapInfo.get(oKey); // moves the key to the most recently used end
        return super.get(oKey);
        }

    public synchronized boolean containsKey(Object oKey)
        {
        return !checkExpiry(oKey) && super.containsKey(oKey);
        }

    public synchronized boolean containsValue(Object oValue)
        {
        // Expired entries are purged first, so a value held only by an expired entry is not found.
        evict();
        return super.containsValue(oValue);
        }

    public synchronized Object remove(Object oKey)
        {
        // An expired key returns null, not its old value; its removal event was already fired as
        // synthetic.
        return checkExpiry(oKey) ? null : removeEntry(oKey, false);
        }

    public synchronized void clear()
        {
        // Keys are copied first because removeEntry changes the map under the loop; each removal
        // fires a non-synthetic delete.
        for (Object oKey : new ArrayList(super.keySet()))
            {
            removeEntry(oKey, false);
            }
        }

    public synchronized int size()
        {
        // Purging the expired entries first keeps them out of the count, which makes size a scan
        // of all entries.
        evict();
        return super.size();
        }

    public synchronized boolean isEmpty()
        {
        return size() == 0;
        }

    public Set entrySet()
        {
        return new EntrySet();
        }

    public Set keySet()
        {
        // A view over entrySet, so its iterator walks the same key snapshot and removal goes
        // through the cache.
        return new AbstractSet()
            {
            public Iterator iterator()
                {
                final Iterator iter = LocalCache.this.entrySet().iterator();
                return new Iterator()
                    {
                    public boolean hasNext()
                        {
                        return iter.hasNext();
                        }
                    public Object next()
                        {
                        return ((Map.Entry) iter.next()).getKey();
                        }
                    public void remove()
                        {
                        iter.remove();
                        }
                    };
                }
            public int size()
                {
                return LocalCache.this.size();
                }
            public boolean contains(Object o)
                {
                return LocalCache.this.containsKey(o);
                }
            public boolean remove(Object o)
                {
                // Checking and removing under one lock hold makes the return value match what was
                // removed.
                synchronized (LocalCache.this)
                    {
                    if (LocalCache.this.containsKey(o))
                        {
                        LocalCache.this.remove(o);
                        return true;
                        }
                    return false;
                    }
                }
            };
        }

    public Collection values()
        {
        // A copy built from the snapshot iteration, so changes to the list do not reach the cache.
        List list = new ArrayList();
        for (Iterator iter = entrySet().iterator(); iter.hasNext(); )
            {
            list.add(((Map.Entry) iter.next()).getValue());
            }
        return list;
        }

    public synchronized Map getAll(Collection colKeys)
        {
        Map map = new HashMap();
        for (Iterator iter = colKeys.iterator(); iter.hasNext(); )
            {
            Object oKey = iter.next();
            // The lock is held for the whole loop; only present, unexpired keys reach the result,
            // and each get marks its key as recently used.
            if (containsKey(oKey))
                {
                map.put(oKey, get(oKey));
                }
            }
        return map;
        }

    // ----- ObservableMap -------------------------------------------------

    public void addMapListener(MapListener listener)
        {
        // Listeners receive every event, including the synthetic ones from expiry and eviction.
        m_listeners.add(listener);
        }

    public void removeMapListener(MapListener listener)
        {
        m_listeners.remove(listener);
        }

    // ----- ConfigurableCacheMap ------------------------------------------

    public synchronized int getUnits()
        {
        return m_cUnits;
        }

    public int getHighUnits()
        {
        return m_cHighUnits;
        }

    public synchronized void setHighUnits(int cMax)
        {
        // Lowering the limit evicts at once: without a policy, 10 entries of one unit with the
        // limit set to 6 lose the 4 least recently used.
        m_cHighUnits = Math.max(0, cMax);
        checkUnits();
        }

    public int getExpiryDelay()
        {
        return m_cExpiryDelay;
        }

    public void setEvictionPolicy(EvictionPolicy policy)
        {
        m_policy = policy;
        }

    /**
    * Set how the entries are measured (one unit each by default); the units are counted anew.
    */
    public synchronized void setUnitCalculator(UnitCalculator calculator)
        {
        // A null calculator restores one unit per entry; all units are recomputed from the stored
        // values, which may then trigger eviction.
        m_calculator = calculator == null ? INSTANCE_FIXED : calculator;
        m_cUnits     = 0;
        for (Iterator iter = m_mapInfo.entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry entry = (Map.Entry) iter.next();
            Info      info  = (Info) entry.getValue();
            info.m_cUnits = m_calculator.calculateUnits(entry.getKey(), super.get(entry.getKey()));
            m_cUnits += info.m_cUnits;
            }
        checkUnits();
        }

    public synchronized ConfigurableCacheMap.Entry getCacheEntry(Object oKey)
        {
        // Expired or absent keys give null, and an expired key is removed as a side effect.
        return checkExpiry(oKey) || !super.containsKey(oKey) ? null : new CacheEntry(oKey);
        }

    public synchronized void evict(Object oKey)
        {
        if (!checkExpiry(oKey) && super.containsKey(oKey))
            {
            // The removal is marked synthetic, as an eviction.
            removeEntry(oKey, true);
            }
        }

    public synchronized void evict()
        {
        long ldtNow = Base.getSafeTimeMillis();
        // Keys are collected first and removed afterwards, since removing while iterating
        // m_mapInfo would break the iteration; the iteration itself does not change the access
        // order.
        List listExpired = new ArrayList();
        for (Iterator iter = m_mapInfo.entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry entry = (Map.Entry) iter.next();
            if (((Info) entry.getValue()).isExpired(ldtNow))
                {
                listExpired.add(entry.getKey());
                }
            }
        for (Object oKey : listExpired)
            {
            removeEntry(oKey, true);
            }
        }

    // ----- internal ------------------------------------------------------

    /**
    * Remove the key's entry if it has expired; return true if it did.
    */
    protected boolean checkExpiry(Object oKey)
        {
        // Info is read with get on the access-ordered map, so this check also marks the key as
        // recently used.
        Info info = (Info) m_mapInfo.get(oKey);
        if (info != null && info.isExpired(Base.getSafeTimeMillis()))
            {
            removeEntry(oKey, true);
            return true;
            }
        return false;
        }

    /**
    * Remove a present entry and tell the listeners; return its value.
    */
    protected Object removeEntry(Object oKey, boolean fSynthetic)
        {
        // Absent keys return null with no event and no change to the units.
        if (!super.containsKey(oKey))
            {
            return null;
            }
        Object oOld = super.remove(oKey);
        Info   info = (Info) m_mapInfo.remove(oKey);
        if (info != null)
            {
            m_cUnits -= info.m_cUnits;
            }
        dispatch(new CacheEvent(this, MapEvent.ENTRY_DELETED, oKey, oOld, null, fSynthetic));
        return oOld;
        }

    /**
    * Bring the units down to the high units: the policy chooses, or else the least recently
    * touched entries leave first.
    */
    protected void checkUnits()
        {
        int cHigh = m_cHighUnits;
        // Skipped when there is no limit, when the units are within it, or when a pass is already
        // running, so a put made from a listener or the policy during eviction does not start a
        // nested pass.
        if (cHigh <= 0 || m_cUnits <= cHigh || m_fEvicting)
            {
            return;
            }
        m_fEvicting = true;
        try
            {
            if (m_policy != null)
                {
                m_policy.requestEviction(this, cHigh);
                }
            else
                {
                // Keys are copied in access order, least recent first: with a limit of 3 and units
                // at 5 under the fixed calculator, the 2 least recently used entries go.
                Iterator iter = new ArrayList(m_mapInfo.keySet()).iterator();
                while (m_cUnits > cHigh && iter.hasNext())
                    {
                    removeEntry(iter.next(), true);
                    }
                }
            }
        finally
            {
            m_fEvicting = false;
            }
        }

    /**
    * Return the stored value of the key, read under the cache's lock.
    */
    private synchronized Object getStored(Object oKey)
        {
        // Reads the raw value without an expiry check and without touching the access order; it is
        // synchronized because entries call it from outside the cache's lock.
        return super.get(oKey);
        }

    protected void dispatch(MapEvent evt)
        {
        // Every caller in this class holds the cache's lock, so listeners run under it.
        if (!m_listeners.isEmpty())
            {
            for (EventListener listener : m_listeners.listeners())
                {
                evt.dispatch((MapListener) listener);
                }
            }
        }

    /**
    * The entry set: iterates over a snapshot taken when the iterator is made; removal goes
    * through the cache.
    */
    protected class EntrySet
            extends AbstractSet
        {
        public Iterator iterator()
            {
            final Object[] aoKey;
            synchronized (LocalCache.this)
                {
                // Expired entries are purged before the snapshot; the keys are then copied, so
                // iteration needs no lock and sees no later additions.
                evict();
                aoKey = LocalCache.super.keySet().toArray();
                }
            return new Iterator()
                {
                public boolean hasNext()
                    {
                    return m_i < aoKey.length;
                    }

                public Object next()
                    {
                    if (m_i >= aoKey.length)
                        {
                        throw new java.util.NoSuchElementException();
                        }
                    // The value is read when the entry is made, so a key removed since the
                    // snapshot yields a null value.
                    return new CacheEntry(aoKey[m_i++]);
                    }

                public void remove()
                    {
                    // Before the first call to next there is no entry to remove.
                    if (m_i == 0)
                        {
                        throw new IllegalStateException();
                        }
                    LocalCache.this.remove(aoKey[m_i - 1]);
                    }

                private int m_i;
                };
            }

        public int size()
            {
            return LocalCache.this.size();
            }
        }

    /**
    * An entry seen through the cache: its value is read when the entry is made, setValue
    * puts.
    */
    protected class CacheEntry
            extends AbstractMap.SimpleEntry
            implements ConfigurableCacheMap.Entry
        {
        protected CacheEntry(Object oKey)
            {
            super(oKey, LocalCache.this.getStored(oKey));
            }

        public Object setValue(Object oValue)
            {
            // Both the entry's copy and the cache change; the put uses the default expiry,
            // recomputes the units and returns the cache's previous value.
            super.setValue(oValue);
            return LocalCache.this.put(getKey(), oValue);
            }

        public int getUnits()
            {
            Info info = info();
            // An entry already removed reports 0 units.
            return info == null ? 0 : info.m_cUnits;
            }

        private Info info()
            {
            synchronized (LocalCache.this)
                {
                return (Info) m_mapInfo.get(getKey());
                }
            }
        }

    /**
    * The units and expiry time (0 for never) of an entry.
    */
    protected static class Info
        {
        Info(int cUnits, long ldtExpiry)
            {
            m_cUnits    = cUnits;
            m_ldtExpiry = ldtExpiry;
            }

        boolean isExpired(long ldtNow)
            {
            // An entry counts as expired once its time is reached: expiry 1000 at now 1000 is
            // expired, and 0 never expires.
            return m_ldtExpiry != 0L && m_ldtExpiry <= ldtNow;
            }

        int  m_cUnits;
        long m_ldtExpiry;
        }

    /**
    * One unit per entry.
    */
    public static final UnitCalculator INSTANCE_FIXED = new UnitCalculator()
        {
        public int calculateUnits(Object oKey, Object oValue)
            {
            return 1;
            }
        };

    /**
    * The bytes of a Binary key and value.
    */
    public static final UnitCalculator INSTANCE_BINARY = new UnitCalculator()
        {
        public int calculateUnits(Object oKey, Object oValue)
            {
            if (oKey instanceof Binary && (oValue == null || oValue instanceof Binary))
                {
                // Units are byte lengths: an 8-byte key with a 100-byte value is 108, a null value
                // adds 0, and a non-Binary entry throws.
                return ((Binary) oKey).length() + (oValue == null ? 0 : ((Binary) oValue).length());
                }
            throw new IllegalArgumentException("not a Binary entry: " + oKey);
            }
        };

    private final Listeners m_listeners = new Listeners();

    /** Key to Info, in the order of last access (least recent first). */
    private final LinkedHashMap m_mapInfo = new LinkedHashMap(16, 0.75f, true);

    /**
     * Never null, because setUnitCalculator replaces null with INSTANCE_FIXED.
     */
    private UnitCalculator m_calculator = INSTANCE_FIXED;
    /**
     * Null means the built-in least recently used eviction.
     */
    private EvictionPolicy m_policy;
    /**
     * Sum of the units in m_mapInfo, kept by put and removeEntry.
     */
    private int            m_cUnits;
    private int            m_cHighUnits;
    private int            m_cExpiryDelay;
    /**
     * Set only while checkUnits runs, to block nested passes.
     */
    private boolean        m_fEvicting;
    }
