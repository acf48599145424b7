/*
 * Keeps list elements in a ring: logical index i lives at array slot (m_iHead + i) modulo the
 * array length. Inserting or removing at index 0 only moves the head, while other positions shift
 * the later elements by one slot. When the array is full it doubles, and the ring is unwound so
 * the head becomes slot 0. Every public method is synchronized on the list, and each structural
 * change bumps modCount for AbstractList's iterators.
 */
package com.tangosol.util;

import java.util.AbstractList;
import java.util.RandomAccess;

/**
 * A thread-safe List in a ring buffer, so that adding at the end and removing at the start are
 * cheap.
 */
public class CircularArrayList
        extends AbstractList
        implements RandomAccess
    {
    public synchronized Object get(int i)
        {
        // check is given m_c - 1 as the highest index, so reading at index m_c or on an empty list
        // throws instead of returning a stale slot.
        return m_ao[slot(check(i, m_c - 1))];
        }

    public synchronized Object set(int i, Object o)
        {
        int    n    = slot(check(i, m_c - 1));
        Object oOld = m_ao[n];
        m_ao[n] = o;
        return oOld;
        }

    public synchronized void add(int i, Object o)
        {
        // Unlike get, the highest index allowed here is m_c itself, so an element can be appended
        // at the end.
        check(i, m_c);
        // Growth is checked before inserting, so the slots used below always have a free one.
        // Copying through slot(j) straightens the ring: with the head at 14 of 16, old slots 14,
        // 15, 0, ... land at 0, 1, 2, ....
        if (m_c == m_ao.length)
            {
            Object[] ao = new Object[m_ao.length * 2];
            for (int j = 0; j < m_c; j++)
                {
                ao[j] = m_ao[slot(j)];
                }
            m_ao    = ao;
            m_iHead = 0;
            }
        if (i == 0)
            {
            // Adding the length before the modulus keeps the result non-negative: a head of 0 in
            // 16 slots becomes 15.
            m_iHead = (m_iHead + m_ao.length - 1) % m_ao.length;
            }
        else
            {
            for (int j = m_c; j > i; j--)
                {
                m_ao[slot(j)] = m_ao[slot(j - 1)];
                }
            }
        m_ao[slot(i)] = o;
        m_c++;
        modCount++;
        }

    public synchronized Object remove(int i)
        {
        Object oOld = m_ao[slot(check(i, m_c - 1))];
        if (i == 0)
            {
            // The vacated slot is set to null so the array does not keep the removed object
            // reachable.
            m_ao[m_iHead] = null;
            m_iHead = (m_iHead + 1) % m_ao.length;
            }
        else
            {
            for (int j = i; j < m_c - 1; j++)
                {
                m_ao[slot(j)] = m_ao[slot(j + 1)];
                }
            m_ao[slot(m_c - 1)] = null;
            }
        m_c--;
        modCount++;
        return oOld;
        }

    public synchronized int size()
        {
        return m_c;
        }

    public synchronized void clear()
        {
        m_ao    = new Object[16];
        m_iHead = 0;
        m_c     = 0;
        modCount++;
        }

    private int slot(int i)
        {
        return (m_iHead + i) % m_ao.length;
        }

    private int check(int i, int iMax)
        {
        if (i < 0 || i > iMax)
            {
            throw new IndexOutOfBoundsException("index " + i + ", size " + m_c);
            }
        return i;
        }

    /**
     * Starts with 16 slots. m_c counts the elements and m_iHead is the slot of index 0.
     */
    private Object[] m_ao = new Object[16];
    private int      m_iHead;
    private int      m_c;
    }
