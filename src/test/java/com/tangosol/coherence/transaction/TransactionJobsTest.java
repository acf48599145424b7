/*
 * Checks transactional cache behaviour by running the TxJobs class once in a separate process
 * through JobProcess and then asserting on the lines it printed. The one-time setup stores those
 * lines in the static list, and each test method reads from it, looking up a line by its label
 * with line and comparing the text after that label. The order in which the tests run therefore
 * does not affect them. The last test instead serializes two transaction operations with
 * ExternalizableHelper and reads them back in the same JVM.
 */
package com.tangosol.coherence.transaction;

import com.tangosol.coherence.transaction.internal.SimpleXid;
import com.tangosol.coherence.transaction.internal.operation.AddIndexOperation;
import com.tangosol.coherence.transaction.internal.operation.FetchOperation;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.extractor.ReflectionExtractor;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;
import java.util.Set;

import static com.tangosol.coherence.transaction.JobProcess.line;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
* The transaction jobs through connections against a node (TxJobs, run as a process).
*/
public class TransactionJobsTest
    {
    @BeforeClass
    public static void runJobs()
            throws Exception
        {
        // Runs once before any test, so if it throws, every test in the class fails; the labels
        // given to line below must match what TxJobs prints character for character, trailing
        // space included.
        s_listLines = JobProcess.run(TxJobs.class, "JOB ", 180);
        }

    @Test
    public void insert()
        {
        assertEquals("v1", line(s_listLines, "T1 insert, get in the transaction = "));
        // startsWith is used because the printed result is the exception's class name followed by
        // its message.
        assertTrue(line(s_listLines, "T1 insert of an existing key -> ").startsWith("PredicateFailedException"));
        }

    @Test
    public void conditionalUpdateAndDelete()
        {
        assertEquals("v1b", line(s_listLines, "T2 update where value=v1, get = "));
        assertTrue(line(s_listLines, "T2 update where value=zz -> ").startsWith("PredicateFailedException"));
        assertEquals("null", line(s_listLines, "T2 delete where value=v1b, get = "));
        }

    @Test
    public void getAllSeesOwnWrites()
        {
        // The expected values are printed maps, so the entry order inside the string is part of
        // what is asserted.
        assertEquals("{p1=1, p2=2, p3=3}", line(s_listLines, "T3 getAll in the transaction = "));
        assertEquals("{p1=10, p3=3}", line(s_listLines, "T3 getAll after commit = "));
        assertEquals("{p1=10, p4=4}", line(s_listLines, "T3 getAll of a committed key and one written in the transaction = "));
        }

    @Test
    public void putAndRemoveReturnTheOldValue()
        {
        assertEquals("null", line(s_listLines, "T4 put p1=1 returned "));
        // One printed line carries several results: only its start is the label, and the expected
        // text holds the rest, here the old value 1 from putting p1=10 and 2 from removing p2.
        assertEquals("1, remove p2 returned 2", line(s_listLines, "T4 put p1=10 returned "));
        }

    @Test
    public void queries()
        {
        assertEquals("[p1, p3], entrySet(value>0) = {p1=10, p3=3}", line(s_listLines, "T5 keySet(value>2) = "));
        }

    @Test
    public void fullIteration()
        {
        assertEquals("[p1, p3], entrySet() = {p1=10, p3=3}, values() = [3, 10]", line(s_listLines, "T6 keySet() = "));
        }

    @Test
    public void sizeAndContains()
        {
        assertEquals("2, containsKey(p1) = true, containsKey(p2) = false, containsValue(3) = true", line(s_listLines, "T7 size = "));
        }

    @Test
    public void aggregate()
        {
        // Counting p1, p3 and p9 gives 2, the same as counting all entries, so p9 contributes
        // nothing.
        assertEquals("2, count of p1,p3,p9 = 2", line(s_listLines, "T8 count all = "));
        }

    @Test
    public void invokeAndInvokeAll()
        {
        assertEquals("true, get p3 = 33", line(s_listLines, "T9 invoke(p3) -> "));
        assertEquals("{p1=true, p3=true}, invokeAll(value=5) -> {p1=true, p3=true}", line(s_listLines, "T9 invokeAll(p1,p3) -> "));
        assertEquals("{p1=6, p3=6}", line(s_listLines, "T9 after commit = "));
        assertEquals("55", line(s_listLines, "T9 put, invoke, get in one transaction = "));
        }

    @Test
    public void indexes()
        {
        assertEquals("[p1, p3]", line(s_listLines, "T10 with an index keySet(value=6) = "));
        // The query must return the same keys whether or not the index exists.
        assertEquals("[p1, p3]", line(s_listLines, "T10 without it keySet(value=6) = "));
        }

    @Test
    public void mapListener()
        {
        assertEquals("[inserted L1=x, updated L1 x->y, deleted L1 was y]", line(s_listLines, "T11 events = "));
        assertEquals("[inserted L2=z]", line(s_listLines, "T11 after removing it, and with a listener of L2 only = "));
        }

    @Test
    public void nameAndDestroy()
        {
        assertEquals("tx-a, service = TransactionalCache", line(s_listLines, "T12 getCacheName = "));
        // Destroying tx-d takes only that cache off the service; tx-a is still listed.
        assertEquals("false, tx-a caches: true", line(s_listLines, "T12 after destroy the service has tx-d caches: "));
        }

    @Test
    public void commitRollbackAndRollbackOnly()
        {
        assertEquals("null", line(s_listLines, "T13 before commit the other connection sees "));
        assertEquals("first", line(s_listLines, "T13 after commit the other connection sees "));
        assertEquals("first", line(s_listLines, "T13 after rollback v1 = "));
        // Marking the transaction rollback-only turns the later commit into a RollbackException,
        // and v1 keeps its committed value.
        assertEquals("RollbackException: The transaction was rolled back. the job asked for it; v1 = first",
                     line(s_listLines, "T13 rollback-only then commit -> "));
        }

    @Test
    public void autoCommit()
        {
        assertEquals("{auto=yes, auto2=1, auto3=2}", line(s_listLines, "T14 after auto-commit put and putAll the other connection sees "));
        }

    @Test
    public void eagerAndDeferred()
        {
        // A deferred putAll leaves the key unlocked for others until commit, whereas an eager one
        // makes the other connection fail at once.
        assertEquals("no exception", line(s_listLines, "T15 deferred putAll: the key is unlocked for the other connection until commit -> "));
        assertEquals("deferred", line(s_listLines, "T15 after commit the other connection sees "));
        assertTrue(line(s_listLines, "T15 eager putAll: the other connection is refused the key at once -> ")
                       .startsWith("UnableToAcquireLockException"));
        }

    @Test
    public void lockConflictAndFailedPredicate()
        {
        assertTrue(line(s_listLines, "T17 the second connection writes the same key -> ").startsWith("UnableToAcquireLockException"));
        assertTrue(line(s_listLines, "T17 a failed predicate -> ").startsWith("PredicateFailedException"));
        }

    @Test
    public void connectionDefaults()
        {
        // A connection with default settings makes an insert visible to another connection without
        // an explicit commit, yet still holds the key against a second writer.
        assertEquals("1", line(s_listLines, "T18 a default connection's insert, seen by another without a commit = "));
        assertTrue(line(s_listLines, "T18 a second writer of the key, at once -> ").startsWith("UnableToAcquireLockException"));
        }

    @Test
    public void isolationLevels()
        {
        // Each isolation level prints three reads, each as before or after another connection's
        // commit; the statement-level ones see the change only on the later read, and the
        // transaction-level ones never see it.
        String s = ": read, another commits, read at once, read 3s later = ";
        assertEquals("before after after", line(s_listLines, "T16 READ_COMMITTED" + s));
        assertEquals("before before after", line(s_listLines, "T16 STMT_CONSISTENT_READ" + s));
        assertEquals("before before after", line(s_listLines, "T16 STMT_MONOTONIC_CONSISTENT_READ" + s));
        assertEquals("before before before", line(s_listLines, "T16 TX_CONSISTENT_READ" + s));
        assertEquals("before before before", line(s_listLines, "T16 TX_MONOTONIC_CONSISTENT_READ" + s));
        // A monotonic read asked for above the consistent read version times out instead of
        // returning a value.
        assertTrue(line(s_listLines, "T16 monotonic read above the consistent read version -> ").startsWith("ReadTimedOutException"));
        }

    /**
    * An operation reaches a storage member serialized: its keys and an index's definition travel with it.
    */
    @Test
    public void operationsKeepTheirStateOnTheWire()
            throws Exception
        {
        FetchOperation fetch = new FetchOperation("TransactionalCache");
        fetch.setXid(new SimpleXid(7L));
        fetch.addKey("k1");
        AddIndexOperation index = new AddIndexOperation("TransactionalCache");
        index.setXid(new SimpleXid(7L));
        index.setValueExtractor(new ReflectionExtractor("length"));
        index.setOrdered(true);
        index.setComparator(String.CASE_INSENSITIVE_ORDER);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream      out   = new DataOutputStream(bytes);
        // Both operations go into one stream and are read back in the same order, fetch first.
        ExternalizableHelper.writeObject(out, fetch);
        ExternalizableHelper.writeObject(out, index);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));

        FetchOperation fetchRead = (FetchOperation) ExternalizableHelper.readObject(in);
        assertEquals(Set.of("k1"), fetchRead.getKeys());
        // The one key added before writing makes the read copy report isSingleKey.
        assertTrue(fetchRead.isSingleKey());
        AddIndexOperation indexRead = (AddIndexOperation) ExternalizableHelper.readObject(in);
        // The extractor is checked with equals, not identity, because it was rebuilt from the
        // stream.
        assertEquals(new ReflectionExtractor("length"), indexRead.getValueExtractor());
        assertTrue(indexRead.isOrdered());
        // assertSame holds because the JDK's case-insensitive comparator resolves to the shared
        // String.CASE_INSENSITIVE_ORDER instance when deserialized.
        assertSame(String.CASE_INSENSITIVE_ORDER, indexRead.getComparator());
        }

    /**
     * Filled once by runJobs and only read by the tests.
     */
    private static List<String> s_listLines;
    }
