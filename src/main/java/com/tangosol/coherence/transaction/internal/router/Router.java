package com.tangosol.coherence.transaction.internal.router;

import com.tangosol.coherence.transaction.internal.Message;

/**
 * Inbound messages to be routed are sent to implementations of the router facility.  RouterConcerns can be registered
 * to be applied in the order of their registration.
 *
 */
public interface Router {

    /**
     * Registers a RouterConcern to be later applied to the incoming Message.
     *
     * @param routerConcern a RouterConcern to apply to the Message
     */
    public void registerConcern(RouterConcern routerConcern);

    /**
     * Routes the Message to the next configured part of the message dispatcher.
     *
     * @param msg a Message to route
     * @return Message a Message
     */
    public Message route(Message msg);
}
