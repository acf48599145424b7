package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.coherence.component.application.console.Node;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.Member;
import com.tangosol.net.NamedCache;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The distributed cache across two console nodes (processes started as the README starts a
 * node), with this process as the client (it is a member of the service too): the partitions
 * are split, the entries that each node holds are read through the client, and after one node
 * is killed every entry is still there (the backups take over).
 */
public class TwoNodeTest
    {
    @Test(timeout = 180000L)
    public void entriesSurviveTheLossOfANode()
            throws Exception
        {
        File fileConfig = Node.clientConfig("pcache2-" + ProcessHandle.current().pid());
        try (Node node1 = new Node(fileConfig))
            {
            node1.await("Service TransactionalCache joined", 60000L);
            Node node2 = new Node(fileConfig);
            try
                {
                node2.await("Service TransactionalCache joined", 60000L);
                NamedCache       cache   = CacheFactory.getCache("nodes");
                PartitionedCache service = (PartitionedCache) cache.getCacheService();
                // Two nodes plus this process.
                assertEquals(3, service.getServiceMemberSet().size());

                // the senior splits the partitions between the three members
                Map<Integer, Integer> mapOwned = awaitAssignment(service, 3);
                // Printed only for the log; the split itself was checked by awaitAssignment.
                System.out.println("partitions owned by member id: " + mapOwned);

                Map map = new HashMap();
                for (int i = 0; i < 30; i++)
                    {
                    map.put("k" + i, "v" + i);
                    }
                cache.putAll(map);

                // every entry is read back through the client, whichever node holds it
                int nId1 = Integer.MAX_VALUE;
                // The lowest id is taken to be node 1's, the first to join.
                for (Iterator iter = service.getServiceMemberSet().iterator(); iter.hasNext(); )
                    {
                    nId1 = Math.min(nId1, ((Member) iter.next()).getId());
                    }
                int nIdClient = service.getThisMember().getId();
                Map<Integer, Integer> mapHeld = new TreeMap<>();
                for (int i = 0; i < 30; i++)
                    {
                    mapHeld.merge(service.getKeyOwner("k" + i).getId(), 1, Integer::sum);
                    assertEquals("v" + i, cache.get("k" + i));
                    }
                System.out.println("entries held by member id: " + mapHeld);
                // Both nodes, not only the client, must hold some of the 30 entries.
                assertEquals(2, mapHeld.keySet().stream().filter(n -> n != nIdClient).count());

                // node 1 (the senior) dies; the others take over its partitions from the backups
                node1.process().destroyForcibly().waitFor();
                // Node 1 counts as gone only once the member set has shrunk to 2.
                long ldtEnd = System.currentTimeMillis() + 60000L;
                while (service.getServiceMemberSet().size() != 2)
                    {
                    assertTrue("node 1 is still a member", System.currentTimeMillis() < ldtEnd);
                    Thread.sleep(200L);
                    }
                // Waits until the two remaining members own every partition, split evenly within
                // one.
                mapOwned = awaitAssignment(service, 2);
                System.out.println("after the kill of member " + nId1 + ", partitions owned by member id: " + mapOwned);
                assertFalse(mapOwned.containsKey(nId1));
                // All 30 entries must still be there, taken over from the backups.
                assertEquals(30, cache.size());
                for (int i = 0; i < 30; i++)
                    {
                    assertEquals("v" + i, cache.get("k" + i));
                    }
                assertEquals(0, node2.endInput(30000L));
                }
            finally
                {
                // Node 2 is closed here, node 1 by the try-with-resources, and this process leaves
                // last.
                node2.close();
                }
            }
        finally
            {
            CacheFactory.getCluster().shutdown();
            }
        }

    /**
    * Wait until every partition has a primary owner among the service's members and each of the
    * cMembers members owns its share (within one); return the number of partitions by member id.
    */
    private static Map<Integer, Integer> awaitAssignment(PartitionedCache service, int cMembers)
            throws InterruptedException
        {
        long ldtEnd = System.currentTimeMillis() + 60000L;
        while (true)
            {
            Map<Integer, Integer> map = new TreeMap<>();
            int c = service.getPartitionCount();
            for (int i = 0; i < c; i++)
                {
                Member member = service.getPrimaryOwner(i);
                // A partition with no owner yet is left out, so the sum stays below c until all
                // are assigned.
                if (member != null)
                    {
                    map.merge(member.getId(), 1, Integer::sum);
                    }
                }
            // All three must hold. For example, 7 partitions over 3 members: 3, 2, 2 passes; 3, 3,
            // 1 does not.
            if (map.size() == cMembers && map.values().stream().mapToInt(n -> n).sum() == c
                && map.values().stream().mapToInt(n -> n).max().getAsInt()
                   - map.values().stream().mapToInt(n -> n).min().getAsInt() <= 1)
                {
                return map;
                }
            // Fails after 60 s, showing the last split.
            assertTrue("the partitions were not split: " + map, System.currentTimeMillis() < ldtEnd);
            Thread.sleep(200L);
            }
        }
    }
