package com.tangosol.io;

import com.tangosol.util.Binary;

import java.io.DataInput;
import java.io.IOException;

/**
 * A sequence of bytes that can be read.
 */
public interface ReadBuffer
    {
    /**
    * Return the number of bytes.
    */
    int length();

    /**
    * Return the byte at the offset.
    */
    byte byteAt(int of);

    /**
    * Copy the bytes [ofBegin, ofEnd) into abDest from ofDest on.
    */
    void copyBytes(int ofBegin, int ofEnd, byte[] abDest, int ofDest);

    /**
    * Return a copy of the bytes.
    */
    byte[] toByteArray();

    /**
    * Return the bytes as a Binary.
    */
    Binary toBinary();

    /**
    * Return a new input that reads the bytes from the start.
    */
    BufferInput getBufferInput();

    /**
    * A DataInput over a ReadBuffer.
    */
    interface BufferInput
            extends DataInput
        {
        /**
        * Return the number of bytes left to read.
        */
        int available()
                throws IOException;

        void close()
                throws IOException;

        /**
        * Read an int written by WriteBuffer.BufferOutput.writePackedInt.
        */
        int readPackedInt()
                throws IOException;
        }
    }
