package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.util.LongArray;
import com.tangosol.util.SparseArray;

/**
 * A {@link KeyIndex} maintains the mappings between the natural cache keys
 * and the synthetic cache keys indexed by a {@link LongArray}.
 *
 */
public class KeyIndex
    {
    // ---- Constructors --------------------------------------------------------

    /**
     * Constructs a {@link KeyIndex} instance.
     *
     * @param iPartition  the associated partition
     */
    public KeyIndex(int iPartition)
        {
        m_iPartition = iPartition;
        }

    // ---- KeyIndex methods ----------------------------------------------------

    /**
     * Allocates a unique synthetic key for a natural key.
     *
     * @param oNatural  the natural key value
     *
     * @return the unique synthetic key
     */
    public synchronized SyntheticKey takeSyntheticKey(Object oNatural)
        {
        LongArray laIndex   = m_naturalKeys;
        // A negative index means the natural key has no slot yet.
        long      lSynthKey = laIndex.indexOf(oNatural);

        if (lSynthKey < 0)
            {
            // An existing mapping is reused, so the same natural key always gets the same
            // synthetic index within this partition.
            lSynthKey = laIndex.add(oNatural);
            }

        return new SyntheticKey(m_iPartition, lSynthKey);
        }

    /**
     * Get a existing synthetic key for a natural key with null, if no such
     * synthetic key exists
     *
     * @param oNatural  the natural key value

     * @return an existing synthetic key else null
     */
    public synchronized SyntheticKey getSyntheticKey(Object oNatural)
        {
        LongArray laIndex   = m_naturalKeys;
        long      lSynthKey = laIndex.indexOf(oNatural);

        // This only looks up and never allocates. A missing key gives null.
        return (lSynthKey >= 0) ? new SyntheticKey(m_iPartition, lSynthKey) : null;
        }

    /**
     * Returns a natural key for a synthetic key.
     *
     * @param lSynthetic  synthetic key index
     *
     * @return the natural key or null if none is mapped for the key
     */
    public synchronized Object getNaturalKey(long lSynthetic)
        {
        return m_naturalKeys.get(lSynthetic);
        }

    /**
     * Determines whether the natural key exists.
     *
     * @param lSynthetic  synthetic key index
     *
     * @return {@code true} if the natural key exists
     */
    public synchronized boolean containsNaturalKey(long lSynthetic)
        {
        return m_naturalKeys.exists(lSynthetic);
        }

    /**
     * Adds the index value associated with an existing natural key.
     *
     * @param lSynthetic the index value associated with the natural key
     * @param oNatural   the natural key
     *
     */
    public synchronized void addKey(long lSynthetic, Object oNatural)
        {
        // The given index is set directly, overwriting any natural key already held at that slot.
        m_naturalKeys.set(lSynthetic, oNatural);
        }

    // ---- data members --------------------------------------------------------

    /**
     * The index of natural keys.
     */
    private final LongArray m_naturalKeys = new SparseArray();

    /**
     * The associated partition's id.
     */
    private int m_iPartition;
    }
