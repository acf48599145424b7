package com.tangosol.util.extractor;

import com.tangosol.util.ValueExtractor;

import java.io.Serializable;

/**
 * An extractor that works on an entry's key instead of its value (InvocableMapHelper.extractFromEntry
 * hands it the key); on a plain object it applies the given extractor.
 */
public class KeyExtractor
        implements ValueExtractor, Serializable
    {
    public KeyExtractor()
        {
        }

    public KeyExtractor(ValueExtractor extractor)
        {
        // A null extractor becomes the identity, so the key itself is extracted.
        m_extractor = extractor == null ? IdentityExtractor.INSTANCE : extractor;
        }

    public Object extract(Object oKey)
        {
        return m_extractor.extract(oKey);
        }

    public boolean equals(Object o)
        {
        return o instanceof KeyExtractor && m_extractor.equals(((KeyExtractor) o).m_extractor);
        }

    public int hashCode()
        {
        // The complement keeps this hash apart from the hash of the inner extractor, which this
        // object never equals.
        return ~m_extractor.hashCode();
        }

    public String toString()
        {
        return "KeyExtractor(" + m_extractor + ")";
        }

    private ValueExtractor m_extractor;
    }
