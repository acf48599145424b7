package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * Sent over Channel 0 while pinging; its PingResponse shows the other end still answers.
 */
public class Peer$MessageFactory$PingRequest
        extends com.tangosol.coherence.component.net.extend.message.Request
    {
    // ---- Fields declarations ----

    /**
     * The type id of this Message.
     */
    public static final int TYPE_ID = 5;

    // Default constructor
    public Peer$MessageFactory$PingRequest()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Peer$MessageFactory$PingRequest(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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

    protected com.tangosol.net.messaging.Response instantiateResponse(com.tangosol.net.messaging.Protocol.MessageFactory factory)
        {
        // Answered with a PingResponse, whose run clears the ping time of the Connection at the
        // asking end.
        return (com.tangosol.net.messaging.Response) factory.createMessage(Peer$MessageFactory$PingResponse.TYPE_ID);
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return Peer$MessageFactory$PingRequest.class;
        }
    //-- Java CLASS
    }
