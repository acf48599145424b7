/*
 * Checks storage rules of the transaction layer directly on VersionIndex, XidManager,
 * LocalMemberState with its VersionDependencyManager, and Operation's insert predicate, each test
 * building its own state with no cluster. The visibility test registers a named LocalMemberState
 * that XidManager reaches through a TableInfoImpl, so versions go both into a loose index and into
 * that member's partition index. The three XID constants are distinct ids shared by all tests.
 */
package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.exception.UnableToAcquireLockException;
import com.tangosol.coherence.transaction.internal.SimpleXid;
import com.tangosol.coherence.transaction.internal.XidManager;
import com.tangosol.coherence.transaction.internal.operation.Operation;

import org.junit.Test;

import java.util.Collections;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
* The rules the transaction jobs rest on: write locks, which version a reader sees, the stable version, predicates.
*/
public class TransactionRulesTest
    {
    @Test
    public void aKeyIsWriteLockedByOneTransaction()
        {
        VersionIndex index = new VersionIndex("t");
        SyntheticKey key   = new SyntheticKey(1, 5);
        // A first setWriteLock returns true; the same owner asking again gets false rather than an
        // error, while a different owner gets UnableToAcquireLockException until the lock is
        // released.
        assertTrue(index.setWriteLock(key, XID1));
        assertFalse(index.setWriteLock(key, XID1));
        try
            {
            index.setWriteLock(key, XID2);
            fail("a second transaction took the lock");
            }
        catch (UnableToAcquireLockException e)
            {
            // the lock stays with the first
            }
        assertEquals(XID1, index.getLockOwner(key));
        index.releaseWriteLock(key);
        assertTrue(index.setWriteLock(key, XID2));
        }

    @Test
    public void aReaderSeesTheVersionCurrentAtItsReadVersion()
        {
        VersionIndex index = new VersionIndex("t");
        SyntheticKey key   = new SyntheticKey(1, 5);
        index.addVersion(key, XID1, 3);
        index.addVersion(key, XID2, 7);
        // Versions are added at write versions 3 and 7, so a read at 2 finds none, reads from 3 to
        // 6 find XID1, and only reads at 7 or above find XID2.
        assertNull(index.getXid(key, 2));
        assertEquals(XID1, index.getXid(key, 3));
        assertEquals(XID1, index.getXid(key, 6));
        assertEquals(XID2, index.getXid(key, Long.MAX_VALUE));

        // The member state and table info are found by the names "rules" and "t", and the versions
        // go into partition 1, the partition the key was built with.
        LocalMemberState.register("rules", null);
        LocalMemberState.getMemberState("rules").ensureLocalPartitionState(1).ensureVersionIndex("t").addVersion(key, XID1, 3);
        LocalMemberState.getMemberState("rules").ensureLocalPartitionState(1).ensureVersionIndex("t").addVersion(key, XID2, 7);
        TableInfo info  = new TableInfoImpl("t", "rules");
        Set       setNo = Collections.emptySet();
        // XID3 reads at version 5 with no writes of its own: XID1's version from 3 is visible,
        // XID2's from 7 only once the read version reaches it.
        assertTrue(XidManager.isKeyVisibleByTx(new XidSyntheticKey(key, XID1), XID3, setNo, 5, info));
        assertFalse(XidManager.isKeyVisibleByTx(new XidSyntheticKey(key, XID2), XID3, setNo, 5, info));
        assertTrue(XidManager.isKeyVisibleByTx(new XidSyntheticKey(key, XID2), XID3, setNo, Long.MAX_VALUE, info));

        // a transaction that wrote the key sees its own value and no committed one
        Set setOwn = Collections.singleton(new XidSyntheticKey(key, XID3));
        assertTrue(XidManager.isKeyVisibleByTx(new XidSyntheticKey(key, XID3), XID3, setOwn, 5, info));
        assertFalse(XidManager.isKeyVisibleByTx(new XidSyntheticKey(key, XID2), XID3, setOwn, Long.MAX_VALUE, info));
        }

    @Test
    public void theStableVersionStaysBelowOpenWrites()
        {
        LocalMemberState lms = new LocalMemberState(null);
        VersionDependencyManager deps = lms.ensureLocalPartitionState(2).getDependencyManager();
        lms.setCurrentWriteVersion(10);
        // addDependency returns the current write version; the stable version is the lowest still
        // open, 10 while XID1 and XID2 hold 10 and 12.
        assertEquals(10, deps.addDependency(XID1));
        lms.setCurrentWriteVersion(12);
        assertEquals(12, deps.addDependency(XID2));
        assertEquals(10, deps.getLastStableVersion());
        // Committing XID1 drops its dependency, so the stable version rises to XID2's 12; with
        // none left open it follows the current write version, 13.
        deps.commitVersionDependency(XID1, 11);
        assertFalse(deps.containsDependency(XID1));
        assertEquals(12, deps.getLastStableVersion());
        deps.removeDependency(XID2);
        lms.setCurrentWriteVersion(13);
        assertEquals(13, deps.getLastStableVersion());
        }

    @Test
    public void anInsertNeedsNoPreviousValue()
        {
        assertTrue(Operation.INSERT_PREDICATE.evaluate(null));
        assertFalse(Operation.INSERT_PREDICATE.evaluate("x"));
        }

    private static final TransactionId XID1 = new SimpleXid(1);
    private static final TransactionId XID2 = new SimpleXid(2);
    private static final TransactionId XID3 = new SimpleXid(3);
    }
