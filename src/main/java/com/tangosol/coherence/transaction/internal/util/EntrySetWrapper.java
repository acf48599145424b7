package com.tangosol.coherence.transaction.internal.util;

import com.tangosol.coherence.transaction.internal.OptimisticNamedCacheImpl;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

/**
* The entries a query returned; setting an entry's value puts it, removing an entry removes it, in the transactional
* cache.
*/
public class EntrySetWrapper
        extends AbstractSet
    {
    public EntrySetWrapper(Set setEntries, OptimisticNamedCacheImpl cache)
        {
        m_setEntries = setEntries;
        m_cache      = cache;
        }

    public Iterator iterator()
        {
        // true: elements are entries, so setValue and remove reach the transactional cache, not
        // only this set.
        return new CacheIterator(m_setEntries.iterator(), m_cache, true);
        }

    public int size()
        {
        // The size is that of the set the query returned.
        return m_setEntries.size();
        }

    private final Set                      m_setEntries;
    private final OptimisticNamedCacheImpl m_cache;
    }
