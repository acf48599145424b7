package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A {@link FixedPartitionKey} is a {@link PartitionIdentity} which identifies a
 * fixed cache entry per partition.
 * <p>
 * These entries can are stored in the transaction storage subsystem for
 * maintenance and initialization.
 */
public class FixedPartitionKey
        implements PartitionIdentity, ExternalizableLite, PortableObject
    {
    /**
     * Constructs a new {@link FixedPartitionKey} instance.
     */
    public FixedPartitionKey()
        {
        }

    /**
     * Constructs a new {@link FixedPartitionKey} instance.
     * @param iPartition the associated partition
     * @param oKey       the natural key identity
     */
    public FixedPartitionKey(int iPartition, Object oKey)
        {
        m_iPartition = iPartition;
        m_oKey = oKey;
        }

    /**
     * {@inheritDoc}
     */
    public int getPartition()
        {
        return m_iPartition;
        }

    /**
     * Obtains the fixed entry's natural key.
     * @return the natural key
     */
    public Object getKey()
        {
        return m_oKey;
        }

    // ---- ExternalizableLite methods ------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void readExternal(DataInput in) throws IOException
        {
        // Fields are read in the same order writeExternal writes them: the partition int first,
        // then the key object.
        m_iPartition = in.readInt();
        m_oKey = ExternalizableHelper.readObject(in);
        }

    /**
     * {@inheritDoc}
     */
    public void writeExternal(DataOutput out) throws IOException
        {
        out.writeInt(m_iPartition);
        ExternalizableHelper.writeObject(out, m_oKey);
        }

    // ---- PortableObject methods ----------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void readExternal(PofReader in) throws IOException
        {
        // The POF indexes 1 and 2 must match writeExternal(PofWriter) so that both sides agree on
        // the layout.
        m_iPartition = in.readInt(1);
        m_oKey       = in.readObject(2);
        }

    /**
     * {@inheritDoc}
     */
    public void writeExternal(PofWriter out) throws IOException
        {
        out.writeInt(1, m_iPartition);
        out.writeObject(2, m_oKey);
        }

    // ---- Object methods ------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
        {
        // A null key throws here, so a key used in hashing must be non-null. With key hash 5 and
        // partition 3, the result is 5 * 37 + 3 = 188.
        int iResult = m_oKey.hashCode();
        return iResult * 37 + m_iPartition;
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o)
        {
        boolean z;
        if (o == null)
            {
            z = false;
            }
        else if (o == this)
            {
            z = true;
            }
        else if (o.getClass() != getClass())
            {
            z = false;
            }
        else
            {
            FixedPartitionKey that = (FixedPartitionKey) o;
            // The partition and the key must both match. A null m_oKey throws here, as it does in
            // hashCode.
            z = m_iPartition == that.m_iPartition && m_oKey.equals(that.getKey());
            }
        return z;
        }

    // ---- data members --------------------------------------------------------

    /**
     * The associated partition's id.
     */
    private int m_iPartition;

    /**
     * The associated fixed entry's natural key.
     */
    private Object m_oKey;
    }
