package com.tangosol.util;

/**
 * Changes an event before it goes to a listener; returning null drops the event.
 */
public interface MapEventTransformer
    {
    /**
     * Return the event to deliver, possibly a new one, or null to drop it.
     */
    MapEvent transform(MapEvent evt);
    }
