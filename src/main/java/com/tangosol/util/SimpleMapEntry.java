/*
 * Holds a key and a value on their own, with a present flag that remove clears and setValue sets
 * again; the synthetic flag is ignored. Extraction and updating go through InvocableMapHelper, so
 * a KeyExtractor reads the key, and an updater changes the value object in place before it is set
 * back.
 */
package com.tangosol.util;

import java.util.Map;
import java.util.Objects;

/**
 * A free-standing entry (it belongs to no map), usable where an InvocableMap.Entry is wanted.
 */
public class SimpleMapEntry
        implements InvocableMap.Entry
    {
    public SimpleMapEntry(Object oKey, Object oValue)
        {
        m_oKey   = oKey;
        m_oValue = oValue;
        }

    public Object getKey()
        {
        return m_oKey;
        }

    public Object getValue()
        {
        return m_oValue;
        }

    public Object setValue(Object oValue)
        {
        Object oOld = m_oValue;
        m_oValue   = oValue;
        // Setting a value after remove(boolean) makes the entry present again.
        m_fPresent = true;
        return oOld;
        }

    public void setValue(Object oValue, boolean fSynthetic)
        {
        setValue(oValue);
        }

    public void update(ValueUpdater updater, Object oValue)
        {
        InvocableMapHelper.updateEntry(updater, this, oValue);
        }

    public boolean isPresent()
        {
        return m_fPresent;
        }

    public void remove(boolean fSynthetic)
        {
        m_oValue   = null;
        m_fPresent = false;
        }

    public Object extract(ValueExtractor extractor)
        {
        return InvocableMapHelper.extractFromEntry(extractor, this);
        }

    public boolean equals(Object o)
        {
        // Compares with any Map.Entry by key and value only. The present flag doesn't count, so a
        // removed entry equals an entry with the same key and a null value.
        return o instanceof Map.Entry && Objects.equals(m_oKey, ((Map.Entry) o).getKey())
            && Objects.equals(m_oValue, ((Map.Entry) o).getValue());
        }

    public int hashCode()
        {
        return Objects.hashCode(m_oKey) ^ Objects.hashCode(m_oValue);
        }

    public String toString()
        {
        return m_oKey + "=" + m_oValue;
        }

    private final Object m_oKey;
    private Object       m_oValue;
    private boolean      m_fPresent = true;
    }
