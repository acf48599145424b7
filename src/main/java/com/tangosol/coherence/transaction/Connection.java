package com.tangosol.coherence.transaction;

/**
* A connection to a transactional service: its caches, and the transaction they work in.
*/
public interface Connection
    {
    OptimisticNamedCache getNamedCache(String sName);

    void setAutoCommit(boolean fAutoCommit);

    void setIsolationLevel(Isolation isolation);

    void setEager(boolean fEager);

    boolean isEager();

    /**
     * commit and rollback act on the connection's current transaction.
     */
    void commit();

    void rollback();

    void setRollbackOnly(String sReason);

    void close();

    boolean isClosed();
    }
