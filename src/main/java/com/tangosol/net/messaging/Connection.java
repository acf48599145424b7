package com.tangosol.net.messaging;

import com.tangosol.util.UUID;

import java.net.URI;

import javax.security.auth.Subject;

/**
 * A connection between two ConnectionManagers that carries Channels.
 */
public interface Connection
    {
    /**
     * Return the id of the Connection.
     */
    UUID getId();

    boolean isOpen();

    /**
    * Close the Connection and its Channels.
    */
    void close();

    /**
     * Return the Channel of the id. Id 0 is the Connection's own Channel; the other ids are unique
     * only within this Connection.
     */
    Channel getChannel(int nId);

    /**
    * Open a Channel of the Protocol to the Receiver of that name at the other end.
    */
    Channel openChannel(Protocol protocol, String sName, ClassLoader loader, Channel.Receiver receiver, Subject subject);

    /**
    * Create a Channel of the Protocol that the other end can accept by the returned URI.
    */
    URI createChannel(Protocol protocol, ClassLoader loader, Channel.Receiver receiver);

    /**
    * Accept the Channel that the other end created with the URI.
    */
    Channel acceptChannel(URI uri, ClassLoader loader, Channel.Receiver receiver, Subject subject);
    }
