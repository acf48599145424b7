package com.tangosol.util.filter;

import com.tangosol.util.Filter;
import com.tangosol.util.MapIndex;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.comparator.SafeComparator;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * An ExtractorFilter that compares the extracted value with a given one; with an index on its
 * extractor it narrows the keys by the index contents instead of testing every entry.
 */
public abstract class ComparisonFilter
        extends ExtractorFilter
        implements IndexAwareFilter
    {
    public ComparisonFilter()
        {
        }

    public ComparisonFilter(ValueExtractor extractor, Object oValue)
        {
        super(extractor);
        m_oValue = oValue;
        }

    public Object getValue()
        {
        return m_oValue;
        }

    public int calculateEffectiveness(Map mapIndexes, Set setKeys)
        {
        MapIndex index = (MapIndex) mapIndexes.get(m_extractor);
        // Without a full index the cost is keys times EVAL_COST, otherwise the number of distinct
        // indexed values. For example, 200 keys with no index cost 200000, while an index of 12
        // values costs 12.
        return index == null || index.isPartial() ? setKeys.size() * EVAL_COST
                                                  : index.getIndexContents().size();
        }

    public Filter applyIndex(Map mapIndexes, Set setKeys)
        {
        MapIndex index = (MapIndex) mapIndexes.get(m_extractor);
        // A partial index may miss entries, so this filter is returned to be tested on each entry.
        if (index == null || index.isPartial())
            {
            return this;
            }
        Set setMatch = new HashSet();
        collectMatches(index, setMatch);
        // Narrows the caller's set in place. The null return means the index fully settled this
        // filter.
        setKeys.retainAll(setMatch);
        return null;
        }

    /**
    * Add to setMatch the keys of every indexed value that passes; an ordered index is read
    * only in the part that selectCandidates gives.
    */
    protected void collectMatches(MapIndex index, Set setMatch)
        {
        Map mapContents = index.getIndexContents();
        Map mapCandidates = mapContents;
        // Only an ordered SortedMap index with a non-null value is narrowed by selectCandidates.
        if (index.isOrdered() && mapContents instanceof SortedMap && m_oValue != null)
            {
            try
                {
                mapCandidates = selectCandidates((SortedMap) mapContents);
                }
            catch (RuntimeException e)
                {
                mapCandidates = mapContents; // the value doesn't compare with the index's
                }
            }
        for (Iterator iter = mapCandidates.entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry entry = (Map.Entry) iter.next();
            // Every candidate is still tested, so selectCandidates may return more than what
            // passes.
            if (evaluateExtracted(entry.getKey()))
                {
                // Each value in the index contents is the set of keys holding that indexed value.
                setMatch.addAll((Set) entry.getValue());
                }
            }
        }

    /**
    * Return the part of an ordered index's contents that may pass (base: all of it).
    */
    protected Map selectCandidates(SortedMap mapContents)
        {
        return mapContents;
        }

    /**
    * Compare the extracted value with this filter's value (numbers of different types by value);
    * null when either is null.
    */
    protected Integer compareExtracted(Object oExtracted)
        {
        // Null on either side gives null, leaving the outcome to the subclass. For example,
        // Integer 5 against Long 5 compares as 0.
        return oExtracted == null || m_oValue == null ? null
               : Integer.valueOf(SafeComparator.compareSafe(null, oExtracted, m_oValue));
        }

    public boolean equals(Object o)
        {
        // The classes must match exactly, so different comparison filters with the same extractor
        // and value are not equal.
        return o != null && o.getClass() == getClass()
            && m_extractor.equals(((ComparisonFilter) o).m_extractor)
            && java.util.Objects.equals(m_oValue, ((ComparisonFilter) o).m_oValue);
        }

    public int hashCode()
        {
        return m_extractor.hashCode() ^ java.util.Objects.hashCode(m_oValue);
        }

    public String toString()
        {
        return getClass().getSimpleName() + "(" + m_extractor + ", " + m_oValue + ")";
        }

    public void readExternal(java.io.DataInput in)
            throws java.io.IOException
        {
        super.readExternal(in);
        // Reads in the same order as writeExternal: the extractor first, then the value.
        m_oValue = readObject(in);
        }

    public void writeExternal(java.io.DataOutput out)
            throws java.io.IOException
        {
        super.writeExternal(out);
        writeObject(out, m_oValue);
        }

    public void readExternal(com.tangosol.io.pof.PofReader in)
            throws java.io.IOException
        {
        super.readExternal(in);
        // POF index 0 holds the extractor and index 1 the value, so subclasses must use later
        // indexes.
        m_oValue = in.readObject(1);
        }

    public void writeExternal(com.tangosol.io.pof.PofWriter out)
            throws java.io.IOException
        {
        super.writeExternal(out);
        out.writeObject(1, m_oValue);
        }

    /**
    * The cost of evaluating one entry, against which an index's cost is weighed.
    */
    public static final int EVAL_COST = 1000;

    protected Object m_oValue;
    }
