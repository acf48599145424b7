package com.tangosol.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A Map that several threads may read, change and iterate at once (no null keys or values).
 */
public class SafeHashMap
        extends ConcurrentHashMap
    {
    }
