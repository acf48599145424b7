package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.net.NamedCache;
import com.tangosol.util.ValueExtractor;

import java.util.Comparator;

/**
 * AddIndexOperation is an Operation that allows an index to be set on a table.
 *
 */
public class AddIndexOperation
        extends AbstractOperation
    {

    private boolean           m_ordered;
    private Comparator        m_comparator;
    private ValueExtractor    m_valueExtractor;
    public  static final int  ID = 51;

    /**
     * Construct an AddIndexOperation.  Required for ExternalizableLite.
     */
    public AddIndexOperation()
        {
        // required for externalization
        }

    /**
     * Construct an AddIndexOperation.
     *
     * @param sServiceName the service for this operation
     */
    public AddIndexOperation(String sServiceName)
        {
        super(sServiceName);
        }

    // ----- Operation implementation ---------------------------------------

    public NamedCache getTable()
        {
        // Runs against the values table, not the natural keys table.
        return getSchema().getValuesTableByName(getTableName());
        }

    public boolean isDeferrable()
        {
        return false;
        }

    // ----- AddIndexOperation functionality --------------------------------

    public void setValueExtractor(ValueExtractor valueExtractor)
        {
        m_valueExtractor = valueExtractor;
        }

    public void setOrdered(boolean ordered)
        {
        m_ordered = ordered;
        }

    public void setComparator(Comparator comparator)
        {
        m_comparator = comparator;
        }

    public ValueExtractor getValueExtractor()
        {
        return m_valueExtractor;
        }

    public boolean isOrdered()
        {
        return m_ordered;
        }

    public Comparator getComparator()
        {
        return m_comparator;
        }

    public int getId()
        {
        return ID;
        }
    }
