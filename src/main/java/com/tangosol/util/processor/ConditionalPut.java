package com.tangosol.util.processor;

import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.InvocableMapHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Puts the value when the entry passes the filter and returns null; otherwise changes nothing
 * and returns the current value if asked to (else null).
 */
public class ConditionalPut
        extends AbstractProcessor
    {
    public ConditionalPut()
        {
        }

    public ConditionalPut(Filter filter, Object oValue, boolean fReturn)
        {
        m_filter  = filter;
        m_oValue  = oValue;
        m_fReturn = fReturn;
        }

    public Object process(InvocableMap.Entry entry)
        {
        // The filter is evaluated against the entry before it is changed.
        if (InvocableMapHelper.evaluateEntry(m_filter, entry))
            {
            entry.setValue(m_oValue, false);
            return null;
            }
        // When m_fReturn is false, a failing entry gives null, just like a passing one.
        return m_fReturn ? entry.getValue() : null;
        }

    /**
    * Return the current values of the entries that failed the filter (when asked to return them).
    */
    public Map processAll(Set setEntries)
        {
        Map mapResult = new HashMap();
        for (Iterator iter = setEntries.iterator(); iter.hasNext(); )
            {
            InvocableMap.Entry entry  = (InvocableMap.Entry) iter.next();
            Object             oValue = process(entry);
            // Null results are left out. These are the passing entries, and also failing ones that
            // return no value or whose current value is null.
            if (oValue != null)
                {
                mapResult.put(entry.getKey(), oValue);
                }
            }
        return mapResult;
        }

    private Filter  m_filter;
    private Object  m_oValue;
    private boolean m_fReturn;
    }
