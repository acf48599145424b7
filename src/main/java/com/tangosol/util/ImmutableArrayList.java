package com.tangosol.util;

import java.util.AbstractList;
import java.util.Collection;
import java.util.RandomAccess;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;

/**
 * A List that cannot be changed, holding a copy of the given elements; it is also a Set for
 * callers that know the elements are distinct (equals and hashCode are the List's).
 */
public class ImmutableArrayList
        extends AbstractList
        implements RandomAccess, Set
    {
    public ImmutableArrayList(Object[] ao)
        {
        // The array is cloned, so later changes to the caller's array do not show here.
        m_ao = ao.clone();
        }

    /**
    * Hold a copy of c elements of the array from offset of.
    */
    public ImmutableArrayList(Object[] ao, int of, int c)
        {
        m_ao = new Object[c];
        // If of + c runs past the end of ao, this throws IndexOutOfBoundsException.
        System.arraycopy(ao, of, m_ao, 0, c);
        }

    public ImmutableArrayList(Collection coll)
        {
        // Collection.toArray returns a new array, so no separate copy is needed.
        m_ao = coll.toArray();
        }

    /**
     * set, add and remove are not overridden, so AbstractList makes them throw
     * UnsupportedOperationException. Duplicates are never removed, even when used as a Set.
     */
    public Object get(int i)
        {
        return m_ao[i];
        }

    public int size()
        {
        return m_ao.length;
        }

    public Spliterator spliterator()
        {
        // IMMUTABLE holds because m_ao is never written after construction.
        return Spliterators.spliterator(m_ao, Spliterator.ORDERED | Spliterator.IMMUTABLE);
        }

    private final Object[] m_ao;
    }
