/*
 * Walks an array of {partition, store} pairs given by setTransfers, which TransferControl fills
 * from its list while holding its lock. next() returns the partition as an Integer and keeps the
 * whole pair, so getPartition and getBackup then report the transfer just returned. Both getters
 * need a prior call to next(); before one, the current pair is null.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

/**
 * Iterates the transfers in progress; after next() the partition and store (Backup: 0 for the
 * primary) of the current transfer are available.
 */
public class PartitionedService$TransferControl$TransferIterator
        extends    com.tangosol.coherence.component.Util
        implements java.util.Iterator
    {
    // ---- Fields declarations ----

    private int[][] __m_Transfers = new int[0][];
    /**
     * Index of the next pair to return; hasNext compares it with the array length.
     */
    private int     __m_Next;
    /**
     * The pair returned by the last next(), as {partition, store}.
     */
    private int[]   __m_Current;

    // Default constructor
    public PartitionedService$TransferControl$TransferIterator()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public PartitionedService$TransferControl$TransferIterator(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    /**
     * Also resets the cursor, so the new array is walked from its start; the array must not be
     * null, since hasNext reads its length.
     */
    public void setTransfers(int[][] aan)
        {
        __m_Transfers = aan;
        __m_Next      = 0;
        }

    public boolean hasNext()
        {
        return __m_Next < __m_Transfers.length;
        }

    public Object next()
        {
        if (!hasNext())
            {
            throw new java.util.NoSuchElementException();
            }
        // Takes the pair at the cursor and then advances it.
        __m_Current = __m_Transfers[__m_Next++];
        return Integer.valueOf(__m_Current[0]);
        }

    public int getPartition()
        {
        return __m_Current[0];
        }

    public int getBackup()
        {
        return __m_Current[1];
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return PartitionedService$TransferControl$TransferIterator.class;
        }
    //-- Java CLASS
    }
