package com.tangosol.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A Map that keeps its entries in the order they were first put.
 */
public class ListMap
        extends LinkedHashMap
    {
    public ListMap()
        {
        }

    /**
     * Copies the map's entries in its iteration order.
     */
    public ListMap(Map map)
        {
        super(map);
        }
    }
