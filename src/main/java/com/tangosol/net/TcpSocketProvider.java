package com.tangosol.net;

import java.io.IOException;
import java.nio.channels.Selector;

/**
 * A SocketProvider that carries the cluster's datagrams over TCP connections; the TCP ring
 * then shares its selector.
 */
public interface TcpSocketProvider
        extends SocketProvider
    {
    /**
    * Open a selector for this provider's channels.
    */
    Selector openSelector()
            throws IOException;
    }
