/*
 * Builds a map from each entry's key to the value its extractor takes from that entry, and merges
 * such maps from parts. aggregate resets the map with init, fills it and returns it through
 * finalizeResult; process adds a part's map to the one that init made.
 */
package com.tangosol.util.aggregator;

import com.tangosol.util.InvocableMapHelper;
import com.tangosol.util.QueryMap;
import com.tangosol.util.ValueExtractor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
* Returns a Map of each entry's key to the value extracted from the entry.
* A partial result is the part's Map.
*/
public class ReducerAggregator
        extends AbstractAggregator
    {
    public ReducerAggregator()
        {
        }

    public ReducerAggregator(ValueExtractor extractor)
        {
        super(extractor);
        }

    public Object aggregate(Set setEntries)
        {
        // A fresh map on each call leaves maps returned earlier untouched; process also needs init
        // to have set m_map first.
        init(false);
        for (Iterator iter = setEntries.iterator(); iter.hasNext(); )
            {
            Map.Entry entry = (Map.Entry) iter.next();
            // put replaces, so a key already present takes the later entry's value.
            m_map.put(entry.getKey(), entry instanceof QueryMap.Entry ? ((QueryMap.Entry) entry).extract(m_extractor)
                                      : InvocableMapHelper.extractFromEntry(m_extractor, entry));
            }
        return finalizeResult(false);
        }

    protected void init(boolean fFinal)
        {
        m_map = new HashMap();
        }

    protected void process(Object o, boolean fFinal)
        {
        m_map.putAll((Map) o);
        }

    protected Object finalizeResult(boolean fFinal)
        {
        return m_map;
        }

    private transient Map m_map;
    }
