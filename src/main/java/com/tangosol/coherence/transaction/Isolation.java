package com.tangosol.coherence.transaction;

/**
* The isolation levels of a transaction: which committed version its reads see.
*/
public enum Isolation
    {
    /**
     * A new ServiceConnection starts at this level.
     */
    READ_COMMITTED,
    STMT_CONSISTENT_READ,
    STMT_MONOTONIC_CONSISTENT_READ,
    TX_CONSISTENT_READ,
    TX_MONOTONIC_CONSISTENT_READ
    }
