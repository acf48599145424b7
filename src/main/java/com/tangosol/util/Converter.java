package com.tangosol.util;

/**
 * Turns an object into another form (e.g. a user object into its serialised Binary).
 */
public interface Converter
    {
    /**
     * ConverterSet calls this on every element read and every argument passed in, with nothing
     * cached.
     */
    Object convert(Object o);
    }
