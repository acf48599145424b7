package com.tangosol.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An identifier unique across processes and time: a time, an address, a port and a count.
 * Ordered by time, then address, port and count.
 */
public class UUID
        extends Base
        implements Comparable
    {
    /**
    * Make a new identifier of this process: now, the loopback address, the process id as the
    * port and a count that rises with each one made.
    */
    public UUID()
        {
        // The process id is cast to int, so any high bits are dropped. The counter starts at 1 and
        // wraps negative after Integer.MAX_VALUE.
        this(System.currentTimeMillis(), InetAddress.getLoopbackAddress(),
             (int) ProcessHandle.current().pid(), s_cCreated.incrementAndGet());
        }

    public UUID(long ldt, InetAddress addr, int nPort, int nCount)
        {
        m_ldt    = ldt;
        m_abAddr = addr.getAddress();
        m_nPort  = nPort;
        m_nCount = nCount;
        }

    /**
    * Replace this identifier with the one that writeExternal wrote.
    */
    public void readExternal(DataInput in)
            throws IOException
        {
        // Every field is overwritten, which is why none of them is final.
        m_ldt    = in.readLong();
        // The length is one unsigned byte, 0 to 255, matching the single byte writeExternal
        // writes.
        m_abAddr = new byte[in.readUnsignedByte()];
        in.readFully(m_abAddr);
        m_nPort  = in.readInt();
        m_nCount = in.readInt();
        }

    public void writeExternal(DataOutput out)
            throws IOException
        {
        out.writeLong(m_ldt);
        // writeByte keeps only the low 8 bits of the length; a 4 or 16 byte address fits.
        out.writeByte(m_abAddr.length);
        out.write(m_abAddr);
        out.writeInt(m_nPort);
        out.writeInt(m_nCount);
        }

    public long getTimestamp()
        {
        return m_ldt;
        }

    public byte[] getAddress()
        {
        // A copy is returned so callers cannot change this identifier.
        return m_abAddr.clone();
        }

    public int getPort()
        {
        return m_nPort;
        }

    public int getCount()
        {
        return m_nCount;
        }

    public int compareTo(Object o)
        {
        UUID that = (UUID) o;
        // The time decides first, so identifiers sort by creation time.
        int  n    = Long.compare(m_ldt, that.m_ldt);
        if (n == 0)
            {
            n = Binary.memcmp(m_abAddr, 0, m_abAddr.length, that.m_abAddr, 0, that.m_abAddr.length);
            }
        if (n == 0)
            {
            n = Integer.compare(m_nPort, that.m_nPort);
            }
        return n == 0 ? Integer.compare(m_nCount, that.m_nCount) : n;
        }

    public boolean equals(Object o)
        {
        // Equality goes through compareTo so it agrees with the ordering, and hashCode uses the
        // same four fields.
        return o instanceof UUID && compareTo(o) == 0;
        }

    public int hashCode()
        {
        return (int) (m_ldt ^ (m_ldt >>> 32)) ^ java.util.Arrays.hashCode(m_abAddr) ^ m_nPort ^ m_nCount;
        }

    public String toString()
        {
        // The time has no leading zeros, so the string length varies. The address bytes, port and
        // count follow, with port and count at 8 digits each.
        StringBuilder sb = new StringBuilder("0x").append(Long.toHexString(m_ldt).toUpperCase());
        for (byte b : m_abAddr)
            {
            sb.append(toHexString(b, 2));
            }
        return sb.append(toHexString(m_nPort, 8)).append(toHexString(m_nCount, 8)).toString();
        }

    private long   m_ldt;
    private byte[] m_abAddr;
    private int    m_nPort;
    private int    m_nCount;

    private static final AtomicInteger s_cCreated = new AtomicInteger();
    }
