/*
 * Checks distributed cache operations with this process as the only node: basic map calls, expiry,
 * queries and indexes, entry processors and aggregators, listeners and locks. The setup only sets
 * the config property. A test's first getCache starts the service, and stopNode shuts the cluster
 * down after all tests. The expiry and index tests reach into PartitionedCache$Storage and use
 * toBinary to turn a key into the internal Binary form its maps are keyed by. fill and Increment
 * serve the query, index and invoke tests. Each test uses a cache name of its own, so their data
 * does not mix.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.coherence.component.application.console.Node;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;
import com.tangosol.util.Binary;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapIndex;
import com.tangosol.util.MapListener;
import com.tangosol.util.aggregator.Count;
import com.tangosol.util.aggregator.DoubleSum;
import com.tangosol.util.extractor.IdentityExtractor;
import com.tangosol.util.filter.GreaterFilter;
import com.tangosol.util.processor.AbstractProcessor;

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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The distributed cache jobs on one node (this process), through CacheFactory.getCache.
 */
public class PartitionedCacheTest
    {
    @BeforeClass
    public static void startNode()
            throws Exception
        {
        // The property is set before any test calls getCache, so the service is started with this
        // file.
        System.setProperty("tangosol.coherence.config",
            Node.config("pcache-" + ProcessHandle.current().pid()).getPath());
        }

    @AfterClass
    public static void stopNode()
        {
        CacheFactory.getCluster().shutdown();
        }

    @Test
    public void basicOperations()
        {
        NamedCache cache = CacheFactory.getCache("basic");
        // put returns the previous value: null for a new key, then "1" when it is replaced.
        assertNull(cache.put("a", "1"));
        assertEquals("1", cache.put("a", "2"));
        assertEquals("2", cache.get("a"));
        assertTrue(cache.containsKey("a"));
        assertFalse(cache.containsKey("b"));

        Map map = new HashMap();
        for (int i = 0; i < 50; i++)
            {
            map.put("k" + i, Integer.valueOf(i));
            }
        cache.putAll(map);
        // The 50 keys k0..k49 plus "a" make 51.
        assertEquals(51, cache.size());
        // getAll leaves absent keys out of its result, so "none" is not in the map.
        assertEquals(Collections.singletonMap("k7", Integer.valueOf(7)), cache.getAll(Arrays.asList("k7", "none")));

        assertEquals("2", cache.remove("a"));
        assertNull(cache.get("a"));
        // Removing "a" leaves the 50 k keys.
        assertEquals(50, cache.size());

        cache.clear();
        assertEquals(0, cache.size());
        assertTrue(cache.keySet().isEmpty());
        }

    @Test
    public void putWithExpiryExpires()
            throws Exception
        {
        NamedCache cache = CacheFactory.getCache("expiry");
        // The third argument is the expiry in milliseconds. The 700 ms sleep below is well past
        // the 300 ms.
        cache.put("short", "gone soon", 300L);
        cache.put("long", "stays");
        assertEquals("gone soon", cache.get("short"));

        Thread.sleep(700L);
        assertNull(cache.get("short"));
        assertFalse(cache.containsKey("short"));
        assertEquals("stays", cache.get("long"));
        }

    /**
     * The expiry is kept in the stored value (as a decoration), so that a backup promoted to
     * primary expires the entry at the same time.
     */
    @Test
    public void expiryTravelsWithTheValue()
        {
        NamedCache       cache   = CacheFactory.getCache("expiry-value");
        PartitionedCache service = (PartitionedCache) cache.getCacheService();
        cache.put("e", "v", 5000L);
        cache.put("n", "v");

        PartitionedCache$Storage storage = service.getStorage("expiry-value");
        // The resource map holds keys and values in Binary form, so the key is converted before
        // the lookup.
        Binary binValue = (Binary) storage.getResourceMap().get(toBinary(service, "e"));
        long   cMillis  = storage.decodeExpiry(binValue);
        // decodeExpiry gives the time left. For a 5000 ms expiry set just before, it must be above
        // 0 and at most 5000.
        assertTrue("remaining " + cMillis, cMillis > 0L && cMillis <= 5000L);
        // An entry put without expiry decodes to 0.
        assertEquals(0L, storage.decodeExpiry((Binary) storage.getResourceMap().get(toBinary(service, "n"))));
        assertEquals("v", cache.get("e"));
        }

    @Test
    public void queryWithAndWithoutIndex()
        {
        NamedCache cache = fill("query");
        // Among the values 0..19, only 17, 18 and 19 are greater than 16.
        Filter     filter   = new GreaterFilter(IdentityExtractor.INSTANCE, Integer.valueOf(16));
        Set        setKeys  = new TreeSet(Arrays.asList("k17", "k18", "k19"));

        // The results are compared as TreeSets, so their order does not matter.
        assertEquals(setKeys, new TreeSet(cache.keySet(filter)));
        assertEquals(3, cache.entrySet(filter).size());

        // Adds an ordered index on the value itself, with no comparator.
        cache.addIndex(IdentityExtractor.INSTANCE, true, null);
        assertEquals(setKeys, new TreeSet(cache.keySet(filter)));
        // The new entry must reach the index, so the query now also returns k99.
        cache.put("k99", Integer.valueOf(99));
        setKeys.add("k99");
        assertEquals(setKeys, new TreeSet(cache.keySet(filter)));

        // Without the index the same query must give the same keys by scanning.
        cache.removeIndex(IdentityExtractor.INSTANCE);
        assertEquals(setKeys, new TreeSet(cache.keySet(filter)));
        }

    /**
     * The index kept by the storage follows the changes and goes with removeIndex.
     */
    @Test
    public void indexFollowsTheData()
        {
        NamedCache       cache   = fill("index");
        PartitionedCache service = (PartitionedCache) cache.getCacheService();
        PartitionedCache$Storage storage = service.getStorage("index");

        cache.addIndex(IdentityExtractor.INSTANCE, false, null);
        // The storage keys its index map by the extractor that the index was added with.
        MapIndex index = (MapIndex) storage.getIndexMap().get(IdentityExtractor.INSTANCE);
        assertNotNull(index);
        // The index contents map each value to the set of Binary keys holding it. Only k5 has the
        // value 5.
        Set setKeys = (Set) index.getIndexContents().get(Integer.valueOf(5));
        assertEquals(Collections.singleton(toBinary(service, "k5")), setKeys);

        cache.put("k5", Integer.valueOf(500));
        // After k5 changes from 5 to 500, the key leaves the bucket for 5 and is found under 500.
        // It was the only key under 5, so that bucket is gone.
        assertNull(index.getIndexContents().get(Integer.valueOf(5)));
        assertEquals(Collections.singleton(toBinary(service, "k5")), index.getIndexContents().get(Integer.valueOf(500)));

        cache.removeIndex(IdentityExtractor.INSTANCE);
        // With its only index removed, the storage reports no index.
        assertFalse(storage.isIndexed());
        }

    @Test
    public void invokeAndAggregate()
        {
        NamedCache cache = fill("invoke");
        // Increment returns the old value 3 and stores 4.
        assertEquals(Integer.valueOf(3), cache.invoke("k3", new Increment()));
        assertEquals(Integer.valueOf(4), cache.get("k3"));

        // k1 goes from 1 to 2 and returns 1, and k2 goes from 2 to 3.
        Map mapResult = cache.invokeAll(Arrays.asList("k1", "k2"), new Increment());
        assertEquals(Integer.valueOf(1), mapResult.get("k1"));
        assertEquals(Integer.valueOf(3), cache.get("k2"));

        // Only k18 (18) and k19 (19) are greater than 17. They become 19 and 20.
        Filter filter = new GreaterFilter(IdentityExtractor.INSTANCE, Integer.valueOf(17));
        assertEquals(2, cache.invokeAll(filter, new Increment()).size());
        assertEquals(Integer.valueOf(20), cache.get("k19"));

        // k4 and k5 still hold 4 and 5, so DoubleSum gives 9.0.
        assertEquals(Double.valueOf(9.0), cache.aggregate(Arrays.asList("k4", "k5"), new DoubleSum(IdentityExtractor.INSTANCE)));
        // The two entries above 17 are now 19 and 20, so Count still gives 2.
        assertEquals(Integer.valueOf(2), cache.aggregate(filter, new Count()));
        }

    @Test
    public void listenerGetsEvents()
            throws Exception
        {
        NamedCache  cache    = CacheFactory.getCache("events");
        // Events arrive on another thread, so the list is synchronized and copied before the
        // compare.
        final List  listEvt  = Collections.synchronizedList(new ArrayList());
        MapListener listener = new MapListener()
            {
            public void entryInserted(MapEvent evt)
                {
                listEvt.add("inserted " + evt.getKey() + '=' + evt.getNewValue());
                }

            public void entryUpdated(MapEvent evt)
                {
                listEvt.add("updated " + evt.getKey() + ' ' + evt.getOldValue() + "->" + evt.getNewValue());
                }

            public void entryDeleted(MapEvent evt)
                {
                listEvt.add("deleted " + evt.getKey() + '=' + evt.getOldValue());
                }
            };
        cache.addMapListener(listener);
        cache.put("x", "1");
        cache.put("x", "2");
        cache.remove("x");

        List listExpected = Arrays.asList("inserted x=1", "updated x 1->2", "deleted x=2");
        // Waits up to 5 s for the three events.
        long ldtEnd = System.currentTimeMillis() + 5000L;
        while (listEvt.size() < 3 && System.currentTimeMillis() < ldtEnd)
            {
            Thread.sleep(20L);
            }
        assertEquals(listExpected, new ArrayList(listEvt));

        cache.removeMapListener(listener);
        cache.put("y", "1");
        // An event for "y" would arrive within 200 ms if the listener were still registered, so
        // the count must stay 3.
        Thread.sleep(200L);
        assertEquals(3, listEvt.size());
        }

    @Test
    public void lockRefusesSecondHolder()
            throws Exception
        {
        final NamedCache cache = CacheFactory.getCache("locks");
        assertTrue(cache.lock("key"));
        // A second lock by the holding thread is granted too.
        assertTrue(cache.lock("key"));        // the holder may lock again

        final boolean[] afOther = new boolean[2];
        // Without a timeout, a thread that does not hold the lock is refused at once. Its unlock
        // of someone else's lock also returns false.
        Thread thread = new Thread(() ->
            {
            afOther[0] = cache.lock("key");
            afOther[1] = cache.unlock("key");
            });
        thread.start();
        thread.join();
        assertFalse("a second holder gets the lock", afOther[0]);
        assertFalse("a second holder releases the lock", afOther[1]);

        // One unlock frees the key even though it was locked twice. The other thread then gets it
        // within 1000 ms.
        assertTrue(cache.unlock("key"));
        thread = new Thread(() -> afOther[0] = cache.lock("key", 1000L));
        thread.start();
        thread.join();
        assertTrue(afOther[0]);
        }

    // a cache with k0..k19 -> 0..19
    private static NamedCache fill(String sName)
        {
        NamedCache cache = CacheFactory.getCache(sName);
        Map map = new HashMap();
        for (int i = 0; i < 20; i++)
            {
            map.put("k" + i, Integer.valueOf(i));
            }
        cache.putAll(map);
        return cache;
        }

    private static Binary toBinary(PartitionedCache service, Object o)
        {
        // The service's key-to-internal converter produces the Binary form that the storage's
        // resource and index maps use.
        return (Binary) service.getBackingMapContext().getKeyToInternalConverter().convert(o);
        }

    /**
     * Add one to the entry's Integer value; the result is the old value.
     */
    public static class Increment
            extends AbstractProcessor
            implements java.io.Serializable
        {
        /**
         * A missing value is taken as 0, so the entry becomes 1 and the result is null.
         */
        public Object process(InvocableMap.Entry entry)
            {
            Integer n = (Integer) entry.getValue();
            entry.setValue(Integer.valueOf(n == null ? 1 : n.intValue() + 1));
            return n;
            }
        }
    }
