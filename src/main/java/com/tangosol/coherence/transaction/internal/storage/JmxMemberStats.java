package com.tangosol.coherence.transaction.internal.storage;

/**
* The member-wide transaction counters a session updates.
*/
public interface JmxMemberStats
    {
    /**
     * Adds one to the count of active transactions on this member.
     */
    void incrementActiveCount();
    }
