package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * The Peer has started: it is STARTED and takes clients.
 */
public class Peer$MessageFactory$NotifyStartup
        extends com.tangosol.coherence.component.net.extend.Message
    {
    // ---- Fields declarations ----

    /**
     * The type id of this Message (negative: reserved, it stays in its Peer).
     */
    public static final int TYPE_ID = -7;

    // Default constructor
    public Peer$MessageFactory$NotifyStartup()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Peer$MessageFactory$NotifyStartup(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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
        return (Peer) get_Parent().get_Parent();
        }

    public void run()
        {
        Peer peer = get_Module();
        // Only a STARTING Peer moves on. A late or repeated notice, after a stop or an earlier
        // start, changes nothing.
        if (peer.getServiceState() == Peer.SERVICE_STARTING)
            {
            peer.setServiceState(Peer.SERVICE_STARTED);
            // Clients are taken only once the state already reads STARTED.
            peer.setAcceptingClients(true);
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return Peer$MessageFactory$NotifyStartup.class;
        }
    //-- Java CLASS
    }
