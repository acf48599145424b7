package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.util.ValueExtractor;

import java.io.Serializable;

/**
* A user's extractor run against a values table: a deletion marker extracts as null. Equal when the wrapped extractors
* are, so that removeIndex finds what addIndex made.
*/
public class ExtractorWrapper
        implements ValueExtractor, Serializable
    {
    public ExtractorWrapper(ValueExtractor extractor, ServiceContext context, String sTable)
        {
        m_extractor = extractor;
        m_sTable    = sTable;
        }

    public Object extract(Object o)
        {
        // Missing values and deletion markers (NIL) extract as null, so the user's extractor never
        // sees the marker.
        return o == null || Storage.NIL.equals(o) ? null : m_extractor.extract(o);
        }

    public boolean equals(Object o)
        {
        return o instanceof ExtractorWrapper && m_extractor.equals(((ExtractorWrapper) o).m_extractor)
               && m_sTable.equals(((ExtractorWrapper) o).m_sTable);
        }

    public int hashCode()
        {
        // Hashes only the extractor; equals also compares the table, and equal wrappers still hash
        // alike.
        return m_extractor.hashCode();
        }

    public String toString()
        {
        return "ExtractorWrapper(" + m_extractor + ")";
        }

    private final ValueExtractor m_extractor;
    private final String         m_sTable;
    }
