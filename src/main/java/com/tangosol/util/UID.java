/*
 * Holds an immutable triple of a 32-bit address, a 64-bit time and a 32-bit count, and converts it
 * to and from a fixed 16-byte form: 4, then 8, then 4 bytes, big-endian as DataOutput writes them.
 * save and the DataInput constructor use that form on a stream. toByteArray and toString build on
 * save. The String constructor reads the bytes back through the private stream constructor, which
 * requires exactly 16 of them.
 */
package com.tangosol.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;

/**
 * An identifier made of an address, a time and a count, 16 bytes when written.
 */
public class UID
        extends Base
    {
    public UID(int nAddr, long ldt, int nCount)
        {
        m_nAddr  = nAddr;
        m_ldt    = ldt;
        m_nCount = nCount;
        }

    /**
    * Read a UID written by save.
    */
    public UID(DataInput in)
            throws IOException
        {
        this(in.readInt(), in.readLong(), in.readInt());
        }

    /**
    * Parse the form that toString returns: "0x" and 32 hexadecimal digits.
    */
    public UID(String s)
        {
        this(readBytes(parseHex(s)));
        }

    private UID(DataInputStream in)
        {
        try
            {
            m_nAddr  = in.readInt();
            m_ldt    = in.readLong();
            m_nCount = in.readInt();
            // Any byte left after the three fields means the input was over 16 bytes; running out
            // earlier raises the IOException caught below.
            if (in.available() > 0)
                {
                throw new IllegalArgumentException("UID longer than 16 bytes");
                }
            }
        catch (IOException e)
            {
            throw new IllegalArgumentException("UID shorter than 16 bytes", e);
            }
        }

    private static DataInputStream readBytes(byte[] ab)
        {
        return new DataInputStream(new java.io.ByteArrayInputStream(ab));
        }

    /**
    * Return the address as an unsigned number: an IPv4 address as its 32 bits, a longer one as
    * its last 8 bytes.
    */
    public static long toLong(InetAddress addr)
        {
        byte[] ab = addr.getAddress();
        long   l  = 0L;
        // Only the last 8 bytes fit a long: a 4-byte address starts at index 0, a 16-byte one at
        // index 8.
        for (int i = Math.max(0, ab.length - 8); i < ab.length; i++)
            {
            // Masking stops a negative byte from sign-extending over the bits already shifted in;
            // bytes {10, 0, 0, 1} give 0x0A000001.
            l = (l << 8) | (ab[i] & 0xFF);
            }
        return l;
        }

    public void save(DataOutput out)
            throws IOException
        {
        out.writeInt(m_nAddr);
        out.writeLong(m_ldt);
        out.writeInt(m_nCount);
        }

    public byte[] toByteArray()
        {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(16);
        try
            {
            save(new DataOutputStream(stream));
            }
        catch (IOException e)
            {
            throw ensureRuntimeException(e);
            }
        return stream.toByteArray();
        }

    public int getAddress()
        {
        return m_nAddr;
        }

    public long getTimestamp()
        {
        return m_ldt;
        }

    public int getCount()
        {
        return m_nCount;
        }

    public boolean equals(Object o)
        {
        if (o instanceof UID)
            {
            UID that = (UID) o;
            return m_nAddr == that.m_nAddr && m_ldt == that.m_ldt && m_nCount == that.m_nCount;
            }
        return false;
        }

    public int hashCode()
        {
        // Folds the time's high and low halves into an int and mixes in the other two fields, the
        // same three fields equals compares.
        return m_nAddr ^ (int) (m_ldt ^ (m_ldt >>> 32)) ^ m_nCount;
        }

    public String toString()
        {
        StringBuilder sb = new StringBuilder("0x");
        for (byte b : toByteArray())
            {
            sb.append(toHexString(b, 2));
            }
        return sb.toString();
        }

    private final int  m_nAddr;
    private final long m_ldt;
    private final int  m_nCount;
    }
