package com.tangosol.net.internal;

/**
 * Identifies a packet by the ids of the message it belongs to.
 */
public interface PacketIdentifier
    {
    /**
    * Return the id of the message, in the sender's sequence, that the packet belongs to.
    */
    long getFromMessageId();
    }
