/*
 * Tests the value that one extractor takes from an object or entry, and subclasses supply
 * evaluateExtracted. evaluate extracts from the object; evaluateEntry lets a QueryMap.Entry
 * extract itself and otherwise goes through InvocableMapHelper, so key extractors can read the
 * key. The extractor is written and read in both the ExternalizableLite form and the POF form.
 */
package com.tangosol.util.filter;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.InvocableMapHelper;
import com.tangosol.util.QueryMap;
import com.tangosol.util.ValueExtractor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

/**
 * A Filter that tests the value one extractor takes from the object (or entry).
 */
public abstract class ExtractorFilter
        extends ExternalizableHelper
        implements EntryFilter, ExternalizableLite, PortableObject
    {
    public ExtractorFilter()
        {
        }

    public ExtractorFilter(ValueExtractor extractor)
        {
        // A null extractor is refused; only the no-argument constructor leaves m_extractor null,
        // until readExternal sets it.
        if (extractor == null)
            {
            throw new IllegalArgumentException("null extractor");
            }
        m_extractor = extractor;
        }

    public ValueExtractor getValueExtractor()
        {
        return m_extractor;
        }

    public boolean evaluate(Object o)
        {
        return evaluateExtracted(m_extractor.extract(o));
        }

    public boolean evaluateEntry(Map.Entry entry)
        {
        return evaluateExtracted(entry instanceof QueryMap.Entry
                ? ((QueryMap.Entry) entry).extract(m_extractor)
                : InvocableMapHelper.extractFromEntry(m_extractor, entry));
        }

    /**
    * Test the extracted value.
    */
    protected abstract boolean evaluateExtracted(Object oExtracted);

    public void readExternal(DataInput in)
            throws IOException
        {
        // This reads in the same order that writeExternal writes, and subclasses read their own
        // fields after calling it.
        m_extractor = (ValueExtractor) readObject(in);
        }

    public void writeExternal(DataOutput out)
            throws IOException
        {
        writeObject(out, m_extractor);
        }

    public void readExternal(PofReader in)
            throws IOException
        {
        // POF index 0 holds the extractor; ComparisonFilter reads its value at index 1 after
        // calling this, so subclasses use later indexes.
        m_extractor = (ValueExtractor) in.readObject(0);
        }

    public void writeExternal(PofWriter out)
            throws IOException
        {
        out.writeObject(0, m_extractor);
        }

    protected ValueExtractor m_extractor;
    }
