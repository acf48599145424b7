package com.tangosol.util;

import java.util.EventListener;

/**
 * Listens to the changes of an ObservableMap.
 */
public interface MapListener
        extends EventListener
    {
    /**
     * Each method gets only events of its own id, as MapEvent.dispatch calls them.
     */
    void entryInserted(MapEvent evt);

    void entryUpdated(MapEvent evt);

    void entryDeleted(MapEvent evt);
    }
