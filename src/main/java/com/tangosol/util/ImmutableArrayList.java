package com.tangosol.util;

import java.util.AbstractList;
import java.util.Collection;
import java.util.RandomAccess;

/**
 * A List that cannot be changed, holding a copy of the given elements.
 */
public class ImmutableArrayList
        extends AbstractList
        implements RandomAccess
    {
    public ImmutableArrayList(Object[] ao)
        {
        m_ao = ao.clone();
        }

    public ImmutableArrayList(Collection coll)
        {
        m_ao = coll.toArray();
        }

    public Object get(int i)
        {
        return m_ao[i];
        }

    public int size()
        {
        return m_ao.length;
        }

    private final Object[] m_ao;
    }
