/*
 * Relays insert, update and delete events from the Storage's resource map to the Storage's
 * onBackingMapEvent. All three callbacks make the same call, so the one handler sees every kind of
 * change. The listener must be a child of a Storage, or the cast fails.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.util.MapEvent;

/**
 * Listens to the Storage's resource map and hands each of its events to the Storage.
 */
public class PartitionedCache$Storage$PrimaryListener
        extends    com.tangosol.coherence.component.Util
        implements com.tangosol.util.MapListener
    {
    // Default constructor
    public PartitionedCache$Storage$PrimaryListener()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public PartitionedCache$Storage$PrimaryListener(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // Called with false so the superclass does no setup; __init runs once here when fInit is
        // true.
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    /**
     * No event kind is filtered or changed here; the event object passes through as the map sent
     * it.
     */
    public void entryInserted(MapEvent evt)
        {
        ((PartitionedCache$Storage) get_Parent()).onBackingMapEvent(evt);
        }

    public void entryUpdated(MapEvent evt)
        {
        ((PartitionedCache$Storage) get_Parent()).onBackingMapEvent(evt);
        }

    public void entryDeleted(MapEvent evt)
        {
        ((PartitionedCache$Storage) get_Parent()).onBackingMapEvent(evt);
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return PartitionedCache$Storage$PrimaryListener.class;
        }
    //-- Java CLASS
    }
