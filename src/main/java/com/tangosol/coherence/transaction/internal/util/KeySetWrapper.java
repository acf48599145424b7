/*
 * Presents a set of keys whose iterator, and so AbstractSet's remove, deletes each key through the
 * transactional cache. The size comes from the wrapped set, and add is left unsupported as
 * AbstractSet provides.
 */
package com.tangosol.coherence.transaction.internal.util;

import com.tangosol.coherence.transaction.internal.OptimisticNamedCacheImpl;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

/**
* The keys a query returned; removing one removes it from the transactional cache.
*/
public class KeySetWrapper
        extends AbstractSet
    {
    public KeySetWrapper(Set setKeys, OptimisticNamedCacheImpl cache)
        {
        m_setKeys = setKeys;
        m_cache   = cache;
        }

    public Iterator iterator()
        {
        return new CacheIterator(m_setKeys.iterator(), m_cache, false);
        }

    public int size()
        {
        return m_setKeys.size();
        }

    private final Set                      m_setKeys;
    private final OptimisticNamedCacheImpl m_cache;
    }
