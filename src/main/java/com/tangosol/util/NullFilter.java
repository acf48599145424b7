package com.tangosol.util;

import java.io.Serializable;

/**
 * A Filter that discards null: it passes every non-null object.
 */
public class NullFilter
        implements Filter, Serializable
    {
    public NullFilter()
        {
        }

    public boolean evaluate(Object o)
        {
        return o != null;
        }

    public boolean equals(Object o)
        {
        // All NullFilters are equal, so hashCode returns one constant to match.
        return o instanceof NullFilter;
        }

    public int hashCode()
        {
        return 3;
        }
    }
