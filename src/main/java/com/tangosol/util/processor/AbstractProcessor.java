package com.tangosol.util.processor;

import com.tangosol.util.InvocableMap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Base of the entry processors: processAll processes each entry and maps its key to the result.
 */
public abstract class AbstractProcessor
        implements InvocableMap.EntryProcessor, Serializable
    {
    public Map processAll(Set setEntries)
        {
        // Each result is stored under its entry's key, null results included.
        Map mapResult = new HashMap();
        for (Iterator iter = setEntries.iterator(); iter.hasNext(); )
            {
            InvocableMap.Entry entry = (InvocableMap.Entry) iter.next();
            // If two entries share a key, the later result replaces the earlier one.
            mapResult.put(entry.getKey(), process(entry));
            }
        return mapResult;
        }
    }
