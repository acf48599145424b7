package com.tangosol.util;

import java.util.Map;

/**
 * A Map that tells its listeners of its changes.
 */
public interface ObservableMap
        extends Map
    {
    /**
     * Register a listener for later changes of the map.
     */
    void addMapListener(MapListener listener);

    void removeMapListener(MapListener listener);
    }
