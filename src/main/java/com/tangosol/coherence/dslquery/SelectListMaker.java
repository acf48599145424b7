package com.tangosol.coherence.dslquery;

import com.tangosol.coherence.dsltools.termtrees.NodeTerm;
import com.tangosol.coherence.dsltools.termtrees.Term;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.aggregator.ComparableMax;
import com.tangosol.util.aggregator.ComparableMin;
import com.tangosol.util.aggregator.CompositeAggregator;
import com.tangosol.util.aggregator.Count;
import com.tangosol.util.aggregator.DistinctValues;
import com.tangosol.util.aggregator.DoubleAverage;
import com.tangosol.util.aggregator.DoubleSum;
import com.tangosol.util.aggregator.GroupAggregator;
import com.tangosol.util.aggregator.ReducerAggregator;
import com.tangosol.util.extractor.MultiExtractor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
* Turns a select list (or an index's list of paths) into extractors and
* aggregators. Paths follow FilterBuilder's rules; the calls count(),
* sum(p), avg(p) (or average(p)), min(p) and max(p) make aggregators. Plain
* paths before the calls are the group-by keys.
*/
public class SelectListMaker
    {
    /**
    * Make a maker.
    *
    * @param env  the positional bind variables
    */
    public SelectListMaker(Object[] env)
        {
        // Only positional variables are given, so a :name in a path argument throws.
        m_builder.setEnvironment(env, new HashMap());
        }

    /**
    * Set the cache's alias (null for none).
    */
    public void setAlias(String sAlias)
        {
        m_builder.setAlias(sAlias);
        }

    /**
    * Read the list: each term is a path or an aggregate call.
    */
    public void makeSelects(NodeTerm list)
        {
        for (int i = 1; i <= list.length(); i++)
            {
            Term                         term       = list.termAt(i);
            // Calls are tried as aggregates first. A call that is not one, such as getAge(),
            // becomes a path step instead.
            InvocableMap.EntryAggregator aggregator = makeAggregator(term);
            if (aggregator == null)
                {
                // Paths and calls keep their own order and may interleave in the select list.
                // Nothing here requires the paths to come first.
                m_listExtractor.add(m_builder.makeExtractor(term));
                }
            else
                {
                m_listAggregator.add(aggregator);
                }
            }
        }

    /**
    * Return true if the list has aggregate calls.
    */
    public boolean hasCalls()
        {
        return !m_listAggregator.isEmpty();
        }

    /**
    * Return an aggregator of the distinct values of the paths.
    */
    public InvocableMap.EntryAggregator getDistinctValues()
        {
        return new DistinctValues(getResultsAsValueExtractor());
        }

    /**
    * Return an aggregator of each entry's values of the paths, by key.
    */
    public InvocableMap.EntryAggregator getResultsAsReduction()
        {
        return new ReducerAggregator(getResultsAsValueExtractor());
        }

    /**
    * Return the aggregator of the calls: grouped by the paths if there are
    * any, and composite if there are several calls.
    */
    public InvocableMap.EntryAggregator getResultsAsEntryAggregator()
        {
        InvocableMap.EntryAggregator aggregator = m_listAggregator.size() == 1 ? m_listAggregator.get(0)
                : new CompositeAggregator(m_listAggregator.toArray(new InvocableMap.EntryAggregator[0]));
        // The paths become group keys, and the aggregator runs once per distinct combination of
        // their values.
        return m_listExtractor.isEmpty() ? aggregator : new GroupAggregator(getResultsAsValueExtractor(), aggregator);
        }

    /**
    * Return the extractor of the paths: the one, or a MultiExtractor of them.
    */
    public ValueExtractor getResultsAsValueExtractor()
        {
        // A single path is returned unwrapped, so its results are bare values rather than
        // one-element lists.
        return m_listExtractor.size() == 1 ? m_listExtractor.get(0)
               : new MultiExtractor(m_listExtractor.toArray(new ValueExtractor[0]));
        }

    /**
    * Return the aggregator of an aggregate call, or null if the term is none.
    */
    protected InvocableMap.EntryAggregator makeAggregator(Term term)
        {
        if (!FilterBuilder.functor(term).equals("callNode"))
            {
            return null;
            }
        NodeTerm call  = (NodeTerm) term.termAt(1);
        // Lower-casing makes the aggregate names case-insensitive: SUM(x) works.
        String   sName = call.getFunctor().toLowerCase();
        // count matches only with no arguments. count(x) reaches the switch, finds no case and is
        // treated as a path.
        if (sName.equals("count") && call.length() == 0)
            {
            return new Count();
            }
        if (call.length() != 1)
            {
            return null;
            }
        // Any one-argument call builds its argument as a path before the name is checked, so
        // foo(1) throws "not a path" here instead of returning null.
        ValueExtractor extractor = m_builder.makeExtractor(call.termAt(1));
        switch (sName)
            {
            case "sum":
                return new DoubleSum(extractor);
            case "avg":
            case "average":
                return new DoubleAverage(extractor);
            case "min":
                return new ComparableMin(extractor);
            case "max":
                return new ComparableMax(extractor);
            }
        return null;
        }

    /**
    * The path and value rules.
    */
    private final FilterBuilder m_builder = new FilterBuilder();

    /**
    * The extractors of the plain paths, in order.
    */
    private final List<ValueExtractor> m_listExtractor = new ArrayList<>();

    /**
    * The aggregators of the calls, in order.
    */
    private final List<InvocableMap.EntryAggregator> m_listAggregator = new ArrayList<>();
    }
