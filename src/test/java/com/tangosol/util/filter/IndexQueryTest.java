/*
 * Checks that index-aware filters narrow a candidate key set through a SimpleMapIndex on age,
 * keeping exactly the keys a plain evaluation keeps. A map of 100 Persons with ages i mod 10 fills
 * the index. The extractor-to-index map and a SubSet of the keys then go to applyIndex, and
 * evaluate serves as the reference. Everything runs once with an unordered and once with an
 * ordered index. The last part repeats a query after an index update and delete.
 */
package com.tangosol.util.filter;

import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMapHelper;
import com.tangosol.util.MapIndex;
import com.tangosol.util.SimpleMapEntry;
import com.tangosol.util.SimpleMapIndex;
import com.tangosol.util.SubSet;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.extractor.ReflectionExtractor;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class IndexQueryTest
    {
    /**
     * An immutable value whose getAge is what the AGE extractor reads.
     */
    public static class Person
        {
        public Person(String sName, int nAge)
            {
            m_sName = sName;
            m_nAge  = nAge;
            }

        public String getName()
            {
            return m_sName;
            }

        public int getAge()
            {
            return m_nAge;
            }

        private final String m_sName;
        private final int    m_nAge;
        }

    /**
     * The filters are built on AGE, and applyIndex finds the index under that same extractor key
     * in mapIndexes.
     */
    private static final ValueExtractor AGE  = new ReflectionExtractor("getAge");
    private static final ValueExtractor NAME = new ReflectionExtractor("name");

    /**
    * Through an index (ordered or not) each filter gives the keys a plain evaluation gives, and
    * the candidate keys are narrowed before any entry is evaluated; it still holds after the
    * index follows an update and a delete.
    */
    @Test
    public void indexedQueryMatchesPlainEvaluationAndNarrows()
        {
        // Both index kinds must give the same answers.
        for (boolean fOrdered : new boolean[] {false, true})
            {
            Map map = new HashMap();
            for (int i = 0; i < 100; i++)
                {
                // Ages cycle from 0 to 9, so each age belongs to ten keys; for example, age 3
                // belongs to keys 3, 13, …, 93.
                map.put(i, new Person("p" + i, i % 10));
                }
            MapIndex index = new SimpleMapIndex(AGE, fOrdered, null);
            for (Iterator iter = map.entrySet().iterator(); iter.hasNext(); )
                {
                Map.Entry e = (Map.Entry) iter.next();
                // Inserting every entry lets the index map each age to its keys.
                index.insert(new SimpleMapEntry(e.getKey(), e.getValue()));
                }
            Map mapIndexes = new HashMap();
            mapIndexes.put(AGE, index);

            // The arguments mix Integer, Long and Double (6L, 2.0); whatever each filter selects,
            // the index and plain evaluation must agree.
            Filter[] aFilter = {
                new EqualsFilter(AGE, 3), new NotEqualsFilter(AGE, 3), new GreaterFilter(AGE, 6),
                new GreaterEqualsFilter(AGE, 6L), new LessFilter(AGE, 2), new LessEqualsFilter(AGE, 2.0),
                new InFilter(AGE, new HashSet(Arrays.asList(1, 5))), new BetweenFilter(AGE, 2, 4),
                new NotFilter(new LessFilter(AGE, 8)), new OrFilter(new EqualsFilter(AGE, 1), new EqualsFilter(AGE, 8))};
            for (Filter filter : aFilter)
                {
                Set setKeys = new SubSet(map.keySet());
                // applyIndex removes the non-matching keys from setKeys in place, and null means
                // the index resolved the whole filter, leaving nothing to evaluate.
                assertNull(filter.toString(), ((IndexAwareFilter) filter).applyIndex(mapIndexes, setKeys));
                Set setExpected = evaluate(map, filter, map.keySet());
                assertEquals(filter.toString(), setExpected, new HashSet(setKeys));
                // Every filter must drop some keys, which shows the index narrowed the set; for
                // example, age 3 leaves 10 of the 100.
                assertTrue(filter.toString(), setKeys.size() < map.size());
                // Removing keys from the SubSet must not reach the map itself.
                assertEquals(100, map.size());
                }

            // an unindexed part is left to evaluate, over the keys the indexed part kept
            Filter filter  = new AndFilter(new LikeFilter(NAME, "p_7"), new GreaterEqualsFilter(AGE, 5));
            Set    setKeys = new SubSet(map.keySet());
            // The LikeFilter on NAME has no index, so applyIndex hands it back as the remaining
            // filter once the indexed part has cut the keys.
            Filter rest    = ((IndexAwareFilter) filter).applyIndex(mapIndexes, setKeys);
            assertNotNull(rest);
            // Ages 5 to 9 cover half of the keys, which is 50.
            assertEquals(50, setKeys.size());
            // Evaluating the remaining filter over only the kept keys must give what the whole
            // filter gives over all 100.
            assertEquals(evaluate(map, filter, map.keySet()), evaluate(map, rest, setKeys));

            // the index follows changes
            map.put(3, new Person("p3", 7));
            // The index is told of the change, so key 3 moves from age 3 to age 7.
            index.update(new SimpleMapEntry(3, map.get(3)));
            map.remove(13);
            // The removed entry is passed with a null value, and only its key matters for the
            // delete.
            index.delete(new SimpleMapEntry(13, null));
            Filter filterEq = new EqualsFilter(AGE, 3);
            setKeys = new SubSet(map.keySet());
            ((IndexAwareFilter) filterEq).applyIndex(mapIndexes, setKeys);
            assertEquals(evaluate(map, filterEq, map.keySet()), new HashSet(setKeys));
            // Age 3 had ten keys; key 3 moved to age 7 and key 13 was removed, which leaves 8.
            assertEquals(8, setKeys.size());
            }
        }

    /**
     * The reference: tests each key's entry with InvocableMapHelper.evaluateEntry and uses no
     * index.
     */
    private static Set evaluate(Map map, Filter filter, Set setKeys)
        {
        Set set = new HashSet();
        for (Iterator iter = setKeys.iterator(); iter.hasNext(); )
            {
            Object oKey = iter.next();
            if (InvocableMapHelper.evaluateEntry(filter, new SimpleMapEntry(oKey, map.get(oKey))))
                {
                set.add(oKey);
                }
            }
        return set;
        }
    }
