package com.tangosol.util.filter;

import com.tangosol.util.ValueExtractor;

import java.util.Objects;

/**
 * Passes when the extracted value differs from the given one.
 */
public class NotEqualsFilter
        extends ComparisonFilter
    {
    public NotEqualsFilter()
        {
        }

    public NotEqualsFilter(ValueExtractor extractor, Object oValue)
        {
        super(extractor, oValue);
        }

    protected boolean evaluateExtracted(Object oExtracted)
        {
        // Unlike the ordered filters, a null value can pass here. A null extracted value passes
        // unless m_oValue is also null.
        return !Objects.equals(oExtracted, m_oValue);
        }
    }
