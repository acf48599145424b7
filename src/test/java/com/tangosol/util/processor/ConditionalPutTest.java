/*
 * Checks ConditionalPut with a NotFilter(PresentFilter) condition, that is put-if-absent, on
 * single entries and through processAll.
 */
package com.tangosol.util.processor;

import com.tangosol.util.SimpleMapEntry;
import com.tangosol.util.filter.NotFilter;
import com.tangosol.util.filter.PresentFilter;

import org.junit.Test;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ConditionalPutTest
    {
    /**
    * Put-if-absent: null when it put, the current value (unchanged) when the entry exists.
    */
    @Test
    public void returnsNullOnSuccessAndCurrentValueOnFailure()
        {
        ConditionalPut put = new ConditionalPut(new NotFilter(PresentFilter.INSTANCE), "new", true);

        SimpleMapEntry absent = new SimpleMapEntry("a", null);
        // remove(false) marks the entry absent, so the filter passes and the put happens.
        absent.remove(false);
        assertFalse(absent.isPresent());
        assertNull(put.process(absent));
        assertTrue(absent.isPresent());
        assertEquals("new", absent.getValue());

        SimpleMapEntry present = new SimpleMapEntry("b", "old");
        // The entry is present, so the filter fails and the value stays "old".
        assertEquals("old", put.process(present));
        assertEquals("old", present.getValue());

        SimpleMapEntry absent2 = new SimpleMapEntry("c", null);
        absent2.remove(false);
        Set set = new HashSet();
        set.add(absent2);
        set.add(new SimpleMapEntry("d", "old"));
        // The result map holds only the refused entry "d" with its current value, while "c" was
        // put and is left out, so the size is 1.
        Map mapResult = put.processAll(set);
        assertEquals(1, mapResult.size());
        assertEquals("old", mapResult.get("d"));
        assertEquals("new", absent2.getValue());
        }
    }
