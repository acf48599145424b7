/*
 * Partitions entries into groups by the value extracted from each, then runs one aggregator on
 * every group and maps each group value to its result. Grouping relies on the group values' equals
 * and hashCode, both within a part and when partial Maps from different parts are merged. For a
 * parallel run, getParallelAggregator returns a new GroupAggregator with the same extractor and
 * the inner aggregator's parallel form. aggregateResults, called on the original, merges the
 * parts' Maps key by key and folds each key's partials.
 */
package com.tangosol.util.aggregator;

import com.tangosol.util.ImmutableArrayList;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.InvocableMapHelper;
import com.tangosol.util.QueryMap;
import com.tangosol.util.ValueExtractor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Groups the entries by an extracted value and runs the aggregator on each group; the result
 * is a Map of group value to that group's result. In parallel each part returns its Map of
 * partial results, and the partials of each group are folded by the aggregator.
 */
public class GroupAggregator
        implements InvocableMap.ParallelAwareAggregator, Serializable
    {
    public GroupAggregator()
        {
        }

    public GroupAggregator(ValueExtractor extractor, InvocableMap.EntryAggregator aggregator)
        {
        m_extractor  = extractor;
        m_aggregator = aggregator;
        }

    public ValueExtractor getExtractor()
        {
        return m_extractor;
        }

    public InvocableMap.EntryAggregator getAggregator()
        {
        return m_aggregator;
        }

    public Object aggregate(Set setEntries)
        {
        Map mapGroup = new HashMap();
        for (Iterator iter = setEntries.iterator(); iter.hasNext(); )
            {
            Map.Entry entry  = (Map.Entry) iter.next();
            // QueryMap.Entry instances extract the value themselves; other entries go through
            // InvocableMapHelper.extractFromEntry.
            Object    oGroup = entry instanceof QueryMap.Entry ? ((QueryMap.Entry) entry).extract(m_extractor)
                               : InvocableMapHelper.extractFromEntry(m_extractor, entry);
            List list = (List) mapGroup.get(oGroup);
            if (list == null)
                {
                // The first entry of a group creates its list; a null group value is a key like
                // any other in the HashMap.
                mapGroup.put(oGroup, list = new ArrayList());
                }
            list.add(entry);
            }

        Map mapResult = new HashMap();
        for (Iterator iter = mapGroup.entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry entry = (Map.Entry) iter.next();
            // Each group's entries are passed to the aggregator as a fresh ImmutableArrayList, one
            // aggregate call per group; the result Map has no defined order.
            mapResult.put(entry.getKey(), m_aggregator.aggregate(new ImmutableArrayList((List) entry.getValue())));
            }
        return mapResult;
        }

    public InvocableMap.EntryAggregator getParallelAggregator()
        {
        if (!(m_aggregator instanceof InvocableMap.ParallelAwareAggregator))
            {
            throw new UnsupportedOperationException(m_aggregator + " can't run in parallel");
            }
        return new GroupAggregator(m_extractor,
                ((InvocableMap.ParallelAwareAggregator) m_aggregator).getParallelAggregator());
        }

    public Object aggregateResults(Collection collResults)
        {
        Map mapParts = new HashMap();
        for (Iterator iter = collResults.iterator(); iter.hasNext(); )
            {
            for (Iterator iterGroup = ((Map) iter.next()).entrySet().iterator(); iterGroup.hasNext(); )
                {
                Map.Entry entry = (Map.Entry) iterGroup.next();
                List list = (List) mapParts.get(entry.getKey());
                if (list == null)
                    {
                    mapParts.put(entry.getKey(), list = new ArrayList());
                    }
                // A group missing from some parts gets fewer partials. With Count, parts {x=2,
                // y=1} and {x=3} give x the partials [2, 3] and y the partials [1], folded to x=5
                // and y=1.
                list.add(entry.getValue());
                }
            }

        Map mapResult = new HashMap();
        for (Iterator iter = mapParts.entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry entry = (Map.Entry) iter.next();
            mapResult.put(entry.getKey(), ((InvocableMap.ParallelAwareAggregator) m_aggregator)
                    .aggregateResults((List) entry.getValue()));
            }
        return mapResult;
        }

    public String toString()
        {
        return "GroupAggregator(" + m_extractor + ", " + m_aggregator + ")";
        }

    private ValueExtractor               m_extractor;
    private InvocableMap.EntryAggregator m_aggregator;
    }
