package com.tangosol.net.messaging;

import java.util.EventListener;

/**
 * Listens to the ConnectionEvents of a ConnectionManager.
 */
public interface ConnectionListener
        extends EventListener
    {
    /**
     * Each method gets the events of its matching id, through ConnectionEvent.dispatch.
     */
    void connectionOpened(ConnectionEvent evt);

    void connectionClosed(ConnectionEvent evt);

    void connectionError(ConnectionEvent evt);
    }
