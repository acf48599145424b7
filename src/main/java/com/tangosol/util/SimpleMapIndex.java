/*
 * For one extractor, keeps each entry's extracted value in the forward map and, for each value,
 * the Set of keys that have it in the inverse map. insert, update and delete keep the two maps in
 * step. Queries read the inverse side through getIndexContents and the forward side through get.
 * Once an extraction fails, isPartial reports that entries may be missing, and no method here
 * clears that flag.
 */
package com.tangosol.util;

import com.tangosol.util.comparator.SafeComparator;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * A MapIndex kept in memory: a forward map (key -> extracted value) and the contents (extracted
 * value -> Set of keys), sorted by the comparator when ordered. A BinaryEntry is indexed by its
 * binary key. An entry whose value can't be extracted is left out and makes the index partial.
 * Changes and reads are synchronized on the index.
 */
public class SimpleMapIndex
        implements MapIndex
    {
    public SimpleMapIndex(ValueExtractor extractor, boolean fOrdered, Comparator comparator)
        {
        m_extractor  = extractor;
        m_fOrdered   = fOrdered;
        m_comparator = comparator;
        m_mapForward = new HashMap();
        // Only an ordered index sorts its values. With a null comparator the TreeMap uses
        // SafeComparator.INSTANCE, while getComparator still returns null.
        m_mapInverse = fOrdered ? new TreeMap(comparator == null ? SafeComparator.INSTANCE : comparator)
                                : new HashMap();
        }

    public ValueExtractor getValueExtractor()
        {
        return m_extractor;
        }

    public boolean isOrdered()
        {
        return m_fOrdered;
        }

    public boolean isPartial()
        {
        return m_fPartial;
        }

    public Comparator getComparator()
        {
        return m_comparator;
        }

    /**
    * Return a snapshot of the contents, so a query can read it while the index changes (the
    * key sets in it are thread-safe and live).
    */
    public synchronized Map getIndexContents()
        {
        // The outer map is copied, so values added or removed later won't show in it; but the key
        // sets are the same SafeHashSet objects and may still change after the call.
        return m_fOrdered ? Collections.unmodifiableSortedMap(new TreeMap((TreeMap) m_mapInverse))
                          : Collections.unmodifiableMap(new HashMap(m_mapInverse));
        }

    public synchronized Object get(Object oKey)
        {
        Map map = m_mapForward;
        // containsKey tells a key whose extracted value is null apart from a key the index doesn't
        // hold, which gets NO_VALUE.
        return map.containsKey(oKey) ? map.get(oKey) : NO_VALUE;
        }

    public synchronized void insert(Map.Entry entry)
        {
        Object oKey = getEntryKey(entry);
        Object oValue;
        try
            {
            oValue = InvocableMapHelper.extractFromEntry(m_extractor, entry);
            }
        catch (RuntimeException e)
            {
            // The entry is skipped rather than indexed under some value, and the flag warns
            // queries that the index may miss entries.
            m_fPartial = true;
            return;
            }
        m_mapForward.put(oKey, oValue);
        addInverse(oValue, oKey);
        }

    public synchronized void update(Map.Entry entry)
        {
        Object  oKey  = getEntryKey(entry);
        boolean fHad  = m_mapForward.containsKey(oKey);
        Object  oOld  = m_mapForward.get(oKey);
        Object  oNew;
        try
            {
            oNew = InvocableMapHelper.extractFromEntry(m_extractor, entry);
            }
        catch (RuntimeException e)
            {
            // A failed extraction drops the old mapping, so the key isn't found under a value it
            // may no longer have.
            if (fHad)
                {
                m_mapForward.remove(oKey);
                removeInverse(oOld, oKey);
                }
            m_fPartial = true;
            return;
            }
        // E.g. key k held "a" and now extracts "b": k leaves the "a" set (which is dropped if it
        // becomes empty), the forward map gets k -> "b", and k joins the "b" set. An equal value
        // changes nothing.
        if (!fHad || !Objects.equals(oOld, oNew))
            {
            if (fHad)
                {
                removeInverse(oOld, oKey);
                }
            m_mapForward.put(oKey, oNew);
            addInverse(oNew, oKey);
            }
        }

    public synchronized void delete(Map.Entry entry)
        {
        Object oKey = getEntryKey(entry);
        if (m_mapForward.containsKey(oKey))
            {
            // The removed forward value names the inverse set that the key is taken from.
            removeInverse(m_mapForward.remove(oKey), oKey);
            }
        }

    protected Object getEntryKey(Map.Entry entry)
        {
        // Because a BinaryEntry is keyed by its binary key, insert, update and delete must see the
        // same kind of entry for a key to match.
        return entry instanceof BinaryEntry ? ((BinaryEntry) entry).getBinaryKey() : entry.getKey();
        }

    private void addInverse(Object oValue, Object oKey)
        {
        Set setKeys = (Set) m_mapInverse.get(oValue);
        if (setKeys == null)
            {
            // Key sets are SafeHashSet because getIndexContents hands them out without copying.
            m_mapInverse.put(oValue, setKeys = new SafeHashSet());
            }
        setKeys.add(oKey);
        }

    private void removeInverse(Object oValue, Object oKey)
        {
        Set setKeys = (Set) m_mapInverse.get(oValue);
        if (setKeys != null)
            {
            setKeys.remove(oKey);
            if (setKeys.isEmpty())
                {
                // An empty key set is removed, so every value in the contents has at least one
                // key.
                m_mapInverse.remove(oValue);
                }
            }
        }

    public String toString()
        {
        return "SimpleMapIndex(extractor=" + m_extractor + ", ordered=" + m_fOrdered + ", partial="
            + m_fPartial + ", keys=" + m_mapForward.size() + ", values=" + m_mapInverse.size() + ")";
        }

    private final ValueExtractor m_extractor;
    private final boolean        m_fOrdered;
    private final Comparator     m_comparator;
    private final Map            m_mapForward;
    private final Map            m_mapInverse;
    /**
     * Volatile because isPartial reads it without taking the index lock.
     */
    private volatile boolean     m_fPartial;
    }
