package com.tangosol.util.filter;

import com.tangosol.util.ValueExtractor;

/**
 * Passes when the extracted value is between the two given ones, both included.
 */
public class BetweenFilter
        extends AndFilter
    {
    public BetweenFilter()
        {
        }

    public BetweenFilter(ValueExtractor extractor, Comparable oFrom, Comparable oTo)
        {
        // Both bounds are included. Both halves use the same extractor, so one index serves both.
        super(new GreaterEqualsFilter(extractor, oFrom), new LessEqualsFilter(extractor, oTo));
        }
    }
