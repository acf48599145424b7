/*
 * Passes only when both filters pass, and evaluates the second only if the first passes. With
 * indexes it applies the cheaper filter's index first, so the other filter works on fewer keys,
 * and it returns whatever the indexes could not settle.
 */
package com.tangosol.util.filter;

import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMapHelper;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * Passes when both filters pass.
 */
public class AndFilter
        implements IndexAwareFilter, Serializable
    {
    public AndFilter()
        {
        }

    public AndFilter(Filter filter1, Filter filter2)
        {
        m_filter1 = filter1;
        m_filter2 = filter2;
        }

    public boolean evaluate(Object o)
        {
        return m_filter1.evaluate(o) && m_filter2.evaluate(o);
        }

    public boolean evaluateEntry(Map.Entry entry)
        {
        return InvocableMapHelper.evaluateEntry(m_filter1, entry)
            && InvocableMapHelper.evaluateEntry(m_filter2, entry);
        }

    public int calculateEffectiveness(Map mapIndexes, Set setKeys)
        {
        // The pair costs no more than its cheaper part, because that part's index can narrow the
        // keys first.
        return Math.min(effectiveness(m_filter1, mapIndexes, setKeys), effectiveness(m_filter2, mapIndexes, setKeys));
        }

    /**
    * Apply the more effective filter's index first, then the other's to the keys left; return
    * what neither index settled.
    */
    public Filter applyIndex(Map mapIndexes, Set setKeys)
        {
        Filter filterA = m_filter1;
        Filter filterB = m_filter2;
        // The test is strict, so on equal costs filter1 stays first. For example, a filter that is
        // not index-aware on 100 keys costs 100 * 1000 = 100000 and an indexed EqualsFilter costs
        // 1, so the EqualsFilter goes first.
        if (effectiveness(filterB, mapIndexes, setKeys) < effectiveness(filterA, mapIndexes, setKeys))
            {
            filterA = m_filter2;
            filterB = m_filter1;
            }
        // applyIndex narrows setKeys in place; a filter that is not index-aware comes back whole,
        // to be evaluated per entry.
        Filter restA = filterA instanceof IndexAwareFilter
                       ? ((IndexAwareFilter) filterA).applyIndex(mapIndexes, setKeys) : filterA;
        // With no key left, nothing remains to evaluate, and filterB's index need not be read.
        if (setKeys.isEmpty())
            {
            return null;
            }
        Filter restB = filterB instanceof IndexAwareFilter
                       ? ((IndexAwareFilter) filterB).applyIndex(mapIndexes, setKeys) : filterB;
        // A null means an index fully settled that filter; the remainders are joined in a new
        // AndFilter only when both are left.
        return restA == null ? restB : restB == null ? restA : new AndFilter(restA, restB);
        }

    static int effectiveness(Filter filter, Map mapIndexes, Set setKeys)
        {
        return filter instanceof IndexAwareFilter
               ? ((IndexAwareFilter) filter).calculateEffectiveness(mapIndexes, setKeys)
               : setKeys.size() * ComparisonFilter.EVAL_COST;
        }

    public boolean equals(Object o)
        {
        // The class match keeps a BetweenFilter unequal to a plain AndFilter holding the same two
        // filters.
        return o != null && o.getClass() == getClass()
            && m_filter1.equals(((AndFilter) o).m_filter1) && m_filter2.equals(((AndFilter) o).m_filter2);
        }

    public int hashCode()
        {
        return m_filter1.hashCode() * 31 + m_filter2.hashCode();
        }

    public String toString()
        {
        return getClass().getSimpleName() + "(" + m_filter1 + ", " + m_filter2 + ")";
        }

    protected Filter m_filter1;
    protected Filter m_filter2;
    }
