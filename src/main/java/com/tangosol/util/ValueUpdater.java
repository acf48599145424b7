package com.tangosol.util;

/**
 * Sets a value into an object (the counterpart of a ValueExtractor).
 */
public interface ValueUpdater
    {
    /**
     * The target is changed in place; nothing is returned.
     */
    void update(Object oTarget, Object oValue);
    }
