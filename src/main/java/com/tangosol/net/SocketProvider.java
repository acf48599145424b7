package com.tangosol.net;

import java.io.IOException;
import java.nio.channels.ServerSocketChannel;

/**
 * Makes the sockets that the cluster uses, unbound.
 */
public interface SocketProvider
    {
    /**
     * Return a new server socket channel that is not yet bound to an address.
     */
    ServerSocketChannel openServerSocketChannel()
            throws IOException;
    }
