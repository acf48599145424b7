package com.tangosol.io;

import com.tangosol.util.Binary;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A sequence of bytes that can be written.
 */
public interface WriteBuffer
    {
    /**
    * Return the number of bytes written.
    */
    int length();

    /**
    * Return a copy of the bytes written.
    */
    byte[] toByteArray();

    /**
    * Return the bytes written as a Binary.
    */
    Binary toBinary();

    /**
    * Return a new output that writes from the start of the buffer.
    */
    BufferOutput getBufferOutput();

    /**
    * A DataOutput onto a WriteBuffer.
    */
    interface BufferOutput
            extends DataOutput
        {
        /**
         * Declared here because DataOutput has no close(), so a BufferOutput could not otherwise
         * be closed.
         */
        void close()
                throws IOException;

        /**
        * Write an int in the packed form that ReadBuffer.BufferInput.readPackedInt reads.
        */
        void writePackedInt(int n)
                throws IOException;
        }
    }
