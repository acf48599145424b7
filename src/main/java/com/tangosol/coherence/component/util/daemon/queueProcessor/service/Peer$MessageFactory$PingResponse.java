package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.component.net.extend.Connection;

/**
 * The answer to a PingRequest: the Connection has no ping outstanding any more.
 */
public class Peer$MessageFactory$PingResponse
        extends com.tangosol.coherence.component.net.extend.message.Response
    {
    // ---- Fields declarations ----

    /**
     * The type id of this Message.
     */
    public static final int TYPE_ID = 6;

    // Default constructor
    public Peer$MessageFactory$PingResponse()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Peer$MessageFactory$PingResponse(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public int getTypeId()
        {
        return TYPE_ID;
        }

    /**
     * Zero marks no ping outstanding. The Connection of Channel 0 is cleared whichever ping this
     * answers.
     */
    public void run()
        {
        ((Connection) getChannel().getConnection()).setPingLastMillis(0L);
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return Peer$MessageFactory$PingResponse.class;
        }
    //-- Java CLASS
    }
