/*
 * A 64-bit transaction id that serialises as a single long, both in ExternalizableLite form and as
 * POF property 0. Equality goes by the id value alone against any TransactionId, so it equals any
 * other implementation carrying the same long.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
* A transaction id: the xid block in the high bits and the index in the block in the low ones.
*/
public class SimpleXid
        implements TransactionId, ExternalizableLite, PortableObject
    {
    /**
     * Used for deserialisation; the id stays 0 until readExternal fills it.
     */
    public SimpleXid()
        {
        }

    public SimpleXid(long lId)
        {
        m_lId = lId;
        }

    public long getId()
        {
        return m_lId;
        }

    public Integer getBlockId()
        {
        return XidManager.extractBlockId(this);
        }

    public boolean equals(Object o)
        {
        return o instanceof TransactionId && ((TransactionId) o).getId() == m_lId;
        }

    public int hashCode()
        {
        // Uses only the id, matching equals.
        return Long.hashCode(m_lId);
        }

    public String toString()
        {
        // Hex with no padding: id 255 prints as Xid(ff).
        return "Xid(" + Long.toHexString(m_lId) + ")";
        }

    public void readExternal(DataInput in)
            throws IOException
        {
        m_lId = in.readLong();
        }

    public void writeExternal(DataOutput out)
            throws IOException
        {
        out.writeLong(m_lId);
        }

    public void readExternal(PofReader in)
            throws IOException
        {
        // Index 0 must match the one writeExternal uses.
        m_lId = in.readLong(0);
        }

    public void writeExternal(PofWriter out)
            throws IOException
        {
        out.writeLong(0, m_lId);
        }

    private long m_lId;
    }
