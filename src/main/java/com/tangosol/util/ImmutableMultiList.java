package com.tangosol.util;

import java.util.AbstractList;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;

/**
 * An unchangeable List (and Set, for distinct elements) over several arrays, read in turn
 * without copying them into one.
 */
public class ImmutableMultiList
        extends AbstractList
        implements Set
    {
    /**
     * The arrays are kept as given, not copied; their total length is counted once here, so size()
     * is a plain read.
     */
    public ImmutableMultiList(Object[][] aao)
        {
        int c = 0;
        for (int i = 0; i < aao.length; i++)
            {
            c += aao[i].length;
            }
        m_aao = aao;
        m_c   = c;
        }

    public Object get(int i)
        {
        // This bound check is what keeps the loop below from stepping past the last array.
        if (i < 0 || i >= m_c)
            {
            throw new IndexOutOfBoundsException(i + " of " + m_c);
            }
        Object[][] aao = m_aao;
        int        iArray = 0;
        // Skip whole arrays until i falls inside one; e.g. lengths 2, 0, 3 and i=3: skip 2 (i=1),
        // skip the empty one, read [2][1].
        while (i >= aao[iArray].length)
            {
            i -= aao[iArray++].length;
            }
        return aao[iArray][i];
        }

    public int size()
        {
        return m_c;
        }

    public Object[] toArray()
        {
        return flatten(m_aao, m_c, null);
        }

    public Spliterator spliterator()
        {
        return Spliterators.spliterator(this, Spliterator.ORDERED | Spliterator.IMMUTABLE);
        }

    /**
    * Copy the arrays, cTotal elements in all, one after another into aoDest (or a new array when
    * aoDest is null or too small); return it.
    */
    public static Object[] flatten(Object[][] aao, int cTotal, Object[] aoDest)
        {
        Object[] ao = aoDest == null || aoDest.length < cTotal ? new Object[cTotal] : aoDest;
        int of = 0;
        for (int i = 0; i < aao.length; i++)
            {
            System.arraycopy(aao[i], 0, ao, of, aao[i].length);
            of += aao[i].length;
            }
        return ao;
        }

    private final Object[][] m_aao;
    private final int        m_c;
    }
