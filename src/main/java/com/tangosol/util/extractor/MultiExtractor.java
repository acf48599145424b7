package com.tangosol.util.extractor;

import com.tangosol.util.InvocableMapHelper;
import com.tangosol.util.ValueExtractor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
* Extracts several values from one target, as a List in the extractors' order.
*/
public class MultiExtractor
        implements ValueExtractor, Serializable
    {
    /**
    * Make the extractor.
    *
    * @param aExtractor  the extractors
    */
    public MultiExtractor(ValueExtractor[] aExtractor)
        {
        // The array is cloned, so later changes to the caller's array do not reach this extractor.
        m_aExtractor = aExtractor.clone();
        }

    public Object extract(Object oTarget)
        {
        // The list gets one element per extractor, null results included, in the extractors'
        // order.
        List list = new ArrayList(m_aExtractor.length);
        for (ValueExtractor extractor : m_aExtractor)
            {
            list.add(extractor.extract(oTarget));
            }
        return list;
        }

    /**
    * Extract each value from the entry, so that a key extractor among them gets the key.
    */
    public Object extractFromEntry(Map.Entry entry)
        {
        List list = new ArrayList(m_aExtractor.length);
        for (ValueExtractor extractor : m_aExtractor)
            {
            // Each extractor goes through the helper on its own. For example, a KeyExtractor in
            // first place puts the entry's key first in the list.
            list.add(InvocableMapHelper.extractFromEntry(extractor, entry));
            }
        return list;
        }

    public boolean equals(Object o)
        {
        // Order matters: the same extractors in a different order are not equal.
        return o instanceof MultiExtractor && Arrays.equals(((MultiExtractor) o).m_aExtractor, m_aExtractor);
        }

    public int hashCode()
        {
        return Arrays.hashCode(m_aExtractor);
        }

    public String toString()
        {
        return "MultiExtractor" + Arrays.toString(m_aExtractor);
        }

    private static final long serialVersionUID = 1L;

    /**
    * The extractors.
    */
    private final ValueExtractor[] m_aExtractor;
    }
