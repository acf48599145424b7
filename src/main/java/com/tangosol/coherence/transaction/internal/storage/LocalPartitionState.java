package com.tangosol.coherence.transaction.internal.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A {@link LocalPartitionState} manages transactional state for a partition
 * locally-managed by a {@link  LocalMemberState}.
 */
public class LocalPartitionState
    {
    /**
     * Constructs a {@link LocalPartitionState} instance.
     *
     * @param iPartition   the associated partition
     * @param lm           the associated member state
     */
    protected LocalPartitionState(int iPartition, LocalMemberState lm)
        {
        m_iPartition        = iPartition;
        m_dependencyManager = new VersionDependencyManager(lm);
        }

    // ---- LocalPartitionState methods -----------------------------------------

    /**
     * @return the associated partition id
     */
    public int getPartition()
        {
        return m_iPartition;
        }

    /**
     * Obtains a key index manager by table name.
     * <p>
     * Safe for concurrent access.
     *
     * @param sTable   the physical table name
     *
     * @return the requested {@link KeyIndex}
     */
    public KeyIndex getKeyIndex(String sTable)
        {
        // The HashMap is guarded by its own lock so that get-or-create runs as a single step.
        synchronized (m_keyIndexes)
            {
            KeyIndex index = m_keyIndexes.get(sTable);

            if (index == null)
                {
                index = new KeyIndex(m_iPartition);
                m_keyIndexes.put(sTable, index);
                }

            return index;
            }
        }

    /**
     * Obtains a {@link VersionIndex} for a table.
     * <p>
     * Safe for concurrent access.
     *
     * @param sTable   the physical table name
     *
     * @return the requested {@link VersionIndex}
     */
    public VersionIndex ensureVersionIndex(String sTable)
        {
        // The map is concurrent, but the lock still makes check-then-create atomic, so each table
        // gets one index.
        synchronized (m_versionsIndexes)
            {
            VersionIndex index = m_versionsIndexes.get(sTable);

            if (index == null)
                {
                index = new VersionIndex(sTable);
                m_versionsIndexes.put(sTable, index);
                }

            return index;
            }
        }

    /**
     * Obtains all of the existing {@link VersionIndex} mappings.
     *
     * @return  the existing {@link VersionIndex} mappings
     */
    public Map<String, VersionIndex> getExistingVersionIndexes()
        {
        // This returns the live map, not a copy.
        return m_versionsIndexes;
        }

    /**
     * Get the {@link VersionDependencyManager} specific ot this partition state.
     *
     * @return the {@link VersionDependencyManager}
     */
    public VersionDependencyManager getDependencyManager()
        {
        return m_dependencyManager;
        }

    /**
     * Returns the version ceiling from the last garbage collection execution.
     *
     * @return the last backup collector version ceiling or -1L if the partition
     *         has not been collected
     */
    public long getLastGcCeiling()
        {
        return m_lLastGcCeiling;
        }

    /**
     * Sets the version ceiling from the last garbage collection execution.
     *
     * @param lCeiling the version ceiling used for the last garbage collection
     */
    public void setLastGcCeiling(long lCeiling)
        {
        m_lLastGcCeiling = lCeiling;
        }

    // ---- data members --------------------------------------------------------

    /**
     * A map of key indexes for each table.
     */
    private final Map<String, KeyIndex> m_keyIndexes = new HashMap<>();

    /**
     * A map (table name --> version index).
     */
    private final Map<String, VersionIndex> m_versionsIndexes = new ConcurrentHashMap<>();

    /**
     * The version ceiling used for the last garbage collection operation or -1L
     * if this partition has not been collected.
     */
    private long m_lLastGcCeiling = -1L;

    /**
     * The associated partition id.
     */
    private final int m_iPartition;

    /**
     * The {@link VersionDependencyManager}.
     */
    private final VersionDependencyManager m_dependencyManager;
    }
