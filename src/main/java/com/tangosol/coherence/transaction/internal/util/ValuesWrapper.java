/*
 * Gives a collection view of a cache's values by iterating the entries from a partitioned query
 * and returning each entry's value. Removal deletes that entry's key from the transactional cache.
 */
package com.tangosol.coherence.transaction.internal.util;

import com.tangosol.coherence.transaction.internal.OptimisticNamedCacheImpl;
import com.tangosol.coherence.transaction.internal.operation.EntrySetOperation;

import java.util.AbstractCollection;
import java.util.Iterator;

/**
* All the values of a transactional cache, read a batch of partitions at a time.
*/
public class ValuesWrapper
        extends AbstractCollection
    {
    public ValuesWrapper(EntrySetOperation op, OptimisticNamedCacheImpl cache)
        {
        m_op    = op;
        m_cache = cache;
        }

    public Iterator iterator()
        {
        final Iterator iter = new CacheIterator(new PartitionedResults(m_op, m_cache), m_cache, true);
        return new Iterator()
            {
            public boolean hasNext()
                {
                return iter.hasNext();
                }

            public Object next()
                {
                // In entry mode, CacheIterator records the entry's key here, and the remove below
                // relies on that key.
                return ((java.util.Map.Entry) iter.next()).getValue();
                }

            public void remove()
                {
                iter.remove();
                }
            };
        }

    public int size()
        {
        // The size is read from the cache, not counted from the query.
        return m_cache.size();
        }

    private final EntrySetOperation        m_op;
    private final OptimisticNamedCacheImpl m_cache;
    }
