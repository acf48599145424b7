package com.tangosol.util.aggregator;

import com.tangosol.util.ValueExtractor;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
* Returns the Set of the distinct extracted values (nulls are skipped). A
* partial result is the part's Set.
*/
public class DistinctValues
        extends AbstractAggregator
    {
    public DistinctValues()
        {
        }

    public DistinctValues(ValueExtractor extractor)
        {
        super(extractor);
        }

    protected void init(boolean fFinal)
        {
        // A new set is made on each start, so a set returned earlier is never refilled.
        m_set = new HashSet();
        }

    protected void process(Object o, boolean fFinal)
        {
        if (fFinal)
            {
            // A partial result is a part's whole Set, merged in.
            m_set.addAll((Collection) o);
            }
        else if (o != null)
            {
            m_set.add(o);
            }
        }

    protected Object finalizeResult(boolean fFinal)
        {
        // The live set is returned without copying.
        return m_set;
        }

    private transient Set m_set;
    }
