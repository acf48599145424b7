/*
 * Matches the string form of an extracted value against a pattern in which '%' means any
 * characters and '_' means one character. The pattern is translated into a regular expression once
 * and then reused.
 */
package com.tangosol.util.filter;

import com.tangosol.util.ValueExtractor;

import java.util.regex.Pattern;

/**
 * Passes when the extracted value, as a String, matches a pattern where '%' stands for any
 * characters and '_' for one character.
 */
public class LikeFilter
        extends ComparisonFilter
    {
    public LikeFilter()
        {
        }

    public LikeFilter(ValueExtractor extractor, String sPattern)
        {
        super(extractor, sPattern);
        }

    protected boolean evaluateExtracted(Object oExtracted)
        {
        if (oExtracted == null || m_oValue == null)
            {
            return false;
            }
        // The compiled pattern is transient, so it is built again on first use after
        // deserialization.
        Pattern pattern = m_pattern;
        if (pattern == null)
            {
            StringBuilder sb = new StringBuilder();
            String        s  = (String) m_oValue;
            for (int i = 0, c = s.length(); i < c; i++)
                {
                char ch = s.charAt(i);
                // Other characters are quoted so regex symbols match literally. "ab%" matches "ab"
                // and "abc" but not "xab", because matches() needs the whole string.
                sb.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
                }
            m_pattern = pattern = Pattern.compile(sb.toString(), Pattern.DOTALL);
            }
        return pattern.matcher(String.valueOf(oExtracted)).matches();
        }

    private transient Pattern m_pattern;
    }
