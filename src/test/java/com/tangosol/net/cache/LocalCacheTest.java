package com.tangosol.net.cache;

import com.tangosol.util.MapEvent;
import com.tangosol.util.MapListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class LocalCacheTest
    {
    /**
    * An entry put with an expiry is gone once it passes, with a synthetic delete event;
    * entries without one stay.
    */
    @Test
    public void testExpiry() throws Exception
        {
        LocalCache   cache  = new LocalCache();
        List<String> events = listen(cache);

        // Only this entry expires, 100 ms after the put.
        cache.put("short", "a", 100L);
        cache.put("forever", "b");
        assertEquals("a", cache.get("short"));
        assertEquals(2, cache.size());

        // 250 ms is well past the 100 ms expiry, leaving room for timer coarseness.
        Thread.sleep(250L);
        // The expired entry is gone on read without an explicit evict.
        assertNull(cache.get("short"));
        assertFalse(cache.containsKey("short"));
        assertEquals(1, cache.size());
        assertEquals("b", cache.get("forever"));
        // Removal by expiry is reported as a synthetic delete.
        assertEquals(List.of("inserted short", "inserted forever", "deleted short synthetic"), events);
        }

    /**
    * The cache's expiry delay is the default of each put; EXPIRY_NEVER overrides it.
    */
    @Test
    public void testExpiryDelay() throws Exception
        {
        // The arguments are high units and expiry delay, as (2, 0) below also shows; 0 high units
        // evicts nothing here, since "never" survives.
        LocalCache cache = new LocalCache(0, 100);
        cache.put("default", "a");
        cache.put("never", "b", CacheMap.EXPIRY_NEVER);
        Thread.sleep(250L);
        // evict is called explicitly before the checks.
        cache.evict();
        assertNull(cache.get("default"));
        assertEquals("b", cache.get("never"));
        }

    /**
    * Changes are events; passing the high units evicts the least recently touched entry.
    */
    @Test
    public void testEventsAndEviction()
        {
        LocalCache   cache  = new LocalCache(2, 0);
        List<String> events = listen(cache);

        cache.put("k1", "a");
        cache.put("k2", "b");
        cache.get("k1");           // k2 is now the least recently touched
        // A put over an existing key is an update, and it touches k1 again.
        cache.put("k1", "c");
        cache.put("k3", "d");      // over the high units: k2 leaves
        // A caller's remove is not synthetic.
        cache.remove("k1");

        assertEquals(List.of("inserted k1", "inserted k2", "updated k1", "inserted k3",
                             "deleted k2 synthetic", "deleted k1"), events);
        // Only k3 remains, and each entry counts one unit here.
        assertEquals(1, cache.getUnits());
        }

    private static List<String> listen(LocalCache cache)
        {
        final List<String> events = new ArrayList<>();
        cache.addMapListener(new MapListener()
            {
            public void entryInserted(MapEvent evt)
                {
                add("inserted", evt);
                }
            public void entryUpdated(MapEvent evt)
                {
                add("updated", evt);
                }
            public void entryDeleted(MapEvent evt)
                {
                add("deleted", evt);
                }
            private void add(String s, MapEvent evt)
                {
                // isSynthetic tells removals the cache made itself, by expiry or eviction, from
                // the caller's own changes.
                events.add(s + " " + evt.getKey() + (((CacheEvent) evt).isSynthetic() ? " synthetic" : ""));
                }
            });
        return events;
        }
    }
