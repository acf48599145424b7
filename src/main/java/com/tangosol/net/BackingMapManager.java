package com.tangosol.net;

import java.util.Map;

/**
 * Makes and releases the maps that hold a cache service's data on this member.
 */
public interface BackingMapManager
    {
    /**
    * Called by the service once, before any backing map is made.
    */
    void init(BackingMapManagerContext context);

    /**
     * Returns the context that was given to init.
     */
    BackingMapManagerContext getContext();

    /**
    * Return a new map to hold the data of the named cache.
    */
    Map instantiateBackingMap(String sName);

    /**
    * The named cache no longer uses that map.
    */
    void releaseBackingMap(String sName, Map map);
    }
