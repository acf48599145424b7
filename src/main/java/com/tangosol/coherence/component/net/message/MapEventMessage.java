package com.tangosol.coherence.component.net.message;

/**
 * A Message that carries a map event to the members listening to a cache. The event type is a
 * MapEvent id (bits of EVT_TYPE_MASK) with EVT_SYNTHETIC set for events the cache made itself
 * (eviction, expiry).
 */
public class MapEventMessage
        extends com.tangosol.coherence.component.net.Message
    {
    // ---- Fields declarations ----

    /**
     * The bits of the event type that hold the MapEvent id.
     */
    public static final int EVT_TYPE_MASK = 0xFF;

    /**
     * The flag of a synthetic event.
     */
    public static final int EVT_SYNTHETIC = 0x100;

    // Default constructor
    public MapEventMessage()
        {
        // Passes fInit true so that a message made with no arguments is fully initialized.
        this(null, null, true);
        }

    // Initializing constructor
    public MapEventMessage(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // The superclass gets false so that initialization runs only once, from here, and only
        // when fInit is set.
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return MapEventMessage.class;
        }
    //-- Java CLASS
    }
