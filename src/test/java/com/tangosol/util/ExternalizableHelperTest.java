package com.tangosol.util;

import com.tangosol.io.ByteArrayReadBuffer;
import com.tangosol.io.MultiBufferReadBuffer;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ExternalizableHelperTest
    {
    /**
    * Packed ints, negative and extreme ones too, read back what was written, also when the bytes
    * are split over two buffers (as a message over two packets).
    */
    @Test
    public void packedIntsRoundTripAcrossBuffers()
            throws Exception
        {
        int[] an = {0, 1, -1, 63, 64, -64, -65, 8191, 8192, Integer.MAX_VALUE, Integer.MIN_VALUE};
        BinaryWriteBuffer buf = new BinaryWriteBuffer(4);
        WriteBuffer.BufferOutput out = buf.getBufferOutput();
        for (int n : an)
            {
            out.writePackedInt(n);
            }
        byte[] ab  = buf.toByteArray();
        // The bytes are cut after the first 7, so reading must carry on into the second buffer.
        int    cb1 = 7;
        ReadBuffer bufMulti = new MultiBufferReadBuffer(new ReadBuffer[] {
            new ByteArrayReadBuffer(ab, 0, cb1), new ByteArrayReadBuffer(ab, cb1, ab.length - cb1)});
        ReadBuffer.BufferInput in = bufMulti.getBufferInput();
        for (int n : an)
            {
            assertEquals(n, in.readPackedInt());
            }
        // Every written byte is consumed, with nothing left over.
        assertEquals(0, in.available());
        // A lone 0x40 byte must read as -1, which pins the encoding itself and not only the round
        // trip.
        assertEquals(-1, new Binary(new byte[] {(byte) 0x40}).getBufferInput().readPackedInt());
        }
    }
