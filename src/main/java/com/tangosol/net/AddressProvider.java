package com.tangosol.net;

import java.net.InetSocketAddress;

/**
 * A source of socket addresses.
 */
public interface AddressProvider
    {
    /**
    * Return the next address, or null when every address has been handed out (the next call
    * starts again from the first).
    */
    InetSocketAddress getNextAddress();
    }
