package com.tangosol.net.messaging;

import java.util.Map;

/**
 * A service that makes and runs Connections and their Channels.
 */
public interface ConnectionManager
    {
    /**
     * Listeners receive the ConnectionEvents of this manager's Connections.
     */
    void addConnectionListener(ConnectionListener listener);

    void removeConnectionListener(ConnectionListener listener);

    Codec getCodec();

    void setCodec(Codec codec);

    Protocol getProtocol(String sName);

    /**
    * Return the registered Protocols by name.
    */
    Map getProtocols();

    /**
     * Register the Protocol under its name, which getProtocol looks it up by.
     */
    void registerProtocol(Protocol protocol);

    Channel.Receiver getReceiver(String sName);

    /**
    * Return the registered Receivers by name.
    */
    Map getReceivers();

    /**
     * Register the Receiver under its name, which getReceiver looks it up by.
     */
    void registerReceiver(Channel.Receiver receiver);

    /**
    * Stop the service after closing its Connections.
    */
    void shutdown();
    }
