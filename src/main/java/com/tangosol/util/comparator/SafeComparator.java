/*
 * Compares two objects with a given comparator when both are non-null, and otherwise puts nulls
 * first and uses natural order, comparing numbers of different classes by value. compare passes
 * its comparator to the static compareSafe, which other classes call directly.
 */
package com.tangosol.util.comparator;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders objects by a given comparator, or by their natural order when there is none; null comes
 * first, and numbers of different types compare by value.
 */
public class SafeComparator
        implements Comparator, Serializable
    {
    public SafeComparator()
        {
        }

    public SafeComparator(Comparator comparator)
        {
        m_comparator = comparator;
        }

    public Comparator getComparator()
        {
        return m_comparator;
        }

    public int compare(Object o1, Object o2)
        {
        return compareSafe(m_comparator, o1, o2);
        }

    public static int compareSafe(Comparator comparator, Object o1, Object o2)
        {
        // The comparator never sees null: with a null on either side, the rules below decide even
        // when a comparator is set.
        if (comparator != null && o1 != null && o2 != null)
            {
            return comparator.compare(o1, o2);
            }
        // Two nulls, or the same reference, compare as equal.
        if (o1 == o2)
            {
            return 0;
            }
        if (o1 == null)
            {
            return -1;
            }
        if (o2 == null)
            {
            return 1;
            }
        // Numbers of the same class skip this and use their own compareTo. Mixed integral types
        // compare as long, so Integer 3 against Long 5 gives -1; if either is not one of the four
        // integral types, both compare as double, so Integer 3 against Double 2.5 gives 1.
        if (o1 instanceof Number && o2 instanceof Number && o1.getClass() != o2.getClass())
            {
            Number n1 = (Number) o1;
            Number n2 = (Number) o2;
            return isIntegral(n1) && isIntegral(n2) ? Long.compare(n1.longValue(), n2.longValue())
                                                    : Double.compare(n1.doubleValue(), n2.doubleValue());
            }
        return ((Comparable) o1).compareTo(o2);
        }

    private static boolean isIntegral(Number n)
        {
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
        }

    public boolean equals(Object o)
        {
        // The classes must match exactly, so a subclass holding the same comparator is not equal
        // to a plain SafeComparator.
        return o instanceof SafeComparator && o.getClass() == getClass()
            && java.util.Objects.equals(m_comparator, ((SafeComparator) o).m_comparator);
        }

    public int hashCode()
        {
        return m_comparator == null ? 17 : m_comparator.hashCode();
        }

    protected Comparator m_comparator;

    public static final SafeComparator INSTANCE = new SafeComparator();
    }
