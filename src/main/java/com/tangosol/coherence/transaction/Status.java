package com.tangosol.coherence.transaction;

/**
* The status of a transaction; the order matches TransactionImpl.State, which maps to it by ordinal.
*/
public enum Status
    {
    ACTIVE,
    COMMITTING,
    ROLLINGBACK,
    PREPARING,
    COMMITTED,
    ROLLEDBACK,
    PREPARED,
    /**
     * ServiceConnection keeps reusing a transaction while it is ACTIVE or RB_ONLY.
     */
    RB_ONLY,
    ERROR
    }
