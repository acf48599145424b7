/*
 * Starts two console nodes that run the transactional service and runs clients against them, each
 * client a service member in its own JVM. aNewClientsFirstTransaction checks the result line of
 * each client mode. aLockStaysThroughAJoin holds locks on 40 keys, adds a third node and checks
 * that those locks still refuse a second writer once partitions have moved. The config file and
 * the node list are static, so both tests, the child processes and the teardown share them, and
 * the node added by the join test is closed with the others.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.component.application.console.Node;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService;
import com.tangosol.coherence.transaction.Connection;
import com.tangosol.coherence.transaction.DefaultConnectionFactory;
import com.tangosol.coherence.transaction.OptimisticNamedCache;
import com.tangosol.coherence.transaction.exception.UnableToAcquireLockException;
import com.tangosol.net.CacheFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/**
* Transactions on partitions that move (two console nodes, client processes that are members of the service too):
* a client's first transaction runs on the partitions it has just taken, and a lock stays with its key through a join.
*/
public class PartitionMoveTxTest
    {
    /**
     * Nodes start one at a time, and each is awaited for up to 60s on the text Started version
     * manager before the next starts.
     */
    @BeforeClass
    public static void startNodes()
            throws Exception
        {
        s_fileConfig = Node.clientConfig("txmove-" + ProcessHandle.current().pid());
        for (int i = 0; i < 2; i++)
            {
            s_listNodes.add(new Node(s_fileConfig));
            s_listNodes.get(i).await("Started version manager", 60000L);
            }
        }

    @AfterClass
    public static void stopNodes()
        {
        // This JVM's own membership, gained through Client.connect in the tests, ends before the
        // nodes are closed.
        CacheFactory.getCluster().shutdown();
        s_listNodes.forEach(Node::close);
        }

    @Test(timeout = 180000L)
    public void aNewClientsFirstTransaction()
            throws Exception
        {
        // Each run is a new JVM and the order matters: commit writes r=old, update changes r to
        // victim, and get reads it back. get prints its read as the first TXMOVE line, which run
        // returns instead of the committed line that follows.
        assertEquals("committed", run("commit"));
        assertEquals("committed", run("update"));
        assertEquals("victim", run("get"));
        assertEquals("committed", run("insert"));   // a default (auto-commit) connection's first write
        // A fresh connection in this JVM reads the d that the insert mode wrote through a default
        // connection.
        assertEquals("auto", Client.connect().getNamedCache("tx-auto").get("d"));
        }

    @Test(timeout = 180000L)
    public void aLockStaysThroughAJoin()
            throws Exception
        {
        Connection           con     = Client.connect();
        Connection           con2    = Client.connect();
        OptimisticNamedCache cache   = con.getNamedCache("tx-join");
        OptimisticNamedCache cache2  = con2.getNamedCache("tx-join");
        PartitionedService   service = (PartitionedService) CacheFactory.getCluster().getService("TransactionalCache");
        List<Object>         listOwners = new ArrayList<>();
        // Keys k0 to k39 are written in con's open, eager transaction, and each key's owner is
        // recorded before the third node joins.
        for (int i = 0; i < 40; i++)
            {
            cache.put("k" + i, "held");
            listOwners.add(service.getKeyOwner("k" + i));
            }

        Node node = new Node(s_fileConfig);
        s_listNodes.add(node);
        node.await("Started version manager", 60000L);
        long ldtEnd = System.currentTimeMillis() + 60000L;
        // Waits up to 60s, polling every 200ms, until the number of members owning primary
        // partitions reaches the service's member count; after the deadline the checks run anyway.
        while (owners(service) < service.getServiceMemberSet().size() && System.currentTimeMillis() < ldtEnd)
            {
            Thread.sleep(200L);
            }

        // cMoved counts keys whose owner changed; cRefused counts con2 writes refused with
        // UnableToAcquireLockException. Each attempt is rolled back so con2 starts clean for the
        // next key.
        int cMoved   = 0;
        int cRefused = 0;
        for (int i = 0; i < 40; i++)
            {
            cMoved += listOwners.get(i).equals(service.getKeyOwner("k" + i)) ? 0 : 1;
            try
                {
                cache2.put("k" + i, "second");
                }
            catch (UnableToAcquireLockException e)
                {
                cRefused++;
                }
            con2.rollback();
            }
        System.out.println(cMoved + " of the 40 locked keys moved; a second writer was refused on " + cRefused);
        // At least one locked key must have moved and all 40 writes must be refused, so the locks
        // held by con's transaction stayed with the keys that moved.
        assertNotEquals(0, cMoved);
        assertEquals(40, cRefused);
        // Once con commits, con2 reads the held value.
        con.commit();
        assertEquals("held", cache2.get("k0"));
        con.close();
        con2.close();
        }

    // the number of members that own partitions
    private static int owners(PartitionedService service)
        {
        // Collects the distinct primary owners over all partitions. null, for a partition with no
        // owner, is removed so it is not counted as a member.
        java.util.Set<Object> set = new java.util.HashSet<>();
        for (int i = 0; i < service.getPartitionCount(); i++)
            {
            set.add(service.getPrimaryOwner(i));
            }
        set.remove(null);
        return set.size();
        }

    // the line the client process printed
    private static String run(String sMode)
            throws Exception
        {
        // Runs Client with the mode and the shared config, with standard error merged into a temp
        // file, and kills it after 90s.
        String  sJava   = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        File    fileOut = File.createTempFile("txmove", ".log");
        fileOut.deleteOnExit();
        Process process = new ProcessBuilder(sJava, "-Dtangosol.coherence.config=" + s_fileConfig, "-cp",
                System.getProperty("java.class.path"), Client.class.getName(), sMode)
                .redirectErrorStream(true).redirectOutput(fileOut).start();
        if (!process.waitFor(90, TimeUnit.SECONDS))
            {
            process.destroyForcibly().waitFor();
            }
        for (String s : java.nio.file.Files.readAllLines(fileOut.toPath(), StandardCharsets.UTF_8))
            {
            if (s.startsWith("TXMOVE "))
                {
                System.out.println(sMode + ": " + s);
                // 7 is the length of "TXMOVE ", so "TXMOVE committed" yields "committed".
                return s.substring(7);
                }
            }
        // Reached when the client printed no TXMOVE line, for example when it was killed before
        // printing.
        throw new AssertionError("no result from " + sMode);
        }

    /**
    * A client process (eager, auto-commit off) whose first transaction commits r=old, or updates r, or reads it; or
    * whose default connection inserts d into a new cache.
    */
    public static class Client
        {
        /**
         * Runs one mode in a fresh connection's transaction and prints TXMOVE with "committed" or
         * with the failure text after its stack trace, then leaves the cluster.
         */
        public static void main(String[] asArg)
            {
            String s;
            try
                {
                Connection           con   = connect();
                OptimisticNamedCache cache = con.getNamedCache("tx-rec");
                switch (asArg[0])
                    {
                    case "commit":
                        cache.put("r", "old");
                        break;
                    case "update":
                        cache.update("r", "victim", null);
                        break;
                    case "insert":
                        // This mode writes through a separate default connection, not con, so
                        // con's commit that follows has no write of its own.
                        new DefaultConnectionFactory().createConnection().getNamedCache("tx-auto").insert("d", "auto");
                        break;
                    default:
                        // The read is printed as its own TXMOVE line ahead of the final one.
                        System.out.println("TXMOVE " + cache.get("r"));
                    }
                con.commit();
                s = "committed";
                }
            catch (Throwable e)
                {
                e.printStackTrace(System.out);
                s = String.valueOf(e);
                }
            System.out.println("TXMOVE " + s);
            CacheFactory.getCluster().shutdown();
            }

        /**
         * Auto-commit off and eager on, used both by the client modes and by this JVM's own test
         * connections.
         */
        static Connection connect()
            {
            Connection con = new DefaultConnectionFactory().createConnection();
            con.setAutoCommit(false);
            con.setEager(true);
            return con;
            }
        }

    /**
     * Written once by startNodes and read by the tests, by run and by the node the join test adds.
     */
    private static File s_fileConfig;

    /**
     * Every node started, including the one the join test adds; stopNodes closes them all.
     */
    private static final List<Node> s_listNodes = new ArrayList<>();
    }
