/*
 * Tests PartitionSplittingBackingMap with a stub manager and a proxy context, so partition lookup
 * and map creation can be controlled and counted. The proxy answers getKeyPartition with the key
 * modulo 4. The anonymous manager counts instantiateBackingMap and releaseBackingMap calls in
 * acMade. The test creates four partitions, puts keys 0 to 9, then checks single and
 * multi-partition views, destroying a partition, and the strict flag.
 */
package com.tangosol.net.partition;

import com.tangosol.net.BackingMapManager;
import com.tangosol.net.BackingMapManagerContext;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

public class PartitionSplittingBackingMapTest
    {
    /**
    * Each key goes to the map of its partition; the partition set views and destroying a
    * partition see exactly those keys; a strict map refuses a key of a partition it lacks.
    */
    @Test
    public void testRoutesByPartition()
        {
        // the partition of an Integer key is the key modulo 4
        final BackingMapManagerContext ctx = (BackingMapManagerContext) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class[] {BackingMapManagerContext.class},
            (proxy, method, args) ->
                {
                // The proxy fails the test if the map calls any other context method.
                assertEquals("getKeyPartition", method.getName());
                // For example, key 6 falls in partition 2 and key 9 in partition 1.
                return ((Integer) args[0]) % 4;
                });
        // acMade[0] counts maps made and acMade[1] counts maps released; an array lets the
        // anonymous class change them.
        final int[] acMade = new int[2];
        BackingMapManager mgr = new BackingMapManager()
            {
            public void init(BackingMapManagerContext context)
                {
                }
            public BackingMapManagerContext getContext()
                {
                return ctx;
                }
            public Map instantiateBackingMap(String sName)
                {
                // Every partition map must be requested under the name given to the constructor.
                assertEquals("c$Backup", sName);
                acMade[0]++;
                return new HashMap();
                }
            public void releaseBackingMap(String sName, Map map)
                {
                acMade[1]++;
                }
            };

        PartitionSplittingBackingMap map = new PartitionSplittingBackingMap(mgr, "c$Backup");
        map.setStrict(true);
        for (int i = 0; i < 4; i++)
            {
            map.createPartition(i);
            }
        for (int i = 0; i < 10; i++)
            {
            map.put(i, "v" + i);
            }

        // Each created partition gets one backing map, which makes four.
        assertEquals(4, acMade[0]);
        assertEquals(10, map.size());
        assertEquals("v6", map.get(6));
        // Keys 1, 5 and 9 are the ones with remainder 1.
        assertEquals(Map.of(1, "v1", 5, "v5", 9, "v9"), new HashMap(map.getPartitionMap(1)));

        PartitionSet parts = new PartitionSet(4);
        parts.add(0);
        parts.add(3);
        Map view = map.getPartitionMap(parts);
        assertEquals(5, view.size());                  // 0, 4, 8, 3, 7
        assertFalse(view.containsKey(1));
        assertTrue(view.containsKey(7));

        // Partition 2 held keys 2 and 6, so destroying it releases one map and drops the size from
        // 10 to 8.
        map.destroyPartition(2);
        assertEquals(1, acMade[1]);
        assertNull(map.getPartitionMap(2));
        assertEquals(8, map.size());
        assertNull(map.get(6));
        try
            {
            map.put(2, "x");
            fail("a strict map must refuse a key of a partition it does not hold");
            }
        catch (IllegalStateException e)
            {
            }
        // With strict off, the put into the missing partition is accepted, and afterwards
        // partition 2 holds just that key.
        map.setStrict(false);
        map.put(2, "x");
        assertEquals(Map.of(2, "x"), new HashMap(map.getPartitionMap(2)));
        }
    }
