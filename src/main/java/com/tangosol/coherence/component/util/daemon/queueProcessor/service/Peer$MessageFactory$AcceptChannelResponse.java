package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * The answer to an AcceptChannelRequest: as an OpenChannelResponse.
 */
public class Peer$MessageFactory$AcceptChannelResponse
        extends Peer$MessageFactory$OpenChannelResponse
    {
    // ---- Fields declarations ----

    /**
     * The type id of this Message.
     */
    public static final int TYPE_ID = 4;

    // Default constructor
    public Peer$MessageFactory$AcceptChannelResponse()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Peer$MessageFactory$AcceptChannelResponse(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public int getTypeId()
        {
        // Only the type id differs from OpenChannelResponse; the content and its handling are
        // inherited unchanged.
        return TYPE_ID;
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return Peer$MessageFactory$AcceptChannelResponse.class;
        }
    //-- Java CLASS
    }
