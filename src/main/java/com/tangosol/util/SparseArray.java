/*
 * Stores values at arbitrary long indexes in a TreeMap keyed by boxed Long, so lookups, inserts
 * and removals cost a tree search and every traversal runs in ascending index order. The LongArray
 * calls map straight onto the map. getFirstIndex and getLastIndex return -1 when the array is
 * empty, and add appends one past the last index. Both iterator methods wrap a view of the same
 * map in an adapter that also reports the index of the last value returned.
 */
package com.tangosol.util;

import java.util.Map;
import java.util.TreeMap;

/**
 * A LongArray kept as a sorted map of the indexes set.
 */
public class SparseArray
        extends Base
        implements LongArray
    {
    public Object get(long lIndex)
        {
        return m_map.get(lIndex);
        }

    public Object set(long lIndex, Object oValue)
        {
        return m_map.put(lIndex, oValue);
        }

    public Object remove(long lIndex)
        {
        return m_map.remove(lIndex);
        }

    public boolean exists(long lIndex)
        {
        return m_map.containsKey(lIndex);
        }

    public long add(Object oValue)
        {
        // On an empty array the last index is -1, so the first added value lands at 0; with
        // indexes {3, 7} it lands at 8.
        long lIndex = getLastIndex() + 1;
        m_map.put(lIndex, oValue);
        return lIndex;
        }

    public long indexOf(Object o)
        {
        // Linear scan in ascending index order, so the lowest matching index wins; -1 means no
        // value matched.
        for (java.util.Iterator iter = m_map.entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry entry = (Map.Entry) iter.next();
            if (equals(o, entry.getValue()))
                {
                return ((Long) entry.getKey()).longValue();
                }
            }
        return -1L;
        }

    public long getFirstIndex()
        {
        return m_map.isEmpty() ? -1L : m_map.firstKey();
        }

    public long getLastIndex()
        {
        return m_map.isEmpty() ? -1L : m_map.lastKey();
        }

    public boolean isEmpty()
        {
        return m_map.isEmpty();
        }

    public LongArray.Iterator iterator()
        {
        return iterate(m_map);
        }

    public LongArray.Iterator iterator(long lIndex)
        {
        // The tail view starts at the first index at or above lIndex, inclusive, and is backed by
        // m_map, so removals through the iterator change this array.
        return iterate(m_map.tailMap(lIndex, true));
        }

    private static LongArray.Iterator iterate(Map<Long, Object> map)
        {
        final java.util.Iterator<Map.Entry<Long, Object>> iter = map.entrySet().iterator();
        return new LongArray.Iterator()
            {
            public boolean hasNext()
                {
                return iter.hasNext();
                }

            public Object next()
                {
                m_entry = iter.next();
                return m_entry.getValue();
                }

            public void remove()
                {
                iter.remove();
                }

            public long getIndex()
                {
                if (m_entry == null)
                    {
                    throw new IllegalStateException("next() not called");
                    }
                return m_entry.getKey();
                }

            private Map.Entry<Long, Object> m_entry;
            };
        }

    public String toString()
        {
        return m_map.toString();
        }

    private final TreeMap<Long, Object> m_map = new TreeMap<>();
    }
