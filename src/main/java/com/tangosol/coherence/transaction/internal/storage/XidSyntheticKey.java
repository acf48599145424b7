/*
 * Pairs a synthetic key, held in its long form, with a transaction id, so that each transaction's
 * copy of a key has its own identity in a map or cache. Equality and hashing use only these two
 * fields, so two instances built from the same key and xid find the same entry. The object has two
 * wire forms, ExternalizableLite and POF, and each read method must take the fields in the order
 * or at the indexes its write method uses, or a written object will not read back.
 */
package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
* The key of one transaction's version of a key: the synthetic key and the xid. Equal to any XidSyntheticKey (of any
* subclass) with the same two.
*/
public class XidSyntheticKey
        implements ExternalizableLite, PortableObject
    {
    /**
     * Public and empty because deserialization creates the object first and then fills both fields
     * through readExternal.
     */
    public XidSyntheticKey()
        {
        }

    public XidSyntheticKey(SyntheticKey key, TransactionId xid)
        {
        m_key = key.toLong();
        m_xid = xid;
        }

    public long getKey()
        {
        return m_key;
        }

    public TransactionId getXid()
        {
        return m_xid;
        }

    public boolean isEntryDeleted()
        {
        return false;
        }

    public boolean equals(Object o)
        {
        if (!(o instanceof XidSyntheticKey))
            {
            return false;
            }
        XidSyntheticKey that = (XidSyntheticKey) o;
        return m_key == that.m_key && (m_xid == null ? that.m_xid == null : m_xid.equals(that.m_xid));
        }

    public int hashCode()
        {
        // Agrees with equals: the same key and xid always give the same hash, and a null xid adds
        // 0.
        return Long.hashCode(m_key) * 31 + (m_xid == null ? 0 : m_xid.hashCode());
        }

    public String toString()
        {
        return "XidSyntheticKey(" + Long.toHexString(m_key) + ", " + m_xid + ")";
        }

    public void readExternal(DataInput in)
            throws IOException
        {
        m_key = in.readLong();
        m_xid = (TransactionId) ExternalizableHelper.readObject(in);
        }

    public void writeExternal(DataOutput out)
            throws IOException
        {
        out.writeLong(m_key);
        ExternalizableHelper.writeObject(out, m_xid);
        }

    public void readExternal(PofReader in)
            throws IOException
        {
        m_key = in.readLong(0);
        m_xid = (TransactionId) in.readObject(1);
        }

    public void writeExternal(PofWriter out)
            throws IOException
        {
        out.writeLong(0, m_key);
        out.writeObject(1, m_xid);
        }

    long          m_key;
    TransactionId m_xid;
    }
