package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.Status;

/**
* Told each status a transaction enters.
*/
public interface TransactionStateListener
    {
    /**
     * Receives only the status just entered, not the one it left.
     */
    void stateChanged(Status status);
    }
