package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.util.Base;
import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
* A SyntheticKey is a unique value that is tied to a persisted value.
* It combines a partition id in the high bits with an index in the
* low bits, so the partition can be resolved from the key itself.
*/
public class SyntheticKey
        implements PartitionIdentity, ExternalizableLite, PortableObject
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Default constructor (necessary for the ExternalizableLite interface).
    */
    public SyntheticKey()
        {
        }

    /**
    * Construct a SyntheticKey using the specified partition id and key index.
    *
    * @param iPartition the partition id.
    * @param lIndex     the index value for the partition.
    */
    public SyntheticKey(int iPartition, long lIndex)
        {
        m_lKey = formKey(iPartition, lIndex);
        }

    /**
    * Construct a SyntheticKey from its long representation.
    *
    * @param lKey the synthetic key value.
    */
    public SyntheticKey(long lKey)
        {
        m_lKey = lKey;
        }

    // ----- PartitionIdentity interface ------------------------------------

    /**
    * Get the partition id of the key.
    *
    * @return the partition id of the key
    */
    public int getPartition()
        {
        return getPartition(m_lKey);
        }

    /**
    * Get the partition id of the key given the underlying long value.
    *
    * @param lKey the key to obtain a partition id for
    * @return the partition id of the key
    */
    public static int getPartition(long lKey)
        {
        // This is an arithmetic shift, so a negative long yields a negative partition. Keys built
        // through formKey are never negative.
        return (int) (lKey >> NUM_INDEX_BITS);
        }

    /**
    * Get the index value of the key.
    *
    * @return the index value of the key
    */
    public long getIndex()
        {
        return getIndex(m_lKey);
        }


    /**
    * Get the index value of the key given the underlying long value.
    *
    * @param lKey the key to obtain an index id for
    * @return the index value of the key
    */
    public static long getIndex(long lKey)
        {
        // This keeps the low 49 bits.
        return lKey & MASK_INDEX;
        }

    /**
    * Construct a key from the specified partition id and key index.
    *
    * @param iPartition the partition id value.
    * @param lIndex     the index value for the partition id.
    */
    private long formKey(int iPartition, long lIndex)
        {
        // The partition must fit in 14 bits (0 to 16383) and the index in 49 bits. Together that
        // is 63 bits, which keeps the key non-negative.
        Base.azzert(iPartition >= 0 && iPartition <= MAX_PARTITION);
        Base.azzert(lIndex >= 0 && lIndex <= MAX_INDEX);

        // Example: partition 3 and index 10 give 3 * 2^49 + 10.
        return (((long) iPartition) << NUM_INDEX_BITS) | lIndex;
        }

    /**
    * Return the long value representation of the key.
    *
    * @return the long value representation of the key.
    */
    public long toLong()
        {
        return m_lKey;
        }

    /**
    * Verifies that the SyntheticKey objects are equal.
    *
    * @param other the other object reference to compare against
    *
    * @return true if the keys are equal and false otherwise
    */
    public boolean equals(Object other)
        {
        if (other == null)
            {
            return false;
            }
        else if (this == other)
            {
            return true;
            }

        // The cast throws ClassCastException for any object that is not a SyntheticKey, rather
        // than returning false.
        SyntheticKey otherSyntheticKey = (SyntheticKey) other;
        return this.m_lKey == otherSyntheticKey.m_lKey;
        }

    /**
    * Return a computed hash code based on the key value.
    *
    * @return the hash code for the synthetic key
    */
    public int hashCode()
        {
        // This matches Long.hashCode for the key value, so it stays consistent with equals.
        return new Long(m_lKey).hashCode();
        }

    /**
    * Deserialize the SyntheticKey object from a DataInput stream.
    *
    * @param in  the DataInput stream to read the SyntheticKey object from.
    *
    * @throws IOException  if an I/O error occurs while reading from the stream
    */
    public void readExternal(DataInput in)
            throws IOException
        {
        m_lKey = ExternalizableHelper.readLong(in);
        }

    /**
    * Serialize the SyntheticKey data and contents into a DataOutput stream.
    *
    * @param out the DataOutput stream to write the SyntheticKey contents to.
    *
    * @throws IOException if an I/O error occurs while writing to the stream
    */
    public void writeExternal(DataOutput out)
            throws IOException
        {
        ExternalizableHelper.writeLong(out, m_lKey);
        }

    /**
    * Deserialize the SyntheticKey object from a PofReader.
    *
    * @param in  the PofReader used to read the key
    *
    * @throws IOException  if an error occurs during deserialization
    */
    public void readExternal(PofReader in)
            throws IOException
        {
        m_lKey = in.readLong(0);
        }

    /**
    * Serialize the SyntheticKey object to a PofWriter.
    *
    * @param out                  the PofWriter used to write the SyntheticKey
    *                             object to the PofStream
    *
    * @throws IOException  if an error occurs during serialization
    */
    public void writeExternal(PofWriter out)
            throws IOException
        {
        out.writeLong(0, m_lKey);
        }

    // ----- DataMembers ----------------------------------------------------

    /**
    * The mask selecting the index bits of a key.
    */
    private static final long MASK_INDEX = (1L << 49) - 1;

    /**
    * This constant sets the max key index.
    */
    private static final long MAX_INDEX = MASK_INDEX;

    /**
    * The number of bits used to represent the index into a Synthetic Key.
    */
    private static final int NUM_INDEX_BITS = 49;

    /**
    * The maximum partition id.
    */
    private static final long MAX_PARTITION = (1L << 14) - 1;

    /**
    * The number of bits reserved for partition identifiers.
    */
    private static final int NUM_PARTITION_BITS = 14;

    /**
    * The long representation the SyntheticKey.
    */
    private long m_lKey;
    }
