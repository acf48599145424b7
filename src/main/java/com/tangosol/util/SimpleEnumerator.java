/*
 * Walks an array once through a single cursor that its Iterator and Enumeration methods share, so
 * mixing the two kinds of call advances the same position.
 */
package com.tangosol.util;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An Iterator over the elements of an array.
 */
public class SimpleEnumerator
        extends Base
        implements Iterator, Enumeration
    {
    public SimpleEnumerator(Object[] ao)
        {
        // The array is kept by reference, so later writes to it show in the elements not yet
        // returned.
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

    public boolean hasMoreElements()
        {
        return hasNext();
        }

    public Object nextElement()
        {
        return next();
        }

    private final Object[] m_ao;
    private int m_i;
    }
