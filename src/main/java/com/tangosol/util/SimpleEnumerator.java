package com.tangosol.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An Iterator over the elements of an array.
 */
public class SimpleEnumerator
        extends Base
        implements Iterator
    {
    public SimpleEnumerator(Object[] ao)
        {
        m_ao = ao;
        }

    public boolean hasNext()
        {
        return m_i < m_ao.length;
        }

    public Object next()
        {
        if (!hasNext())
            {
            throw new NoSuchElementException();
            }
        return m_ao[m_i++];
        }

    private final Object[] m_ao;
    private int m_i;
    }
