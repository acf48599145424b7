/*
 * Wraps a filter so that its results can be returned one page at a time. Evaluation and index use
 * go straight to the wrapped filter. After the results are gathered, extractPage optionally sorts
 * them and cuts out the current page. Callers move through pages with setPage.
 */
package com.tangosol.util.filter;

import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMapHelper;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

/**
 * A filter whose results are cut into pages of a given size; the page to return is chosen by
 * the page number (from 0), or by an Integer top anchor giving the first row.
 */
public class LimitFilter
        implements IndexAwareFilter, Cloneable, Serializable
    {
    public LimitFilter()
        {
        }

    public LimitFilter(Filter filter, int cPageSize)
        {
        // Rejecting a non-positive size keeps page offsets and slice lengths meaningful.
        if (filter == null || cPageSize <= 0)
            {
            throw new IllegalArgumentException("filter and a positive page size are needed");
            }
        m_filter    = filter;
        m_cPageSize = cPageSize;
        }

    public Filter getFilter()
        {
        return m_filter;
        }

    public int getPageSize()
        {
        return m_cPageSize;
        }

    public int getPage()
        {
        return m_nPage;
        }

    public void setPage(int nPage)
        {
        m_nPage = nPage;
        }

    public Comparator getComparator()
        {
        return m_comparator;
        }

    public void setComparator(Comparator comparator)
        {
        m_comparator = comparator;
        }

    public Object getTopAnchor()
        {
        return m_oAnchorTop;
        }

    /**
    * Record the count of results available before the page was cut.
    */
    public void setCookie(Integer nCookie)
        {
        m_oCookie = nCookie;
        }

    public boolean evaluate(Object o)
        {
        return m_filter.evaluate(o);
        }

    public boolean evaluateEntry(Map.Entry entry)
        {
        return InvocableMapHelper.evaluateEntry(m_filter, entry);
        }

    public int calculateEffectiveness(Map mapIndexes, Set setKeys)
        {
        return AndFilter.effectiveness(m_filter, mapIndexes, setKeys);
        }

    public Filter applyIndex(Map mapIndexes, Set setKeys)
        {
        // When the wrapped filter cannot use indexes, the wrapped filter itself is returned, so
        // the caller evaluates it per entry rather than this wrapper.
        return m_filter instanceof IndexAwareFilter
               ? ((IndexAwareFilter) m_filter).applyIndex(mapIndexes, setKeys) : m_filter;
        }

    /**
    * Return the current page of the results, sorted first by the comparator if there is one.
    */
    public Object[] extractPage(Object[] aoResult)
        {
        if (m_comparator != null)
            {
            // Sorts the caller's array in place, so the caller sees the sorted order too.
            Arrays.sort(aoResult, m_comparator);
            }
        // An Integer anchor overrides the page number. For example, page 2 of size 10 over 25
        // results gives ofFirst 20 and ofEnd min(25, 30) = 25, so 5 rows; page 3 gives ofFirst 30,
        // which is past the end, so the result is empty.
        int ofFirst = m_oAnchorTop instanceof Integer ? ((Integer) m_oAnchorTop).intValue()
                                                      : m_nPage * m_cPageSize;
        int ofEnd   = Math.min(aoResult.length, ofFirst + m_cPageSize);
        return ofFirst >= ofEnd ? new Object[0] : Arrays.copyOfRange(aoResult, ofFirst, ofEnd);
        }

    public Object clone()
        {
        try
            {
            // This is a shallow copy that shares the wrapped filter and the comparator. The catch
            // cannot fire because the class implements Cloneable.
            return super.clone();
            }
        catch (CloneNotSupportedException e)
            {
            throw new IllegalStateException(e);
            }
        }

    public String toString()
        {
        return "LimitFilter(" + m_filter + ", page " + m_nPage + " of size " + m_cPageSize + ")";
        }

    private Filter     m_filter;
    private int        m_cPageSize;
    private int        m_nPage;
    private Comparator m_comparator;
    private Object     m_oAnchorTop;
    private Object     m_oCookie;
    }
