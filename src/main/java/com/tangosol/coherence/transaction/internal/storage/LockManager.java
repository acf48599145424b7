package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.exception.UnableToAcquireLockException;

/**
 * A LockManager manages write locks on entries through the partition's
 * {@link VersionIndex}.
 *
 */
public class LockManager
    {
    /**
     * Obtains a write lock and fails immediately if a conflict is detected.
     *
     * @param xid       the locking transaction id
     * @param tableInfo the table info
     * @param key       the lock key
     *
     * @return true if the lock was acquired.
     *
     * @throws UnableToAcquireLockException if the lock was not acquired.
     */
    public boolean acquireLock(TransactionId xid, TableInfo tableInfo, SyntheticKey key)
        {
        int               iPartition = key.getPartition();
        String            sTable     = tableInfo.getTableName();
        String            sService   = tableInfo.getServiceName();
        LocalMemberState  lms        = LocalMemberState.getMemberState(sService);
        // The service makes the partition's state as it arrives, before any request runs on it.
        LocalPartitionState lps      = lms.getLocalPartitionState(iPartition);

        try
            {
            return lps.ensureVersionIndex(sTable).setWriteLock(key, xid);
            }

        catch(UnableToAcquireLockException exception)
            {
            // The synthetic key is translated back to its natural key only so the error message
            // names the user's key.
            KeyIndex keys        = lps.getKeyIndex(sTable);
            Object   oNaturalKey = keys.getNaturalKey(key.getIndex());
            throw new UnableToAcquireLockException("Unable to acquire write lock for key:" + oNaturalKey);
            }
        }

    /**
     * Releases a write lock on an entry.
     *
     * @param tableInfo the table info
     * @param key       the lock key
     */
    public void unlock(TableInfo tableInfo, SyntheticKey key)
        {
        LocalMemberState    lms = LocalMemberState.getMemberState(tableInfo.getServiceName());
        LocalPartitionState lps = lms.getLocalPartitionState(key.getPartition());
        lps.ensureVersionIndex(tableInfo.getTableName()).releaseWriteLock(key);
        }

    /**
     * Checks if an entry is locked by anyone.
     *
     * @param tableInfo the table info
     * @param key       the entry - versioned entry key
     *
     * @return true if the entry is locked (by someone, otherwise false.
     */
    public boolean isLocked(TableInfo tableInfo, SyntheticKey key)
        {
        LocalMemberState    lms = LocalMemberState.getMemberState(tableInfo.getServiceName());
        LocalPartitionState lps = lms.getLocalPartitionState(key.getPartition());

        return lps.ensureVersionIndex(tableInfo.getTableName()).getLockOwner(key) != null;
        }
    }
