/*
 * Gives a set view of a cache's entries. Each iterator starts its own partitioned query, so two
 * iterators send separate requests, and each batch reflects the cache as it is when that batch is
 * read.
 */
package com.tangosol.coherence.transaction.internal.util;

import com.tangosol.coherence.transaction.internal.OptimisticNamedCacheImpl;
import com.tangosol.coherence.transaction.internal.operation.EntrySetOperation;

import java.util.AbstractSet;
import java.util.Iterator;

/**
* All the entries of a transactional cache, read a batch of partitions at a time.
*/
public class PartitionedEntrySetWrapper
        extends AbstractSet
    {
    public PartitionedEntrySetWrapper(EntrySetOperation op, OptimisticNamedCacheImpl cache)
        {
        m_op    = op;
        m_cache = cache;
        }

    public Iterator iterator()
        {
        return new CacheIterator(new PartitionedResults(m_op, m_cache), m_cache, true);
        }

    public int size()
        {
        // Asks the cache for its size instead of running the query.
        return m_cache.size();
        }

    private final EntrySetOperation        m_op;
    private final OptimisticNamedCacheImpl m_cache;
    }
