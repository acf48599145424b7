/*
 * Drives the transactional cache API through a fixed script of steps labelled T1 to T18 and prints
 * each observed result as a "JOB " line for a parent test to match. Most steps run on con1, with
 * auto-commit off, over the cache tx-a. Later connections con2 to con7 act as the other
 * transaction in the visibility, locking and isolation steps. All steps share tx-a's contents, so
 * each printed result depends on the commits and rollbacks before it, and reordering steps changes
 * the output. A failing call inside a step is caught by exception and printed as text instead of
 * ending the run. With the argument "storage" the process only joins the service as an extra
 * member, prints READY and waits for its input to end.
 */
package com.tangosol.coherence.transaction;

import com.tangosol.coherence.component.application.console.Node;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.CacheService;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapListener;
import com.tangosol.util.ValueUpdater;
import com.tangosol.util.aggregator.Count;
import com.tangosol.util.extractor.IdentityExtractor;
import com.tangosol.util.filter.AlwaysFilter;
import com.tangosol.util.filter.EqualsFilter;
import com.tangosol.util.filter.GreaterFilter;
import com.tangosol.util.processor.UpdaterProcessor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
* The jobs of transaction connections, run as a process by TransactionJobsTest: one "JOB ..." line for each result.
* This node runs the transactional service; with the argument "2" a second storage node (this class with "storage", a
* process of its own) runs it too.
*/
public class TxJobs
    {
    /**
     * The first argument picks the role: "storage" makes this process the extra member, and "2"
     * makes the script start that member in a child process first.
     */
    public static void main(String[] asArg)
            throws Exception
        {
        if (asArg.length > 0 && asArg[0].equals("storage"))
            {
            // the second node: it runs the service (its storage too) until its input ends
            new DefaultConnectionFactory().createConnection("TransactionalCache");
            // startStorageNode blocks until it reads exactly this line, so it is printed only
            // after the connection, and with it the service, exists.
            System.out.println("READY");
            // Blocks until the parent closes this process's input or destroys it; the bytes read
            // are thrown away.
            while (System.in.read() >= 0)
                {
                }
            System.exit(0);
            }
        // Named with nanoTime so each run gets its own config file; the storage child receives the
        // same path on its command line.
        File fileConfig = Node.config("txjobs" + System.nanoTime());
        // Set before the first connection factory is created, so the cluster this process joins is
        // configured from that file.
        System.setProperty("tangosol.coherence.config", fileConfig.getPath());
        ConnectionFactory factory = new DefaultConnectionFactory();
        Connection        con1    = factory.createConnection("TransactionalCache");
        // The storage member is started only after con1 is created, and only for the argument "2";
        // otherwise process stays null.
        Process           process = asArg.length > 0 && asArg[0].equals("2") ? startStorageNode(fileConfig) : null;
        print("nodes: " + CacheFactory.getCluster().getMemberSet().size());
        // With auto-commit off, every change below stays in con1's open transaction until a commit
        // or rollback.
        con1.setAutoCommit(false);
        OptimisticNamedCache a = con1.getNamedCache("tx-a");

        // T1 insert, refused when the key exists
        a.insert("k1", "v1");
        // The get runs in the same transaction as the insert, so it reads the uncommitted write.
        print("T1 insert, get in the transaction = " + a.get("k1"));
        con1.commit();
        // Eager mode stays on through T2 and is switched off at its end; the exception texts
        // printed in T1 and T2 are taken in this mode.
        con1.setEager(true);
        print("T1 insert of an existing key -> " + exception(() -> a.insert("k1", "v2")));
        // Drops the refused insert's transaction, so k1 keeps the committed v1 for T2.
        con1.rollback();

        // T2 conditional update and delete
        a.update("k1", "v1b", new EqualsFilter(IdentityExtractor.INSTANCE, "v1"));
        print("T2 update where value=v1, get = " + a.get("k1"));
        con1.commit();
        // No value equals zz, so this update's condition fails; the line prints whatever the call
        // throws, or "no exception".
        print("T2 update where value=zz -> " + exception(() -> a.update("k1", "v1c", new EqualsFilter(IdentityExtractor.INSTANCE, "zz"))));
        con1.rollback();
        // Deletes only if the value is still v1b from the committed update; the get that follows
        // runs in the same transaction.
        a.delete("k1", new EqualsFilter(IdentityExtractor.INSTANCE, "v1b"));
        print("T2 delete where value=v1b, get = " + a.get("k1"));
        con1.commit();
        con1.setEager(false);

        // T3, T4 get, getAll, put, putAll, remove, clear
        print("T4 put p1=1 returned " + a.put("p1", 1));
        Map map = new HashMap();
        map.put("p2", 2);
        map.put("p3", 3);
        a.putAll(map);
        // p4 was never written. TreeMap sorts the result so the printed line does not depend on
        // the order getAll returns.
        print("T3 getAll in the transaction = " + new TreeMap(a.getAll(Arrays.asList("p1", "p2", "p3", "p4"))));
        con1.commit();
        // Prints what put and remove return after p1=1, p2=2 and p3=3 were committed above.
        print("T4 put p1=10 returned " + a.put("p1", 10) + ", remove p2 returned " + a.remove("p2"));
        con1.commit();
        print("T3 getAll after commit = " + new TreeMap(a.getAll(Arrays.asList("p1", "p2", "p3"))));
        a.put("p4", 4);
        // p1 is committed and p4 is written only in this transaction; the rollback below drops p4.
        print("T3 getAll of a committed key and one written in the transaction = " + new TreeMap(a.getAll(Arrays.asList("p1", "p4"))));
        con1.rollback();

        // T5 to T8 queries, iteration, size, aggregate
        print("T5 keySet(value>2) = " + new TreeSet(a.keySet(new GreaterFilter(IdentityExtractor.INSTANCE, 2)))
              + ", entrySet(value>0) = " + toMap(a.entrySet(new GreaterFilter(IdentityExtractor.INSTANCE, 0))));
        // TreeSet and toMap sort keys and values so the output does not depend on the sets'
        // iteration order.
        print("T6 keySet() = " + new TreeSet(a.keySet()) + ", entrySet() = " + toMap(a.entrySet())
              + ", values() = " + new TreeSet(a.values()));
        print("T7 size = " + a.size() + ", containsKey(p1) = " + a.containsKey("p1") + ", containsKey(p2) = "
              + a.containsKey("p2") + ", containsValue(3) = " + a.containsValue(3));
        // p9 does not exist, so the key-list count covers only the keys present.
        print("T8 count all = " + a.aggregate(AlwaysFilter.INSTANCE, new Count()) + ", count of p1,p3,p9 = "
              + a.aggregate(Arrays.asList("p1", "p3", "p9"), new Count()));

        // T9 invoke and invokeAll
        print("T9 invoke(p3) -> " + a.invoke("p3", new UpdaterProcessor((ValueUpdater) null, 33)) + ", get p3 = " + a.get("p3"));
        // The filter-based invokeAll runs after the key-list one in the same transaction, so it
        // matches the values the first call set.
        print("T9 invokeAll(p1,p3) -> " + new TreeMap(a.invokeAll(Arrays.asList("p1", "p3"), new UpdaterProcessor((ValueUpdater) null, 5)))
              + ", invokeAll(value=5) -> " + new TreeMap(a.invokeAll(new EqualsFilter(IdentityExtractor.INSTANCE, 5), new UpdaterProcessor((ValueUpdater) null, 6))));
        con1.commit();
        print("T9 after commit = " + new TreeMap(a.getAll(Arrays.asList("p1", "p3"))));
        // p5 is written and then processed before any commit, so the processor acts on the
        // transaction's own write; the rollback drops both.
        a.put("p5", 5);
        a.invoke("p5", new UpdaterProcessor((ValueUpdater) null, 55));
        print("T9 put, invoke, get in one transaction = " + a.get("p5"));
        con1.rollback();

        // T10 indexes
        a.addIndex(IdentityExtractor.INSTANCE, false, null);
        print("T10 with an index keySet(value=6) = " + new TreeSet(a.keySet(new EqualsFilter(IdentityExtractor.INSTANCE, 6))));
        a.removeIndex(IdentityExtractor.INSTANCE);
        print("T10 without it keySet(value=6) = " + new TreeSet(a.keySet(new EqualsFilter(IdentityExtractor.INSTANCE, 6))));
        con1.commit();

        // T11 a map listener
        final List listEvents = Collections.synchronizedList(new ArrayList());
        // Records each event as text with its key and values, so the printed list shows the kind
        // and order of events.
        MapListener listener = new MapListener()
            {
            public void entryInserted(MapEvent evt)
                {
                listEvents.add("inserted " + evt.getKey() + "=" + evt.getNewValue());
                }

            public void entryUpdated(MapEvent evt)
                {
                listEvents.add("updated " + evt.getKey() + " " + evt.getOldValue() + "->" + evt.getNewValue());
                }

            public void entryDeleted(MapEvent evt)
                {
                listEvents.add("deleted " + evt.getKey() + " was " + evt.getOldValue());
                }
            };
        // This listener covers all keys. Each change of L1 is committed on its own, so insert,
        // update and delete arrive from separate commits.
        a.addMapListener(listener);
        a.put("L1", "x");
        con1.commit();
        a.put("L1", "y");
        con1.commit();
        a.remove("L1");
        con1.commit();
        // Events are collected during this half-second wait; any that arrive later are missing
        // from the printed line.
        Thread.sleep(500);
        print("T11 events = " + listEvents);
        a.removeMapListener(listener);
        listEvents.clear();
        // From here only key L2 is listened to; false for the lite flag asks for events that carry
        // old and new values.
        a.addMapListener(listener, "L2", false);
        // L1 changes in the same commit but lies outside the key listener.
        a.put("L1", "z");
        a.put("L2", "z");
        con1.commit();
        Thread.sleep(500);
        // The change of L2 to zz is committed after the key listener is removed, which is what the
        // final list checks.
        a.removeMapListener(listener, "L2");
        a.put("L2", "zz");
        con1.commit();
        Thread.sleep(500);
        print("T11 after removing it, and with a listener of L2 only = " + listEvents);

        // T12 name
        print("T12 getCacheName = " + a.getCacheName() + ", service = " + a.getCacheService().getInfo().getServiceName());

        // T13 commit, rollback, rollback-only
        Connection con2 = factory.createConnection("TransactionalCache");
        con2.setAutoCommit(false);
        OptimisticNamedCache b = con2.getNamedCache("tx-a");
        a.put("v1", "first");
        // con1's put is not committed yet, so this shows what another transaction sees of an
        // uncommitted write.
        print("T13 before commit the other connection sees " + b.get("v1"));
        con1.commit();
        // Committing con2 ends its open transaction, so the next read runs in a new one after
        // con1's commit.
        con2.commit();
        print("T13 after commit the other connection sees " + b.get("v1"));
        con2.commit();
        a.put("v1", "second");
        con1.rollback();
        print("T13 after rollback v1 = " + a.get("v1"));
        a.put("v1", "third");
        // Marks con1 so its next commit is refused; the refused commit's text and v1 are printed,
        // and the commit that follows closes out the transaction.
        con1.setRollbackOnly("the job asked for it");
        print("T13 rollback-only then commit -> " + exception(con1::commit) + "; v1 = " + a.get("v1"));
        con1.commit();

        // T14 auto-commit
        Connection con3 = factory.createConnection("TransactionalCache");
        con3.setAutoCommit(true);
        OptimisticNamedCache c = con3.getNamedCache("tx-a");
        c.put("auto", "yes");
        Map map2 = new HashMap();
        map2.put("auto2", 1);
        map2.put("auto3", 2);
        c.putAll(map2);
        print("T14 after auto-commit put and putAll the other connection sees "
              + new TreeMap(b.getAll(Arrays.asList("auto", "auto2", "auto3"))));
        // Ends con2's read transaction.
        con2.commit();

        // T15 deferred and eager execution
        a.putAll(Collections.singletonMap("d1", "deferred"));
        print("T15 deferred putAll: the key is unlocked for the other connection until commit -> "
              + exception(() -> {con2.setEager(true); b.put("d1", "other"); con2.rollback();}));
        con1.commit();
        print("T15 after commit the other connection sees " + b.get("d1"));
        con2.commit();
        // con1 is eager from here, so its putAll claims e1 when called; con2 is still eager from
        // the lambda in the previous step.
        con1.setEager(true);
        a.putAll(Collections.singletonMap("e1", "eager"));
        print("T15 eager putAll: the other connection is refused the key at once -> " + exception(() -> b.put("e1", "other")));
        // Rolls back con2's refused write; con1 then commits e1 and returns to deferred mode.
        con2.rollback();
        con1.commit();
        con1.setEager(false);

        // T17 two connections writing one key; a failed predicate
        a.put("lock", "con1");
        print("T17 the second connection writes the same key -> " + exception(() -> b.put("lock", "con2")));
        con2.rollback();
        con1.commit();
        // After con1 commits lock=con1, no value equals zz, so con2's conditional update has a
        // failing condition.
        print("T17 a failed predicate -> " + exception(() -> b.update("lock", "con2", new EqualsFilter(IdentityExtractor.INSTANCE, "zz"))));
        con2.rollback();
        // con2 leaves eager mode here, after running T15 and T17 with it on.
        con2.setEager(false);

        // T16 the isolation levels
        Connection con4 = factory.createConnection("TransactionalCache");
        con4.setAutoCommit(false);
        OptimisticNamedCache d = con4.getNamedCache("tx-a");
        // Every isolation level gets the same pass: commit iso=before, wait, set the level, read,
        // let con1 commit iso=after, read at once, wait, read again. con4 commits at the end of
        // each pass, so the next level starts in a new transaction.
        for (Isolation isolation : Isolation.values())
            {
            a.put("iso", "before");
            con1.commit();
            Thread.sleep(3000);   // the version manager publishes the consistent read version (a pass each 0.5s)
            con4.setIsolationLevel(isolation);
            // Concatenation turns a missing value into the text null instead of failing.
            String s1 = d.get("iso") + "";
            a.put("iso", "after");
            con1.commit();
            String s2 = d.get("iso") + "";
            Thread.sleep(3000);
            String s3 = d.get("iso") + "";
            con4.commit();
            print("T16 " + isolation + ": read, another commits, read at once, read 3s later = " + s1 + " " + s2 + " " + s3);
            }
        // a monotonic read the consistent read version can't serve: this connection committed above it while another
        // transaction holds its write open
        a.put("open", "held");
        d.put("mine", "committed");
        con4.commit();
        con4.setIsolationLevel(Isolation.TX_MONOTONIC_CONSISTENT_READ);
        print("T16 monotonic read above the consistent read version -> " + exception(() -> d.get("mine")));
        con4.rollback();
        con1.rollback();

        // T18 a connection's defaults: auto-commit and eager locking on
        Connection con5 = factory.createConnection("TransactionalCache");
        // No commit is called on con5; b's read afterwards shows whether the insert was committed
        // by the call itself.
        con5.getNamedCache("tx-a").insert("dflt", 1);
        con5.close();
        print("T18 a default connection's insert, seen by another without a commit = " + b.get("dflt"));
        con2.commit();
        // Two more connections, with auto-commit off and eager left at its default, so con7 writes
        // the key while con6's transaction still holds it.
        Connection con6 = factory.createConnection("TransactionalCache");
        Connection con7 = factory.createConnection("TransactionalCache");
        con6.setAutoCommit(false);
        con7.setAutoCommit(false);
        con6.getNamedCache("tx-a").put("dflt", 2);
        print("T18 a second writer of the key, at once -> " + exception(() -> con7.getNamedCache("tx-a").put("dflt", 3)));
        con7.rollback();
        con6.rollback();

        // T12 destroy
        OptimisticNamedCache e = con1.getNamedCache("tx-d");
        e.put("x", 1);
        con1.commit();
        e.destroy();
        // The checks match cache names by suffix, so any name the service lists that ends in tx-d
        // or tx-a counts.
        List<String> listCaches = Collections.list(((CacheService) CacheFactory.getCluster().getService("TransactionalCache")).getCacheNames());
        print("T12 after destroy the service has tx-d caches: " + listCaches.stream().anyMatch(s -> s.endsWith("tx-d"))
              + ", tx-a caches: " + listCaches.stream().anyMatch(s -> s.endsWith("tx-a")));
        // Stops the storage child, which is blocked reading its input, for the "2" run.
        if (process != null)
            {
            process.destroy();
            }
        // Ends the JVM at once, whatever threads are still running.
        System.exit(0);
        }

    /**
     * Starts this class with "storage" in a child JVM on the same class path and config, discards
     * its standard error and reads its output until READY. When the output ends first, readLine
     * returns null and the method throws.
     */
    private static Process startStorageNode(File fileConfig)
            throws Exception
        {
        String  sJava   = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(sJava, "-Dtangosol.coherence.config=" + fileConfig, "-cp",
                System.getProperty("java.class.path"), TxJobs.class.getName(), "storage")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        for (String s; !"READY".equals(s = in.readLine()); )
            {
            if (s == null)
                {
                throw new IllegalStateException("the storage node ended");
                }
            }
        Thread.sleep(3000);   // the partitions settle between the two members
        return process;
        }

    /**
     * The "JOB " prefix separates these lines from the rest of the process's output;
     * JobProcess.run with that prefix keeps only these lines.
     */
    private static void print(String s)
        {
        System.out.println("JOB " + s);
        }

    /**
     * Reports the outcome as text: "no exception", or the RuntimeException's simple class name and
     * message. Errors are not caught and propagate.
     */
    private static String exception(Runnable task)
        {
        try
            {
            task.run();
            return "no exception";
            }
        catch (RuntimeException e)
            {
            return e.getClass().getSimpleName() + ": " + e.getMessage();
            }
        }

    /**
     * Copies the entries into a TreeMap so they print in key order; keys that cannot be compared
     * with each other make TreeMap throw ClassCastException.
     */
    private static Map toMap(Set setEntries)
        {
        Map map = new TreeMap();
        for (Object o : setEntries)
            {
            Map.Entry entry = (Map.Entry) o;
            map.put(entry.getKey(), entry.getValue());
            }
        return map;
        }
    }
