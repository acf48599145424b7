/*
 * Returns its target unchanged; INSTANCE can be shared because every instance behaves alike.
 */
package com.tangosol.util.extractor;

import com.tangosol.util.ValueExtractor;

import java.io.Serializable;

/**
 * Extracts the object itself.
 */
public class IdentityExtractor
        implements ValueExtractor, Serializable
    {
    public IdentityExtractor()
        {
        }

    public Object extract(Object oTarget)
        {
        return oTarget;
        }

    public boolean equals(Object o)
        {
        // Any two instances are equal, and the constant hash code of 7 keeps that consistent.
        return o instanceof IdentityExtractor;
        }

    public int hashCode()
        {
        return 7;
        }

    public String toString()
        {
        return "IdentityExtractor";
        }

    public static final IdentityExtractor INSTANCE = new IdentityExtractor();
    }
