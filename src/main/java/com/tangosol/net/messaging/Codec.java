package com.tangosol.net.messaging;

import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;

import java.io.IOException;

/**
 * Turns a Message of a Channel into bytes and back.
 */
public interface Codec
    {
    /**
     * Write the Message to out; decode must read the same bytes back in the same order.
     */
    void encode(Channel channel, Message message, WriteBuffer.BufferOutput out)
            throws IOException;

    Message decode(Channel channel, ReadBuffer.BufferInput in)
            throws IOException;
    }
