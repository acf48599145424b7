package com.tangosol.net.partition;

import java.util.BitSet;

/**
 * A set of partition numbers out of a fixed partition count.
 */
public class PartitionSet
        implements java.io.Serializable
    {
    /**
    * Make an empty set of partitions 0 .. cPartitions-1.
    */
    public PartitionSet(int cPartitions)
        {
        // A count of zero or less is refused, so every set covers at least partition 0.
        if (cPartitions <= 0)
            {
            throw new IllegalArgumentException("partition count " + cPartitions);
            }
        m_cPartitions = cPartitions;
        m_bits        = new BitSet(cPartitions);
        }

    public int getPartitionCount()
        {
        return m_cPartitions;
        }

    /**
    * Add the partition; return true if it was not in the set.
    */
    public boolean add(int nPartition)
        {
        check(nPartition);
        // Read before the set call, to report whether the call changed the set.
        boolean fAdded = !m_bits.get(nPartition);
        m_bits.set(nPartition);
        return fAdded;
        }

    /**
    * Remove the partition; return true if it was in the set.
    */
    public boolean remove(int nPartition)
        {
        check(nPartition);
        boolean fRemoved = m_bits.get(nPartition);
        m_bits.clear(nPartition);
        return fRemoved;
        }

    public boolean contains(int nPartition)
        {
        check(nPartition);
        return m_bits.get(nPartition);
        }

    public int cardinality()
        {
        return m_bits.cardinality();
        }

    public boolean isEmpty()
        {
        return m_bits.isEmpty();
        }

    /**
    * Make the set hold exactly the partitions it did not hold.
    */
    public void invert()
        {
        // Flips only 0 .. count-1, so no bit past the count is ever set; equals and isEmpty rely
        // on that.
        m_bits.flip(0, m_cPartitions);
        }

    /**
    * Return the first partition in the set at or after nPartition, or -1 if there is none.
    */
    public int next(int nPartition)
        {
        // Out of range gives -1 rather than an exception. A loop like n = next(0); n >= 0; n =
        // next(n + 1) therefore ends after the last partition, since next(count) is -1.
        if (nPartition < 0 || nPartition >= m_cPartitions)
            {
            return -1;
            }
        return m_bits.nextSetBit(nPartition);
        }

    public boolean equals(Object o)
        {
        return o instanceof PartitionSet && ((PartitionSet) o).m_cPartitions == m_cPartitions
            && ((PartitionSet) o).m_bits.equals(m_bits);
        }

    public int hashCode()
        {
        // Leaves out the count. Sets that are equal have equal bits, so this stays consistent with
        // equals.
        return m_bits.hashCode();
        }

    public String toString()
        {
        return "PartitionSet{" + m_bits + " of " + m_cPartitions + "}";
        }

    private void check(int nPartition)
        {
        if (nPartition < 0 || nPartition >= m_cPartitions)
            {
            throw new IndexOutOfBoundsException("partition " + nPartition + " of " + m_cPartitions);
            }
        }

    private final int    m_cPartitions;
    private final BitSet m_bits;
    }
