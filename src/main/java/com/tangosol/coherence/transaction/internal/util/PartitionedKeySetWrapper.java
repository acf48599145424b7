/*
 * Gives a set view of a cache's keys by running the partitioned entry query and passing on only
 * each entry's key. Removing through the iterator deletes that key from the transactional cache.
 */
package com.tangosol.coherence.transaction.internal.util;

import com.tangosol.coherence.transaction.internal.OptimisticNamedCacheImpl;
import com.tangosol.coherence.transaction.internal.operation.KeySetOperation;

import java.util.AbstractSet;
import java.util.Iterator;

/**
* All the keys of a transactional cache, read a batch of partitions at a time.
*/
public class PartitionedKeySetWrapper
        extends AbstractSet
    {
    public PartitionedKeySetWrapper(KeySetOperation op, OptimisticNamedCacheImpl cache)
        {
        m_op    = op;
        m_cache = cache;
        }

    public Iterator iterator()
        {
        // Each call makes a new results object, so every iterator starts again from the first
        // partition.
        final PartitionedResults results = new PartitionedResults(m_op, m_cache);
        return new CacheIterator(new Iterator()
            {
            public boolean hasNext()
                {
                return results.hasNext();
                }

            public Object next()
                {
                // Only the key of each entry is passed on, so CacheIterator is built in key mode.
                return results.next().getKey();
                }
            }, m_cache, false);
        }

    public int size()
        {
        return m_cache.size();
        }

    private final KeySetOperation          m_op;
    private final OptimisticNamedCacheImpl m_cache;
    }
