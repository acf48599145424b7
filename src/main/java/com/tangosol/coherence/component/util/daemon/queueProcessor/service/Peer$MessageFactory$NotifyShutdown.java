package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * Stop the Peer: it moves to STOPPING (its Connections close) and its thread ends.
 */
public class Peer$MessageFactory$NotifyShutdown
        extends com.tangosol.coherence.component.net.extend.Message
    {
    // ---- Fields declarations ----

    /**
     * The type id of this Message (negative: reserved, it stays in its Peer).
     */
    public static final int TYPE_ID = -6;

    // Default constructor
    public Peer$MessageFactory$NotifyShutdown()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Peer$MessageFactory$NotifyShutdown(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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

    // the Peer of the MessageFactory that made this Message
    private Peer get_Module()
        {
        // The parent is the MessageFactory, and its parent is the Peer.
        return (Peer) get_Parent().get_Parent();
        }

    public void run()
        {
        Peer peer = get_Module();
        // The state only moves forward: a Peer already at STOPPING or later is not set back to
        // STOPPING.
        if (peer.getServiceState() < Peer.SERVICE_STOPPING)
            {
            peer.setServiceState(Peer.SERVICE_STOPPING);
            }
        // stop() runs whatever the state was, so a repeated NotifyShutdown still reaches it.
        peer.stop();
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return Peer$MessageFactory$NotifyShutdown.class;
        }
    //-- Java CLASS
    }
