/*
 * Wraps an iterator of either keys or entries, chosen at construction, and sends changes to the
 * transactional cache instead of the wrapped collection. next remembers the key it returned, and
 * remove deletes that key from the cache. Each entry it hands out is a copy whose setValue puts
 * the new value into the cache and then updates the copy.
 */
package com.tangosol.coherence.transaction.internal.util;

import com.tangosol.coherence.transaction.internal.OptimisticNamedCacheImpl;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;

/**
* Iterates keys or entries of a transactional cache; remove and Entry.setValue go to the cache.
*/
class CacheIterator
        implements Iterator
    {
    CacheIterator(Iterator iter, OptimisticNamedCacheImpl cache, boolean fEntries)
        {
        m_iter     = iter;
        m_cache    = cache;
        m_fEntries = fEntries;
        }

    public boolean hasNext()
        {
        return m_iter.hasNext();
        }

    public Object next()
        {
        Object o = m_iter.next();
        if (m_fEntries)
            {
            Map.Entry entry = (Map.Entry) o;
            m_oKey = entry.getKey();
            return new AbstractMap.SimpleEntry(m_oKey, entry.getValue())
                {
                public Object setValue(Object oValue)
                    {
                    // The put comes first, so if the cache put throws, the copy keeps its old
                    // value.
                    m_cache.put(getKey(), oValue);
                    return super.setValue(oValue);
                    }
                };
            }
        m_oKey = o;
        return o;
        }

    public void remove()
        {
        m_cache.remove(m_oKey);
        }

    private final Iterator                 m_iter;
    private final OptimisticNamedCacheImpl m_cache;
    private final boolean                  m_fEntries;
    private Object                         m_oKey;
    }
