/*
 * Carries the parameters for adding an index on a table's values table: a value extractor, an
 * ordered flag and an optional comparator. It is not deferrable and identifies itself with id 51.
 * Both formats serialize its three fields after the superclass fields, with POF using indexes 10
 * to 12.
 */
package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.net.NamedCache;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.ValueExtractor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Comparator;

/**
 * AddIndexOperation is an Operation that allows an index to be set on a table.
 *
 */
public class AddIndexOperation
        extends AbstractOperation
    {

    /**
     * Whether the index is sorted; it is false until setOrdered is called.
     */
    private boolean           m_ordered;
    private Comparator        m_comparator;
    private ValueExtractor    m_valueExtractor;
    /**
     * Returned by getId, so isA(51) matches this operation.
     */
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
        // Uses the values table, unlike mutating and fetch operations, which target the
        // natural-keys table.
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

    // ----- ExternalizableLite ---------------------------------------------

    public void readExternal(DataInput in)
            throws IOException
        {
        super.readExternal(in);
        // Read order must mirror writeExternal: extractor, then ordered flag, then comparator.
        m_valueExtractor = (ValueExtractor) ExternalizableHelper.readObject(in);
        m_ordered        = in.readBoolean();
        m_comparator     = (Comparator) ExternalizableHelper.readObject(in);
        }

    public void writeExternal(DataOutput out)
            throws IOException
        {
        super.writeExternal(out);
        ExternalizableHelper.writeObject(out, m_valueExtractor);
        out.writeBoolean(m_ordered);
        ExternalizableHelper.writeObject(out, m_comparator);
        }

    // ----- PortableObject -------------------------------------------------

    public void readExternal(PofReader in)
            throws IOException
        {
        super.readExternal(in);
        // Indexes 10 to 12 follow the superclass indexes 1 to 7 and must match those used in
        // writeExternal.
        m_valueExtractor = (ValueExtractor) in.readObject(10);
        m_ordered        = in.readBoolean(11);
        m_comparator     = (Comparator) in.readObject(12);
        }

    public void writeExternal(PofWriter out)
            throws IOException
        {
        super.writeExternal(out);
        out.writeObject(10, m_valueExtractor);
        out.writeBoolean(11, m_ordered);
        out.writeObject(12, m_comparator);
        }
    }
