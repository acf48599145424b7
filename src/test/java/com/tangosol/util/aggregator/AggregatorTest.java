/*
 * Checks the aggregators by running each one on a fixed entry set directly, and also through
 * getParallelAggregator on separate subsets whose partial results aggregateResults folds together.
 * The direct result must equal the folded one. Every aggregator first goes through Java
 * serialization in copy, so each run uses a freshly deserialized instance. The entries hold the
 * Integers 1 to 10, split into 1–4 and 5–10, plus one entry whose value is null. A second part
 * does the same for grouped sums, and the last check covers an empty average.
 */
package com.tangosol.util.aggregator;

import com.tangosol.util.InvocableMap;
import com.tangosol.util.SimpleMapEntry;
import com.tangosol.util.extractor.IdentityExtractor;
import com.tangosol.util.extractor.ReflectionExtractor;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class AggregatorTest
    {
    /**
    * Each aggregator's result over all entries, and the same result when the parallel
    * aggregator (sent as the cluster sends it) runs on two halves and aggregateResults folds them.
    */
    @Test
    public void resultsDirectAndInParallel()
            throws Exception
        {
        // setAll also holds the "nothing" entry with a null value; Count counts it, while the
        // extractor-based aggregators skip it.
        Set setAll = new HashSet();
        Set setA   = new HashSet();
        Set setB   = new HashSet();
        for (int i = 1; i <= 10; i++)
            {
            SimpleMapEntry entry = new SimpleMapEntry("k" + i, i);
            setAll.add(entry);
            (i <= 4 ? setA : setB).add(entry);
            }
        setAll.add(new SimpleMapEntry("nothing", null));

        Map mapGroupSum = new HashMap();
        mapGroupSum.put(0, 30.0);
        mapGroupSum.put(1, 25.0);
        // Expected direct results: a count of 11 including the null entry, a sum of 1 to 10 equal
        // to 55, and an average of 55/10 = 5.5 because the null is not averaged. A null
        // expectation means only the direct and folded results are compared.
        Object[][] aoCase = {
            {new Count(), 11},
            {new DoubleSum(IdentityExtractor.INSTANCE), 55.0},
            {new DoubleAverage(IdentityExtractor.INSTANCE), 5.5},
            {new ComparableMin(IdentityExtractor.INSTANCE), 1},
            {new ComparableMax(IdentityExtractor.INSTANCE), 10},
            {new CompositeAggregator(new InvocableMap.EntryAggregator[] {new Count(), new ComparableMax(IdentityExtractor.INSTANCE)}),
                Arrays.asList(11, 10)},
            {new GroupAggregator(new ReflectionExtractor("hashCode"), new Count()), null},
            };
        for (Object[] ao : aoCase)
            {
            InvocableMap.ParallelAwareAggregator agg = (InvocableMap.ParallelAwareAggregator) ao[0];
            // Each run gets its own serialized copy, so every aggregator must survive
            // serialization and no two runs share an instance.
            Object oDirect = copy(agg).aggregate(setAll);
            if (ao[1] != null)
                {
                assertEquals(agg.toString(), ao[1], oDirect);
                }
            InvocableMap.EntryAggregator aggPart = agg.getParallelAggregator();
            List listPartial = new ArrayList();
            listPartial.add(copy(aggPart).aggregate(setA));
            listPartial.add(copy(aggPart).aggregate(setB));
            // The third partial covers only the null-valued entry, so the partials must still fold
            // to the direct result; for Count, 4 + 6 + 1 = 11.
            listPartial.add(copy(aggPart).aggregate(new HashSet(Arrays.asList(new SimpleMapEntry("nothing", null)))));
            assertEquals(agg.toString(), oDirect, agg.aggregateResults(listPartial));
            }

        // grouped sums, parallel too
        GroupAggregator group = new GroupAggregator(new ReflectionExtractor("intValue"),
                new DoubleSum(IdentityExtractor.INSTANCE));
        Set setEven = new HashSet();
        for (int i = 1; i <= 10; i++)
            {
            setEven.add(new SimpleMapEntry("k" + i, i % 2 == 0 ? 10 : 5));
            }
        Map mapExpected = new HashMap();
        mapExpected.put(10, 50.0);
        mapExpected.put(5, 25.0);
        // intValue gives each value as the group key; five values are 10 and five are 5, so the
        // sums are 50.0 and 25.0.
        assertEquals(mapExpected, copy(group).aggregate(setEven));
        InvocableMap.EntryAggregator groupPart = group.getParallelAggregator();
        // The partial from an empty set must add no group, so the folded map equals the single
        // full partial.
        assertEquals(mapExpected, group.aggregateResults(Arrays.asList(
                copy(groupPart).aggregate(setEven), copy(groupPart).aggregate(new HashSet()))));

        // Averaging no values yields null.
        assertNull(new DoubleAverage(IdentityExtractor.INSTANCE).aggregate(new HashSet()));
        }

    /**
     * Round-trips the aggregator through ObjectOutputStream and ObjectInputStream, which fails if
     * it or anything it holds is not serializable.
     */
    private static InvocableMap.EntryAggregator copy(InvocableMap.EntryAggregator agg)
            throws Exception
        {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(stream);
        out.writeObject(agg);
        out.close();
        return (InvocableMap.EntryAggregator) new ObjectInputStream(
                new ByteArrayInputStream(stream.toByteArray())).readObject();
        }
    }
