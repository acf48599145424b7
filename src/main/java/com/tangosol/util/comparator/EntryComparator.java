package com.tangosol.util.comparator;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders Map.Entry objects by their values (CMP_VALUE), their keys (CMP_KEY), or as the given
 * comparator wants (CMP_ENTRY: another EntryComparator is handed the entries, any other
 * comparator their values).
 */
public class EntryComparator
        extends SafeComparator
    {
    public EntryComparator()
        {
        }

    public EntryComparator(Comparator comparator, int nStyle)
        {
        super(comparator);
        m_nStyle = nStyle;
        }

    public int compare(Object o1, Object o2)
        {
        Map.Entry e1 = (Map.Entry) o1;
        Map.Entry e2 = (Map.Entry) o2;
        // Any style other than CMP_KEY or CMP_ENTRY compares values, including unknown style
        // numbers.
        switch (m_nStyle)
            {
            case CMP_KEY:
                // compareSafe puts null keys first and uses natural order when there is no
                // comparator.
                return compareSafe(m_comparator, e1.getKey(), e2.getKey());
            case CMP_ENTRY:
                // With CMP_ENTRY, only another EntryComparator is given the whole entries. Any
                // other comparator falls through and compares the values.
                if (m_comparator instanceof EntryComparator)
                    {
                    return m_comparator.compare(e1, e2);
                    }
                // fall through
            default:
                return compareSafe(m_comparator, e1.getValue(), e2.getValue());
            }
        }

    public static final int CMP_VALUE = 1;
    public static final int CMP_KEY   = 2;
    public static final int CMP_ENTRY = 3;

    private int m_nStyle = CMP_VALUE;
    }
