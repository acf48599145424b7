package com.tangosol.net;

import com.tangosol.util.Converter;

import java.util.Map;

/**
 * What a cache service gives its BackingMapManager: the service, the converters between the
 * user's objects and their internal (serialised) form, and the backing maps by cache name.
 */
public interface BackingMapManagerContext
    {
    /**
     * The service whose backing maps this context serves.
     */
    CacheService getCacheService();

    /**
     * The methods below take keys and values in internal form. Convert a user's object with the
     * matching converter first.
     */
    Converter getKeyToInternalConverter();

    Converter getKeyFromInternalConverter();

    Converter getValueToInternalConverter();

    /**
     * Turns an internal value back into the user's object.
     */
    Converter getValueFromInternalConverter();

    /**
    * Return true if this member owns the key (in internal form).
    */
    boolean isKeyOwned(Object oKey);

    /**
    * Return the partition of the key (in internal form).
    */
    int getKeyPartition(Object oKey);

    /**
    * Return the backing map of the named cache on this member, or null.
    */
    Map getBackingMap(String sCacheName);

    /**
    * Return the decoration of that id on the value (in internal form), or null.
    */
    Object getInternalValueDecoration(Object oValue, int nId);

    /**
    * Return the value (in internal form) with the decoration of that id added.
    */
    Object addInternalValueDecoration(Object oValue, int nId, Object oDecor);

    /**
    * Return the value (in internal form) without the decoration of that id.
    */
    Object removeInternalValueDecoration(Object oValue, int nId);
    }
