package com.tangosol.util.aggregator;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.InvocableMapHelper;
import com.tangosol.util.QueryMap;
import com.tangosol.util.ValueExtractor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Base of the aggregators: init, then process each entry's extracted value (the entry itself
 * when there is no extractor), then finalizeResult. The parallel aggregator is this object
 * marked parallel: it returns a partial result, and aggregateResults folds the partial results
 * with process(partial, true).
 */
public abstract class AbstractAggregator
        extends ExternalizableHelper
        implements InvocableMap.ParallelAwareAggregator, ExternalizableLite, PortableObject
    {
    public AbstractAggregator()
        {
        }

    public AbstractAggregator(ValueExtractor extractor)
        {
        m_extractor = extractor;
        }

    public ValueExtractor getValueExtractor()
        {
        return m_extractor;
        }

    public Object aggregate(Set setEntries)
        {
        // A parallel instance builds a partial result, so it runs init and finalizeResult as
        // non-final.
        boolean fFinal = !m_fParallel;
        init(fFinal);
        ValueExtractor extractor = m_extractor;
        for (Iterator iter = setEntries.iterator(); iter.hasNext(); )
            {
            Map.Entry entry = (Map.Entry) iter.next();
            // With no extractor the entry itself is processed; a QueryMap.Entry does its own
            // extracting.
            process(extractor == null ? entry
                    : entry instanceof QueryMap.Entry ? ((QueryMap.Entry) entry).extract(extractor)
                    : InvocableMapHelper.extractFromEntry(extractor, entry), false);
            }
        return finalizeResult(fFinal);
        }

    public InvocableMap.EntryAggregator getParallelAggregator()
        {
        // This object itself is marked and returned, so any later aggregate on it also yields a
        // partial result. The flag is written with the object.
        m_fParallel = true;
        return this;
        }

    public Object aggregateResults(Collection collResults)
        {
        // Folding partial results always produces the final result, and each partial goes in with
        // fFinal true.
        init(true);
        for (Iterator iter = collResults.iterator(); iter.hasNext(); )
            {
            process(iter.next(), true);
            }
        return finalizeResult(true);
        }

    /**
    * Start an aggregation; fFinal is true when this one gives the final result.
    */
    protected abstract void init(boolean fFinal);

    /**
    * Fold in one value: an extracted value (fFinal false) or a partial result (fFinal true).
    */
    protected abstract void process(Object o, boolean fFinal);

    /**
    * Return the final result (fFinal true) or the partial result of a parallel part.
    */
    protected abstract Object finalizeResult(boolean fFinal);

    public void readExternal(DataInput in)
            throws IOException
        {
        m_extractor = (ValueExtractor) readObject(in);
        // The extractor comes before the flag, as in writeExternal; POF uses indexes 0 and 1.
        m_fParallel = in.readBoolean();
        }

    public void writeExternal(DataOutput out)
            throws IOException
        {
        writeObject(out, m_extractor);
        out.writeBoolean(m_fParallel);
        }

    public void readExternal(PofReader in)
            throws IOException
        {
        m_extractor = (ValueExtractor) in.readObject(0);
        m_fParallel = in.readBoolean(1);
        }

    public void writeExternal(PofWriter out)
            throws IOException
        {
        out.writeObject(0, m_extractor);
        out.writeBoolean(1, m_fParallel);
        }

    public String toString()
        {
        return getClass().getSimpleName() + "(" + (m_extractor == null ? "" : m_extractor.toString()) + ")";
        }

    protected ValueExtractor m_extractor;
    protected boolean        m_fParallel;
    }
