/*
 * Inverts another filter, both per object and per entry. When the inner filter can be settled
 * fully through indexes, it also inverts the index result. Otherwise it leaves the keys untouched
 * and asks to be evaluated itself.
 */
package com.tangosol.util.filter;

import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMapHelper;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Passes when the given filter fails.
 */
public class NotFilter
        implements IndexAwareFilter, Serializable
    {
    public NotFilter()
        {
        }

    public NotFilter(Filter filter)
        {
        m_filter = filter;
        }

    public Filter getFilter()
        {
        return m_filter;
        }

    public boolean evaluate(Object o)
        {
        return !m_filter.evaluate(o);
        }

    public boolean evaluateEntry(Map.Entry entry)
        {
        return !InvocableMapHelper.evaluateEntry(m_filter, entry);
        }

    public int calculateEffectiveness(Map mapIndexes, Set setKeys)
        {
        // A filter that cannot use indexes is costed as evaluating every key.
        return m_filter instanceof IndexAwareFilter
               ? ((IndexAwareFilter) m_filter).calculateEffectiveness(mapIndexes, setKeys)
               : setKeys.size() * ComparisonFilter.EVAL_COST;
        }

    /**
    * Remove the keys that the inner filter settles as passing through the indexes.
    */
    public Filter applyIndex(Map mapIndexes, Set setKeys)
        {
        if (m_filter instanceof IndexAwareFilter)
            {
            // The inner filter narrows a copy to the keys it passes. Only when it needs no further
            // evaluation are those keys removed: with keys {a,b,c} and the inner filter passing
            // only a, setKeys becomes {b,c}.
            Set setPass = new HashSet(setKeys);
            if (((IndexAwareFilter) m_filter).applyIndex(mapIndexes, setPass) == null)
                {
                setKeys.removeAll(setPass);
                return null;
                }
            }
        return this;
        }

    public boolean equals(Object o)
        {
        return o instanceof NotFilter && m_filter.equals(((NotFilter) o).m_filter);
        }

    public int hashCode()
        {
        // The bitwise complement keeps NotFilter(f) from hashing the same as f.
        return ~m_filter.hashCode();
        }

    public String toString()
        {
        return "NotFilter(" + m_filter + ")";
        }

    private Filter m_filter;
    }
