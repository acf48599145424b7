/*
 * Passes an object or entry when either of two filters passes, checking the first one first. When
 * both sides can be settled through indexes, it replaces the key set with the union of what each
 * side keeps. Otherwise it returns itself for per-entry evaluation.
 */
package com.tangosol.util.filter;

import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMapHelper;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Passes when either filter passes.
 */
public class OrFilter
        implements IndexAwareFilter, Serializable
    {
    public OrFilter()
        {
        }

    public OrFilter(Filter filter1, Filter filter2)
        {
        m_filter1 = filter1;
        m_filter2 = filter2;
        }

    public boolean evaluate(Object o)
        {
        return m_filter1.evaluate(o) || m_filter2.evaluate(o);
        }

    public boolean evaluateEntry(Map.Entry entry)
        {
        return InvocableMapHelper.evaluateEntry(m_filter1, entry)
            || InvocableMapHelper.evaluateEntry(m_filter2, entry);
        }

    public int calculateEffectiveness(Map mapIndexes, Set setKeys)
        {
        // The estimate is the sum of both sides, since both may have to run.
        return AndFilter.effectiveness(m_filter1, mapIndexes, setKeys)
             + AndFilter.effectiveness(m_filter2, mapIndexes, setKeys);
        }

    /**
    * Narrow the keys to the union of both sides when the indexes settle both; otherwise leave
    * them and be evaluated per entry.
    */
    public Filter applyIndex(Map mapIndexes, Set setKeys)
        {
        if (m_filter1 instanceof IndexAwareFilter && m_filter2 instanceof IndexAwareFilter)
            {
            // Separate copies let each side narrow its own view without affecting the other.
            Set set1 = new HashSet(setKeys);
            Set set2 = new HashSet(setKeys);
            // If the first side is not settled, the second is never applied and setKeys is
            // unchanged. Example: keys {a,b,c}, where side one keeps {a} and side two keeps {c},
            // leave setKeys as {a,c}.
            if (((IndexAwareFilter) m_filter1).applyIndex(mapIndexes, set1) == null
                && ((IndexAwareFilter) m_filter2).applyIndex(mapIndexes, set2) == null)
                {
                set1.addAll(set2);
                setKeys.retainAll(set1);
                return null;
                }
            }
        return this;
        }

    public boolean equals(Object o)
        {
        return o instanceof OrFilter
            && m_filter1.equals(((OrFilter) o).m_filter1) && m_filter2.equals(((OrFilter) o).m_filter2);
        }

    public int hashCode()
        {
        // Like equals, this is order-sensitive, so OrFilter(f, g) and OrFilter(g, f) generally
        // differ.
        return m_filter1.hashCode() * 37 + m_filter2.hashCode();
        }

    public String toString()
        {
        return "OrFilter(" + m_filter1 + ", " + m_filter2 + ")";
        }

    private Filter m_filter1;
    private Filter m_filter2;
    }
