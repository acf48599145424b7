package com.tangosol.util;

/**
 * A test that an object passes or fails.
 */
public interface Filter
    {
    /**
     * Returns true when o passes; what null means is up to each implementation.
     */
    boolean evaluate(Object o);
    }
