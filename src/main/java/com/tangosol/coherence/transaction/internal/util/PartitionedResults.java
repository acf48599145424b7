/*
 * Walks partitions 0 up to the operation's partition count in ascending batches of BATCH. It
 * invokes the operation on the cache once per batch and iterates the client data map that comes
 * back. hasNext does the fetching: it keeps sending batches until one returns entries or every
 * partition is covered, so empty batches are skipped. The operation is changed in place, because
 * its partition set is replaced before each invoke.
 */
package com.tangosol.coherence.transaction.internal.util;

import com.tangosol.coherence.transaction.internal.OptimisticNamedCacheImpl;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.net.partition.PartitionSet;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
* Runs a query over the whole cache a batch of partitions at a time, and iterates the entries it returns.
*/
class PartitionedResults
        implements Iterator<Map.Entry>
    {
    PartitionedResults(Operation op, OptimisticNamedCacheImpl cache)
        {
        m_op    = op;
        m_cache = cache;
        // Read before the set is first replaced.
        m_cPartitions = op.getPartitionSet().getPartitionCount();
        }

    public boolean hasNext()
        {
        while (!m_iter.hasNext())
            {
            if (m_nNext >= m_cPartitions)
                {
                return false;
                }
            PartitionSet parts = new PartitionSet(m_cPartitions);
            // With 257 partitions, for example, the batches cover 0-63, 64-127, 128-191, 192-255
            // and then 256 alone.
            for (int i = 0; i < BATCH && m_nNext < m_cPartitions; i++)
                {
                parts.add(m_nNext++);
                }
            m_op.setPartitionSet(parts);
            m_iter = m_cache.invoke(m_op).getResults().getClientData().entrySet().iterator();
            }
        return true;
        }

    public Map.Entry next()
        {
        if (!hasNext())
            {
            throw new NoSuchElementException();
            }
        return m_iter.next();
        }

    /**
    * How many partitions one request asks for.
    */
    private static final int BATCH = 64;

    private final Operation                m_op;
    private final OptimisticNamedCacheImpl m_cache;
    private final int                      m_cPartitions;
    private int                            m_nNext;
    private Iterator<Map.Entry>            m_iter = Collections.emptyIterator();
    }
