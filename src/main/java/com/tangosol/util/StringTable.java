package com.tangosol.util;

import java.util.TreeMap;

/**
 * A table of values keyed by strings, in the order of their keys.
 */
public class StringTable
        extends Base
    {
    public boolean contains(String sKey)
        {
        return m_map.containsKey(sKey);
        }

    public Object get(String sKey)
        {
        return m_map.get(sKey);
        }

    public void put(String sKey, Object oValue)
        {
        m_map.put(sKey, oValue);
        }

    /**
     * Keys are kept in natural String order, and a null key makes the TreeMap throw
     * NullPointerException.
     */
    private final TreeMap<String, Object> m_map = new TreeMap<>();
    }
