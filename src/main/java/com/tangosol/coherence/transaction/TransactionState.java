package com.tangosol.coherence.transaction;

/**
* The state of a transaction (TransactionImpl).
*/
public interface TransactionState
    {
    }
