/*
 * Makes a HashSet usable from several threads by synchronizing each single operation on the set.
 * iterator takes a toArray snapshot, so callers iterate without holding the lock and never see
 * concurrent change.
 */
package com.tangosol.util;

import java.util.HashSet;
import java.util.Iterator;

/**
 * A thread-safe HashSet: single operations are synchronized and iteration runs over a snapshot.
 */
public class SafeHashSet
        extends HashSet
    {
    public SafeHashSet()
        {
        }

    public synchronized boolean add(Object o)
        {
        return super.add(o);
        }

    public synchronized boolean remove(Object o)
        {
        return super.remove(o);
        }

    public synchronized boolean contains(Object o)
        {
        return super.contains(o);
        }

    public synchronized int size()
        {
        return super.size();
        }

    public synchronized void clear()
        {
        super.clear();
        }

    public synchronized Object[] toArray()
        {
        return super.toArray();
        }

    public synchronized Object[] toArray(Object[] ao)
        {
        return super.toArray(ao);
        }

    public Iterator iterator()
        {
        // The snapshot is taken once, so elements added or removed later are not seen by this
        // iterator.
        final Object[]   ao   = toArray();
        return new Iterator()
            {
            public boolean hasNext()
                {
                return m_i < ao.length;
                }

            public Object next()
                {
                if (m_i >= ao.length)
                    {
                    throw new java.util.NoSuchElementException();
                    }
                return ao[m_i++];
                }

            public void remove()
                {
                // Removes the element that next returned last from the live set through the
                // synchronized remove; the snapshot itself stays unchanged.
                SafeHashSet.this.remove(ao[m_i - 1]);
                }

            private int m_i;
            };
        }
    }
