package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.net.NamedCache;
import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Comparator;

/**
 * EntrySetOperation is a QueryOperation.  The default table
 * that a EntrySetOperation runs against is the values table.
 *
 */
public class EntrySetOperation
        extends QueryOperation
    {
    /**
     * Queries the values table and carries an optional comparator for ordering the results.
     */
    public  final static int ID = 22;

    private Comparator m_comparator;


    /**
     * Construct an EntrySetOperation.
     *
     * Required for ExternalizableLite.
     */
    public EntrySetOperation()
        {
        // Required for external lite
        }

    /**
     * Construct an EntrySetOperation.
     *
     * @param sServiceName the service for this operation
     */
    public EntrySetOperation(String sServiceName)
        {
        super(sServiceName);
        }

    // ----- QueryOperation implementation ----------------------------------

    /**
     * @return the table against which this operation will be run.
     */
    public NamedCache getTable()
        {
        return getSchema().getValuesTableByName(getTableName());
        }

    /**
     * EntrySetOperations are not deferrable.
     *
     */
    public boolean isDeferrable()
        {
        return false;
        }

    /**
     * Assign a comparator for this QueryOperation.
     *
     * @param comparator the comparator
     */
    public void setComparator(Comparator comparator)
        {
        m_comparator = comparator;
        }

    public Comparator getComparator()
        {
        return m_comparator;
        }

    /**
     * Get the Operation identifier
     *
     * @return the Operation identifier
     */
    public int getId()
        {
        return ID;
        }

    // ----- ExternalizableLite ---------------------------------------------

    public void readExternal(DataInput in)
            throws IOException
        {
        super.readExternal(in);
        // The comparator is read after the superclass fields, matching writeExternal.
        m_comparator = (Comparator) ExternalizableHelper.readObject(in);
        }


    public void writeExternal(DataOutput out)
            throws IOException
        {
        super.writeExternal(out);
        ExternalizableHelper.writeObject(out, m_comparator);
        }

    // ----- PortableObject -------------------------------------------------

    public void readExternal(PofReader in)
            throws IOException
        {
        super.readExternal(in);
        // Index 10 follows the superclass indexes 1 to 7.
        m_comparator = (Comparator) in.readObject(10);
        }

    public void writeExternal(PofWriter out)
            throws IOException
        {
        super.writeExternal(out);
        out.writeObject(10, m_comparator);
        }
    }
