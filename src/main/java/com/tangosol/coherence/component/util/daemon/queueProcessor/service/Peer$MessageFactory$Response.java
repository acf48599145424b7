package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * The plain Response of the Peer protocol: the result of a Request, or its failure.
 */
public class Peer$MessageFactory$Response
        extends com.tangosol.coherence.component.net.extend.message.Response
    {
    // ---- Fields declarations ----

    /**
     * The type id of this Message.
     */
    public static final int TYPE_ID = 0;

    // Default constructor
    public Peer$MessageFactory$Response()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Peer$MessageFactory$Response(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public int getTypeId()
        {
        // OpenChannelRequest and PingRequest pick their own response types in instantiateResponse.
        // This plain type carries only a result or a failure.
        return TYPE_ID;
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return Peer$MessageFactory$Response.class;
        }
    //-- Java CLASS
    }
