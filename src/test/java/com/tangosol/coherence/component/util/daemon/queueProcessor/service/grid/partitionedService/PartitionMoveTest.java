/*
 * Checks that data, locks and key listeners follow their keys as partitions move between console
 * node processes and this process, which also joins the service as a member. The class setup
 * starts one node, joins this process through getCache, then joins a second node and keeps its id
 * for the bulk test. The join and kill helpers add or remove a node, then poll the member set and
 * owners() until the new partition assignment has settled. s_mapNodes lets kill find a member's
 * process, and stopNodes closes every node in s_listNodes. All tests share one cluster, so a node
 * joined in one test is still there in the next unless it was killed.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.coherence.component.application.console.Node;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.Member;
import com.tangosol.net.NamedCache;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Partitions that move between console nodes (processes) and this process, a client that is a
 * member of the service too: locks and key listeners stay with their keys through a join and
 * the kill of the owner, and a member that joins serves a partition only once its data is there.
 */
public class PartitionMoveTest
    {
    @BeforeClass
    public static void startNodes()
            throws Exception
        {
        s_fileConfig = Node.clientConfig("pmove-" + ProcessHandle.current().pid());
        s_nodeFirst  = new Node(s_fileConfig);
        s_nodeFirst.await("Service DistributedCache joined", 60000L);
        // Getting the cache joins this process to the service, so from here on it is one of the
        // members that owners() counts.
        s_cache   = CacheFactory.getCache("moves");
        // The cast exposes partition owners, the member set and the assignment version, which the
        // helpers and the Joiner poll.
        s_service = (PartitionedCache) s_cache.getCacheService();
        // join returns only once this second node owns partitions. Its id lets the bulk test pick
        // keys that this node owns.
        s_nNode2  = join().getId();
        }

    @AfterClass
    public static void stopNodes()
        {
        // This process leaves the cluster first. Then every node started by join is closed, and
        // the first node last.
        CacheFactory.getCluster().shutdown();
        s_listNodes.forEach(Node::close);
        s_nodeFirst.close();
        }

    @Test(timeout = 180000L)
    public void locksStayThroughAJoinAndAKill()
            throws Exception
        {
        // Without a timeout, lock returns at once with true only when the lock is granted. All 100
        // must be granted to this thread.
        for (int i = 0; i < 100; i++)
            {
            assertTrue(s_cache.lock("lock" + i));
            }
        // The join moves part of the partitions, and the locked keys in them, to the new member.
        Member member = join();
        // A count of 0 means no key could be taken by another thread, so every lock is still held
        // by this thread after its key may have moved.
        assertEquals("after the join", 0, lockedByAnotherThread());
        // kill sends SIGKILL to the new member and waits until the rest own its partitions. The
        // locks on its keys must then come from the survivors.
        kill(member);
        assertEquals("after the kill", 0, lockedByAnotherThread());
        for (int i = 0; i < 100; i++)
            {
            // Releases the keys so that no lock is left in the shared cache after the test.
            s_cache.unlock("lock" + i);
            }
        }

    @Test(timeout = 180000L)
    public void aKeyListenerGetsEventsAfterItsOwnerDies()
            throws Exception
        {
        Member        member   = join();
        // The five keys are owned by the member about to be killed, so after the kill their
        // listeners must be found at a new owner.
        List<String>  listKeys = keysOf(member, "listen", 5);
        AtomicInteger cEvents  = new AtomicInteger();
        MapListener   listener = new MapListener()
            {
            public void entryInserted(MapEvent evt) { cEvents.incrementAndGet(); }
            public void entryUpdated(MapEvent evt)  { cEvents.incrementAndGet(); }
            public void entryDeleted(MapEvent evt)  { cEvents.incrementAndGet(); }
            };
        for (String sKey : listKeys)
            {
            // With false for the lite flag, the events carry their values. Each listener is
            // registered on one key only.
            s_cache.addMapListener(listener, sKey, false);
            }
        // events puts each key once and counts what arrives within a second. 5 means one event per
        // key.
        assertEquals("before the kill", 5, events(listKeys, cEvents));
        kill(member);
        // The same five puts after the kill must still give five events, so the key registrations
        // survived the loss of the owner.
        assertEquals("after the kill", 5, events(listKeys, cEvents));
        }

    @Test(timeout = 180000L)
    public void aJoiningMemberServesAPartitionOnlyWithItsData()
            throws Exception
        {
        // the second node holds 10 MB, so that its partitions take a while to reach the new member
        NamedCache bulk = CacheFactory.getCache("bulk");
        // Ten keys owned by the second node, each holding 1 << 20 = 1,048,576 bytes, load that
        // node with 10 MB.
        for (String sKey : keysOf(s_service.getServiceMemberSet().getMember(s_nNode2), "bulk", 10))
            {
            bulk.put(sKey, new byte[1 << 20]);
            }
        // The Joiner expects every one of these 200 keys to read as non-null.
        for (int i = 0; i < 200; i++)
            {
            s_cache.put("join" + i, "v");
            }

        String  sJava   = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        File    fileOut = File.createTempFile("joiner", ".log");
        fileOut.deleteOnExit();
        // The Joiner runs in a JVM of its own with the same config. Its stdout and stderr both go
        // to the temp file.
        Process process = new ProcessBuilder(sJava, "-Dtangosol.coherence.config=" + s_fileConfig, "-cp",
                System.getProperty("java.class.path"), Joiner.class.getName())
                .redirectErrorStream(true).redirectOutput(fileOut).start();
        // The Joiner gets up to 120 s. After that it is killed forcibly, and the wait ensures it
        // is gone before the log is read.
        if (!process.waitFor(120, TimeUnit.SECONDS))
            {
            process.destroyForcibly().waitFor();
            }
        // Removing the 10 MB keeps it from weighing on later moves in the shared cluster.
        bulk.clear();
        String sResult = null;
        // The last JOINER line wins, and substring(7) drops the "JOINER " prefix. With no such
        // line, sResult stays null and the assertion fails.
        for (String s : Files.readAllLines(fileOut.toPath(), StandardCharsets.UTF_8))
            {
            if (s.startsWith("JOINER "))
                {
                System.out.println(s);
                sResult = s.substring(7);
                }
            }
        // Both counts must be 0: no get saw a key as missing, and every write by the joiner reads
        // back.
        assertEquals("null reads 0, writes lost 0", sResult);
        }

    /**
     * A member that joins, and at once (from its first assignment) gets and puts each of the
     * keys join0-join199 (the ones it owns first), then reads its writes back.
     */
    public static class Joiner
        {
        public static void main(String[] asArg)
                throws Exception
            {
            NamedCache       cache   = CacheFactory.getCache("moves");
            PartitionedCache service = (PartitionedCache) cache.getCacheService();
            // Busy-waits while the assignment version is 0, so the loops start right after this
            // member's first assignment.
            while (service.getAssignmentVersion() == 0L)
                {
                Thread.onSpinWait();
                }
            int cNull = 0;
            // A key is handled in a pass when its ownership at that moment matches the pass. Pass
            // 0 takes the keys this member owns, and pass 1 takes the rest.
            for (int iPass = 0; iPass < 2; iPass++)
                {
                for (int i = 0; i < 200; i++)
                    {
                    if (service.getThisMember().equals(service.getKeyOwner("join" + i)) == (iPass == 0))
                        {
                        // Every key was put with "v" before the Joiner started, so a null read
                        // counts an answer given without the partition's data.
                        cNull += cache.get("join" + i) == null ? 1 : 0;
                        cache.put("join" + i, "joiner");
                        }
                    }
                }
            Thread.sleep(1000L);
            int cLost = 0;
            for (int i = 0; i < 200; i++)
                {
                // Any value other than "joiner" counts as a lost write, including null.
                cLost += "joiner".equals(cache.get("join" + i)) ? 0 : 1;
                }
            System.out.println("JOINER null reads " + cNull + ", writes lost " + cLost);
            CacheFactory.getCluster().shutdown();
            }
        }

    // a console node joins; it is returned once every member owns partitions
    private static Member join()
            throws Exception
        {
        // The member set before the start lets the new member be found by difference.
        Set<Member> setOld = new HashSet<>(s_service.getServiceMemberSet());
        Node node = new Node(s_fileConfig);
        s_listNodes.add(node);
        node.await("Service DistributedCache joined", 60000L);
        long ldtEnd = System.currentTimeMillis() + 60000L;
        while (true)
            {
            Set<Member> setNew = new HashSet<>(s_service.getServiceMemberSet());
            setNew.removeAll(setOld);
            // With 3 old members, this waits for exactly one new member and owners() == 4.
            // owners() gives 0 while any partition has no owner, so a half-done assignment never
            // passes.
            if (setNew.size() == 1 && owners() == setOld.size() + 1)
                {
                // Recording the node under its member lets kill find the process to destroy.
                s_mapNodes.put(setNew.iterator().next(), node);
                return setNew.iterator().next();
                }
            // Fails the test once the 60 s deadline has passed.
            assertTrue("the new node owns no partitions", System.currentTimeMillis() < ldtEnd);
            Thread.sleep(100L);
            }
        }

    // the node of the member dies (SIGKILL); return once the others own all its partitions
    private static void kill(Member member)
            throws Exception
        {
        // The owner count is taken before the kill. Afterwards it must drop by exactly one, and
        // the member must leave the set.
        int cOwners = owners();
        s_mapNodes.get(member).process().destroyForcibly().waitFor();
        long ldtEnd = System.currentTimeMillis() + 60000L;
        while (s_service.getServiceMemberSet().contains(member) || owners() != cOwners - 1)
            {
            assertTrue("the partitions of the dead node were not taken over", System.currentTimeMillis() < ldtEnd);
            Thread.sleep(100L);
            }
        }

    // the number of members that own partitions, once every partition has an owner
    private static int owners()
        {
        // Collects the primary owner of every partition. If any partition has no owner, null is in
        // the set and the result is 0, so callers keep polling.
        Set<Object> set = new HashSet<>();
        for (int i = 0; i < s_service.getPartitionCount(); i++)
            {
            set.add(s_service.getPrimaryOwner(i));
            }
        return set.contains(null) ? 0 : set.size();
        }

    // keys with the prefix that the member owns
    private static List<String> keysOf(Member member, String sPrefix, int c)
        {
        List<String> list = new ArrayList<>();
        // Tries prefix0, prefix1 and so on until c keys owned by the member are found. The loop
        // ends only on the count.
        for (int i = 0; list.size() < c; i++)
            {
            if (member.equals(s_service.getKeyOwner(sPrefix + i)))
                {
                list.add(sPrefix + i);
                }
            }
        return list;
        }

    // the number of keys that another thread of this process can lock at once
    private static int lockedByAnotherThread()
            throws InterruptedException
        {
        AtomicInteger c = new AtomicInteger();
        // The check needs another thread: a holder may lock its key again, as PartitionedCacheTest
        // shows, so this thread's own locks would not tell.
        Thread thread = new Thread(() ->
            {
            for (int i = 0; i < 100; i++)
                {
                // A wait of 0 tries once. A lock that is granted is released at once, so the check
                // leaves no lock behind.
                if (s_cache.lock("lock" + i, 0L))
                    {
                    c.incrementAndGet();
                    s_cache.unlock("lock" + i);
                    }
                }
            });
        thread.start();
        thread.join();
        return c.get();
        }

    // the events of a put of each key
    private static int events(List<String> listKeys, AtomicInteger cEvents)
            throws InterruptedException
        {
        // The counter is reset, then each put writes a fresh nanoTime value, so every put changes
        // its entry and should give one event.
        cEvents.set(0);
        for (String sKey : listKeys)
            {
            s_cache.put(sKey, "v" + System.nanoTime());
            }
        // Events arrive asynchronously. One second is the time allowed before counting.
        Thread.sleep(1000L);
        return cEvents.get();
        }

    private static File             s_fileConfig;
    private static Node             s_nodeFirst;
    private static NamedCache       s_cache;
    private static PartitionedCache s_service;
    /**
     * The id of the node joined in startNodes. The bulk test looks its member up by this id.
     */
    private static int              s_nNode2;

    private static final List<Node>                        s_listNodes = new ArrayList<>();
    /**
     * Filled by join and read by kill to reach the process of a given member.
     */
    private static final java.util.Map<Member, Node>       s_mapNodes  = new java.util.HashMap<>();
    }
