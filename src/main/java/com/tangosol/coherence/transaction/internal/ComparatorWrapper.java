/*
 * Serializable comparator that delegates to the wrapped comparator; with none, it orders values
 * naturally and puts null first.
 */
package com.tangosol.coherence.transaction.internal;

import java.io.Serializable;
import java.util.Comparator;

/**
* A comparator that travels with an operation; with none given, values compare by their natural order.
*/
public class ComparatorWrapper
        implements Comparator, Serializable
    {
    public ComparatorWrapper(Comparator comparator)
        {
        m_comparator = comparator;
        }

    public int compare(Object o1, Object o2)
        {
        Comparator comparator = m_comparator;
        // With no comparator, null equals null and sorts below any value; otherwise o1 must be
        // Comparable, or the cast throws ClassCastException.
        return comparator != null ? comparator.compare(o1, o2)
             : o1 == null ? (o2 == null ? 0 : -1)
             : o2 == null ? 1
             : ((Comparable) o1).compareTo(o2);
        }

    public boolean equals(Object o)
        {
        // Two wrappers are equal when their comparators are, including both null; hashCode returns
        // 0 for null to match.
        return o instanceof ComparatorWrapper && java.util.Objects.equals(m_comparator, ((ComparatorWrapper) o).m_comparator);
        }

    public int hashCode()
        {
        return m_comparator == null ? 0 : m_comparator.hashCode();
        }

    private final Comparator m_comparator;
    }
