package com.tangosol.net.messaging;

/**
 * A named, versioned set of Message types.
 */
public interface Protocol
    {
    String getName();

    /**
     * Return the newest version of the Protocol; getMessageFactory gives null for a version that
     * is not supported.
     */
    int getCurrentVersion();

    /**
    * Return the MessageFactory of the version, or null if the version is not supported.
    */
    MessageFactory getMessageFactory(int nVersion);

    /**
    * Makes the Messages of a Protocol by type.
    */
    public interface MessageFactory
        {
        /**
        * Return a new Message of the type.
        *
        * @throws IllegalArgumentException  for a type the Protocol does not have
        */
        Message createMessage(int nType);
        }
    }
