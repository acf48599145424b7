/*
 * The calls the pipeline uses to read a transaction and move it between statuses. SessionManager
 * reads getStatus and getXid, and calls rollback on a transaction that has timed out.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.Isolation;
import com.tangosol.coherence.transaction.Status;
import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.storage.Session;

/**
* A transaction as the pipeline sees it.
*/
public interface Transaction
    {
    void commit();

    void rollback();

    void setCommitted();

    void setRolledback();

    boolean setCommitVersion(long lVersion);

    Isolation getIsolation();

    Session getSession();

    Status getStatus();

    long getTimestamp();

    TransactionId getXid();

    boolean isAutoCommit();

    boolean isEager();
    }
