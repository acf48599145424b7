package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.coherence.transaction.TransactionId;

import java.util.HashMap;
import java.util.Map;

/**
* The transactions with uncommitted writes in one partition, each with the write version it started from. A version is
* stable once no open transaction can still commit at or below it: every transaction commits above its dependency.
*/
public class VersionDependencyManager
    {
    public VersionDependencyManager(LocalMemberState lms)
        {
        m_lms = lms;
        }

    /**
    * Record the transaction as writing in this partition, from the member's current write version or the partition's
    * last commit, whichever is higher (so that it commits above every commit here).
    *
    * @return the version the transaction writes from
    */
    public synchronized long addDependency(TransactionId xid)
        {
        // A transaction that is already recorded keeps its first version, so later writes by it
        // never move its dependency up.
        Long lVersion = m_mapDeps.get(xid);
        if (lVersion == null)
            {
            // A new transaction writes from the higher of the member's write version and the last
            // commit here. The result is never below 0, even before anything has committed here,
            // when the last commit is still -1. For example, write version 5 and last commit 7
            // give 7.
            lVersion = Math.max(Math.max(m_lms.getCurrentWriteVersion(), m_lLastCommit), 0L);
            m_mapDeps.put(xid, lVersion);
            }
        return lVersion;
        }

    /**
    * Record the transaction as writing from the given version (a lock that arrived with a partition).
    */
    public synchronized void addDependency(TransactionId xid, long lVersion)
        {
        Long lOld = m_mapDeps.get(xid);
        // When two versions arrive for one transaction, the lower one is kept. The stable version
        // is then held at or below what either source needs.
        m_mapDeps.put(xid, lOld == null ? lVersion : Math.min(lOld, lVersion));
        }

    /**
    * The transaction committed here at the version: it is no longer open.
    */
    public synchronized void commitVersionDependency(TransactionId xid, long lVersion)
        {
        m_mapDeps.remove(xid);
        // The last commit only ever rises, so a commit that arrives late at a lower version leaves
        // it unchanged.
        m_lLastCommit = Math.max(m_lLastCommit, lVersion);
        }

    /**
    * The transaction rolled back here: it is no longer open.
    */
    public synchronized void removeDependency(TransactionId xid)
        {
        m_mapDeps.remove(xid);
        }

    public synchronized boolean containsDependency(TransactionId xid)
        {
        return m_mapDeps.containsKey(xid);
        }

    /**
    * The highest version every read can be served at: below no open transaction's commit.
    */
    public synchronized long getLastStableVersion()
        {
        // The result is the lowest open dependency, else the higher of write version and last
        // commit. For example, write version 10 with dependencies {4, 8} gives 4.
        long lStable = Math.max(m_lms.getCurrentWriteVersion(), m_lLastCommit);
        for (long lVersion : m_mapDeps.values())
            {
            lStable = Math.min(lStable, lVersion);
            }
        return lStable;
        }

    private final LocalMemberState m_lms;
    private final Map<TransactionId, Long> m_mapDeps = new HashMap<>();
    /**
     * -1 means that nothing has committed in this partition yet.
     */
    private long m_lLastCommit = -1L;
    }
