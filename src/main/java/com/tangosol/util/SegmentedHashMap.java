package com.tangosol.util;

/**
 * A Map that several threads may use at once; iteration never fails on concurrent change (no
 * null keys or values).
 */
public class SegmentedHashMap
        extends SafeHashMap
    {
    /**
     * Inherits all behavior from SafeHashMap, which rejects null keys and values.
     */
    public SegmentedHashMap()
        {
        }
    }
