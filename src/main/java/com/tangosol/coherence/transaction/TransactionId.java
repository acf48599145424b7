package com.tangosol.coherence.transaction;

/**
* The identity of a transaction, unique in the cluster.
*/
public interface TransactionId
    {
    /**
     * ServiceConnection takes each new id from the service's XidManager.
     */
    long getId();
    }
