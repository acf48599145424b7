/*
 * Removes entries that exist and pass a filter. The result is null for every entry.
 */
package com.tangosol.util.processor;

import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.InvocableMapHelper;

/**
 * Removes the entry when it exists and passes the filter; returns null.
 */
public class ConditionalRemove
        extends AbstractProcessor
    {
    public ConditionalRemove()
        {
        }

    public ConditionalRemove(Filter filter)
        {
        m_filter = filter;
        }

    public Object process(InvocableMap.Entry entry)
        {
        // Presence is checked first, so the filter is never evaluated for an absent entry.
        if (entry.isPresent() && InvocableMapHelper.evaluateEntry(m_filter, entry))
            {
            entry.remove(false);
            }
        return null;
        }

    public String toString()
        {
        return "ConditionalRemove(" + m_filter + ")";
        }

    private Filter m_filter;
    }
