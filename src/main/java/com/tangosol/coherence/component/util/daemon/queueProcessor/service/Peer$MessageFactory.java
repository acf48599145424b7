package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * The MessageFactory of the Peer protocol. Its Messages are its children, made by type id.
 * Negative ids are reserved: those Messages are posted to the Peer's own queue and never leave
 * it; the others travel over Channel 0 of a Connection.
 */
public class Peer$MessageFactory
        extends    com.tangosol.coherence.component.Util
        implements com.tangosol.net.messaging.Protocol.MessageFactory
    {
    // ---- Fields declarations ----

    /**
     * Child component classes, indexed by the child name key.
     */
    private static com.tangosol.util.ListMap __mapChildren;

    // child name by type id
    private static java.util.Map __mapTypes;

    // Static initializer
    static
        {
        // Runs at class load; a type must be registered here before createMessage can make it.
        __initStatic();
        }

    // Default constructor
    public Peer$MessageFactory()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Peer$MessageFactory(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    private static void __initStatic()
        {
        __mapChildren = new com.tangosol.util.ListMap();
        // Two maps: name to class for _newChild, and type id to name for createMessage. Both are
        // static, filled once here, and only read after that.
        __mapTypes    = new java.util.HashMap();
        register("AcceptChannel",         Peer$MessageFactory$AcceptChannel.get_CLASS(),         Peer$MessageFactory$AcceptChannel.TYPE_ID);
        register("AcceptChannelRequest",  Peer$MessageFactory$AcceptChannelRequest.get_CLASS(),  Peer$MessageFactory$AcceptChannelRequest.TYPE_ID);
        register("AcceptChannelResponse", Peer$MessageFactory$AcceptChannelResponse.get_CLASS(), Peer$MessageFactory$AcceptChannelResponse.TYPE_ID);
        register("CloseChannel",          Peer$MessageFactory$CloseChannel.get_CLASS(),          Peer$MessageFactory$CloseChannel.TYPE_ID);
        register("CloseConnection",       Peer$MessageFactory$CloseConnection.get_CLASS(),       Peer$MessageFactory$CloseConnection.TYPE_ID);
        register("CreateChannel",         Peer$MessageFactory$CreateChannel.get_CLASS(),         Peer$MessageFactory$CreateChannel.TYPE_ID);
        register("EncodedMessage",        Peer$MessageFactory$EncodedMessage.get_CLASS(),        Peer$MessageFactory$EncodedMessage.TYPE_ID);
        register("NotifyChannelClosed",   Peer$MessageFactory$NotifyChannelClosed.get_CLASS(),   Peer$MessageFactory$NotifyChannelClosed.TYPE_ID);
        register("NotifyShutdown",        Peer$MessageFactory$NotifyShutdown.get_CLASS(),        Peer$MessageFactory$NotifyShutdown.TYPE_ID);
        register("NotifyStartup",         Peer$MessageFactory$NotifyStartup.get_CLASS(),         Peer$MessageFactory$NotifyStartup.TYPE_ID);
        register("OpenChannel",           Peer$MessageFactory$OpenChannel.get_CLASS(),           Peer$MessageFactory$OpenChannel.TYPE_ID);
        register("OpenChannelRequest",    Peer$MessageFactory$OpenChannelRequest.get_CLASS(),    Peer$MessageFactory$OpenChannelRequest.TYPE_ID);
        register("OpenChannelResponse",   Peer$MessageFactory$OpenChannelResponse.get_CLASS(),   Peer$MessageFactory$OpenChannelResponse.TYPE_ID);
        register("OpenConnection",        Peer$MessageFactory$OpenConnection.get_CLASS(),        Peer$MessageFactory$OpenConnection.TYPE_ID);
        register("PingRequest",           Peer$MessageFactory$PingRequest.get_CLASS(),           Peer$MessageFactory$PingRequest.TYPE_ID);
        register("PingResponse",          Peer$MessageFactory$PingResponse.get_CLASS(),          Peer$MessageFactory$PingResponse.TYPE_ID);
        register("Response",              Peer$MessageFactory$Response.get_CLASS(),              Peer$MessageFactory$Response.TYPE_ID);
        }

    /**
     * A repeated name or type id quietly replaces the earlier entry, so ids must stay unique
     * across the protocol: -7 to -1 stay in the Peer, 0 to 7 go on the wire.
     */
    private static void register(String sName, Class clz, int nType)
        {
        __mapChildren.put(sName, clz);
        __mapTypes.put(Integer.valueOf(nType), sName);
        }

    /**
     * Getter for the child component classes, indexed by the child name key.
     */
    protected java.util.Map get_ChildClasses()
        {
        return __mapChildren;
        }

    /**
     * A new Message of the type, a child of this factory.
     */
    public com.tangosol.net.messaging.Message createMessage(int nType)
        {
        // The id is boxed to match the keys. For example, createMessage(5) finds "PingRequest" and
        // createMessage(-6) finds "NotifyShutdown".
        String sName = (String) __mapTypes.get(Integer.valueOf(nType));
        if (sName == null)
            {
            // An unregistered id fails here instead of yielding null.
            throw new IllegalArgumentException("no message type " + nType + " in the Peer protocol");
            }
        // The Message is made as a child of this factory. Messages that need their Peer reach it
        // as this factory's parent.
        return (com.tangosol.net.messaging.Message) _newChild(sName);
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return Peer$MessageFactory.class;
        }
    //-- Java CLASS
    }
