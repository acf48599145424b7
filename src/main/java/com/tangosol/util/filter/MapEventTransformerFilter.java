/*
 * Combines an optional event filter with an optional transformer so that one object can both
 * select and rewrite map events. A missing filter passes every event, and a missing transformer
 * leaves events unchanged.
 */
package com.tangosol.util.filter;

import com.tangosol.util.Filter;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapEventTransformer;

import java.io.Serializable;

/**
 * A listener's filter that also transforms the events it passes: a null filter passes all.
 */
public class MapEventTransformerFilter
        implements Filter, MapEventTransformer, Serializable
    {
    public MapEventTransformerFilter()
        {
        }

    public MapEventTransformerFilter(Filter filter, MapEventTransformer transformer)
        {
        m_filter      = filter;
        m_transformer = transformer;
        }

    public boolean evaluate(Object o)
        {
        return m_filter == null || m_filter.evaluate(o);
        }

    public MapEvent transform(MapEvent evt)
        {
        return m_transformer == null ? evt : m_transformer.transform(evt);
        }

    public boolean equals(Object o)
        {
        // Objects.equals lets null filters or transformers compare equal to each other.
        return o instanceof MapEventTransformerFilter
            && java.util.Objects.equals(m_filter, ((MapEventTransformerFilter) o).m_filter)
            && java.util.Objects.equals(m_transformer, ((MapEventTransformerFilter) o).m_transformer);
        }

    public int hashCode()
        {
        // Hashes the same two fields that equals compares, which keeps equal instances in the same
        // hash bucket.
        return java.util.Objects.hash(m_filter, m_transformer);
        }

    private Filter              m_filter;
    private MapEventTransformer m_transformer;
    }
