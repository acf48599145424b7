package com.tangosol.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Helpers that read and write values in a compact form.
 */
public class ExternalizableHelper
        extends Base
    {
    /**
    * Write an int packed: the first byte holds a continuation bit (0x80), the sign (0x40) and six
    * bits; each further byte a continuation bit and seven bits, least significant first.
    */
    public static void writeInt(DataOutput out, int n)
            throws IOException
        {
        int b = 0;
        if (n < 0)
            {
            b = 0x40;
            n = ~n;
            }
        b |= (byte) (n & 0x3F);
        n >>>= 6;
        while (n != 0)
            {
            out.writeByte(b | 0x80);
            b = n & 0x7F;
            n >>>= 7;
            }
        out.writeByte(b);
        }

    /**
    * Read an int written by writeInt.
    */
    public static int readInt(DataInput in)
            throws IOException
        {
        int     b     = in.readUnsignedByte();
        int     n     = b & 0x3F;
        boolean fNeg  = (b & 0x40) != 0;
        int     cBits = 6;
        while ((b & 0x80) != 0)
            {
            if (cBits > 31)
                {
                throw new IOException("packed int too long");
                }
            b = in.readUnsignedByte();
            n |= (b & 0x7F) << cBits;
            cBits += 7;
            }
        return fNeg ? ~n : n;
        }
    }
