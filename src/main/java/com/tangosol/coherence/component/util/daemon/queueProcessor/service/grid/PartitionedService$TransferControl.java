package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import java.util.ArrayList;
import java.util.List;

/**
 * The transfers of partitions in progress on this member: each is a partition and the store it
 * goes to (0 = primary, n = n-th backup).
 */
public class PartitionedService$TransferControl
        extends com.tangosol.coherence.component.Util
    {
    // ---- Fields declarations ----

    // int[] {partition, store} of each transfer in progress
    private final List __m_Transfers = new ArrayList();

    // Default constructor
    public PartitionedService$TransferControl()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public PartitionedService$TransferControl(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public synchronized void beginTransfer(int iPartition, int iStore)
        {
        // The same pair may be added twice; each begin then needs its own endTransfer.
        __m_Transfers.add(new int[] {iPartition, iStore});
        }

    public synchronized void endTransfer(int iPartition, int iStore)
        {
        // A pair that was never begun matches nothing and is ignored.
        for (int i = 0; i < __m_Transfers.size(); i++)
            {
            int[] an = (int[]) __m_Transfers.get(i);
            if (an[0] == iPartition && an[1] == iStore)
                {
                // Removes only the first match and stops, so the loop index never runs past a
                // shifted element.
                __m_Transfers.remove(i);
                return;
                }
            }
        }

    public synchronized boolean isTransferInProgress()
        {
        return !__m_Transfers.isEmpty();
        }

    /**
     * Iterate a snapshot of the transfers in progress.
     */
    public synchronized java.util.Iterator iterateTransfersInProgress()
        {
        PartitionedService$TransferControl$TransferIterator iter =
            new PartitionedService$TransferControl$TransferIterator();
        // The copy is made under the lock; the iterator later sees no begin or end and needs no
        // lock.
        iter.setTransfers((int[][]) __m_Transfers.toArray(new int[0][]));
        return iter;
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return PartitionedService$TransferControl.class;
        }
    //-- Java CLASS
    }
