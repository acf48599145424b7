/*
 * Runs aggregation and events on three members: two console node processes, and this process,
 * which joins the TransactionalCache service on its first getCache. The setup starts both nodes
 * and waits until each has joined. The aggregation test first checks that the 30 keys are spread
 * over all three members, so the CountSum aggregator must see entries from every one of them. The
 * event test checks that two caches whose names have equal hashCodes each deliver only their own
 * events.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.coherence.component.application.console.Node;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapListener;
import com.tangosol.util.filter.AlwaysFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Jobs of the distributed cache on three members: two console nodes (processes) and this
 * process, which is not the service senior.
 */
public class ThreeMemberTest
    {
    @BeforeClass
    public static void startNodes()
            throws Exception
        {
        File fileConfig = Node.clientConfig("pcache3-" + ProcessHandle.current().pid());
        s_node1 = new Node(fileConfig);
        // The second node starts only after the first has joined, so the first node is the service
        // senior and this process is not.
        s_node1.await("Service TransactionalCache joined", 60000L);
        s_node2 = new Node(fileConfig);
        s_node2.await("Service TransactionalCache joined", 60000L);
        }

    @AfterClass
    public static void stopNodes()
        {
        CacheFactory.getCluster().shutdown();
        s_node1.close();
        s_node2.close();
        }

    /**
    * An aggregator of this process's own that is not parallel-aware runs here over the entries
    * read from all three members: "count=C sum=S" of the present entries.
    */
    public static class CountSum
            implements InvocableMap.EntryAggregator, java.io.Serializable
        {
        public Object aggregate(Set set)
            {
            // c counts the present entries and n sums their Integer values.
            int c = 0;
            int n = 0;
            for (Object o : set)
                {
                InvocableMap.Entry entry = (InvocableMap.Entry) o;
                // isPresent is false for keys that have no entry, such as "none", so they add
                // nothing.
                if (entry.isPresent())
                    {
                    c++;
                    n += (Integer) entry.getValue();
                    }
                }
            return "count=" + c + " sum=" + n;
            }
        }

    @Test(timeout = 120000L)
    public void aggregatorThatIsNotParallelAware()
        {
        NamedCache cache = CacheFactory.getCache("agg");
        Map map = new HashMap();
        // Storing 1..30 gives a sum of 30 × 31 / 2 = 465.
        for (int i = 1; i <= 30; i++)
            {
            map.put("k" + i, i);
            }
        cache.putAll(map);
        PartitionedCache service = (PartitionedCache) cache.getCacheService();
        Set<Integer> setOwners = new TreeSet<>();
        for (Object oKey : map.keySet())
            {
            setOwners.add(service.getKeyOwner(oKey).getId());
            }
        // Every one of the three members must own at least one of the 30 keys.
        assertEquals(3, setOwners.size());

        assertEquals("count=30 sum=465", cache.aggregate(AlwaysFilter.INSTANCE, new CountSum()));
        // 10 + 20 + 30 = 60 over three entries. "none" is absent, so it is not counted.
        assertEquals("count=3 sum=60", cache.aggregate(Arrays.asList("k10", "k20", "k30", "none"), new CountSum()));
        }

    @Test(timeout = 120000L)
    public void cachesWhoseNamesHashAlikeGetTheirOwnEvents()
            throws Exception
        {
        // Both "Aa" and "BB" hash to 2112, which the test asserts first.
        assertEquals("Aa".hashCode(), "BB".hashCode());
        List<String> listAa = listen(CacheFactory.getCache("Aa"));
        List<String> listBB = listen(CacheFactory.getCache("BB"));
        for (int i = 0; i < 3; i++)
            {
            CacheFactory.getCache("Aa").put("a" + i, i);
            CacheFactory.getCache("BB").put("b" + i, i);
            }
        long ldtEnd = System.currentTimeMillis() + 10000L;
        // Waits up to 10 s for the six events, then 500 ms more, so an event wrongly sent to the
        // other cache's listener would show up.
        while (listAa.size() + listBB.size() < 6 && System.currentTimeMillis() < ldtEnd)
            {
            Thread.sleep(50L);
            }
        Thread.sleep(500L);
        // The TreeSet sorts the events, so their arrival order does not matter.
        assertEquals("[Aa:a0, Aa:a1, Aa:a2]", new TreeSet<>(listAa).toString());
        assertEquals("[BB:b0, BB:b1, BB:b2]", new TreeSet<>(listBB).toString());
        }

    // the events that the cache's listener gets, as "cache name:key"
    private static List<String> listen(NamedCache cache)
        {
        // Listener calls come on another thread, so the list is synchronized.
        List<String> list = Collections.synchronizedList(new ArrayList<>());
        cache.addMapListener(new MapListener()
            {
            public void entryInserted(MapEvent evt)
                {
                // Each event is tagged with the name of the cache it was registered on, so an
                // event from the other cache shows up under the wrong name.
                list.add(cache.getCacheName() + ":" + evt.getKey());
                }

            public void entryUpdated(MapEvent evt)
                {
                list.add(cache.getCacheName() + ":" + evt.getKey());
                }

            public void entryDeleted(MapEvent evt)
                {
                list.add(cache.getCacheName() + ":" + evt.getKey());
                }
            });
        return list;
        }

    private static Node s_node1;
    private static Node s_node2;
    }
