package com.tangosol.util;

import com.tangosol.io.Serializer;
import com.tangosol.net.BackingMapManagerContext;

import java.util.Map;

/**
 * An entry whose key and value are also available in their internal (Binary) form.
 */
public interface BinaryEntry
        extends InvocableMap.Entry
    {
    /**
     * The key in its internal Binary form, the form the backing map holds it in.
     */
    Binary getBinaryKey();

    Binary getBinaryValue();

    Serializer getSerializer();

    BackingMapManagerContext getContext();

    void updateBinaryValue(Binary binValue);

    /**
    * Return the value the entry had before the current change (null if it had none).
    */
    Object getOriginalValue();

    /**
     * Binary form of getOriginalValue; null when the entry had no value before the current change.
     */
    Binary getOriginalBinaryValue();

    Map getBackingMap();
    }
