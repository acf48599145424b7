package com.tangosol.util;

/**
 * Takes a value out of an object (a property, a method's result, the object itself).
 */
public interface ValueExtractor
    {
    /**
     * The aggregators use this to pull the value each entry contributes.
     */
    Object extract(Object oTarget);
    }
