package com.tangosol.util;

import java.util.HashMap;

/**
 * A Map for the few entries of a configuration.
 */
public class LiteMap
        extends HashMap
    {
    }
