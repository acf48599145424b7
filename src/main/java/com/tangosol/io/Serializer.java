package com.tangosol.io;

import java.io.IOException;

/**
 * Turns objects into bytes and back.
 */
public interface Serializer
    {
    /**
     * Writes o to out; deserialize must read back exactly what this writes.
     */
    void serialize(WriteBuffer.BufferOutput out, Object o)
            throws IOException;

    Object deserialize(ReadBuffer.BufferInput in)
            throws IOException;
    }
