package com.tangosol.coherence.transaction.internal.storage;

/**
* A key that names the partition it belongs in.
*/
public interface PartitionIdentity
    {
    /**
     * The number of the partition this key is stored in.
     */
    int getPartition();
    }
