package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.net.NamedCache;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.ValueExtractor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * <p>
 * This operation allows a client to remove the index identified by a
 * ValueExtractor from a Cache on the server.
 * </p>
 *
 */
public class RemoveIndexOperation
        extends AbstractOperation
    {

    // ----- constructors ---------------------------------------------------

    /**
     * Default constructor (necessary for ExternalizableLite)
     */
    public RemoveIndexOperation()
        {
        }

    /**
     * Construct RemoveIndexOperation objects with a specified service name.
     *
     * @param sServiceName  the service upon which this operation operates
     */
    public RemoveIndexOperation(String sServiceName)
        {
        super(sServiceName);
        }


    // ----- Operation interface --------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public NamedCache getTable()
        {
        // Indexes are built on the stored values, so removal targets the values table rather than
        // the natural keys table.
        return getSchema().getValuesTableByName(getTableName());
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDeferrable()
        {
        // Index removal changes the cache structure for every later query, so it is never queued
        // behind other operations.
        return false;
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getId()
        {
        return ID;
        }

    // ----- accessors ------------------------------------------------------

    /**
     * Set the ValueExtractor whose index is to be removed from this
     * Operation's Cache.
     *
     * @param valueExtractor  the ValueExtractor to be removed
     */
    public void setValueExtractor(ValueExtractor valueExtractor)
        {
        m_valueExtractor = valueExtractor;
        }

    /**
     * Determine the ValueExtractor whose index is to be removed from this
     * Operation's Cache.
     *
     * @return the ValueExtractor to be removed
     */
    public ValueExtractor getValueExtractor()
        {
        return m_valueExtractor;
        }


    // ----- ExternalizableLite interface -----------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(DataInput in) throws IOException
        {
        super.readExternal(in);
        // The superclass must be read before the extractor, in the same order writeExternal writes
        // them, or the stream is misread.
        m_valueExtractor = (ValueExtractor) ExternalizableHelper.readObject(in);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(DataOutput out) throws IOException
        {
        super.writeExternal(out);
        // The extractor is written after the superclass state; it has to be serializable through
        // ExternalizableHelper.
        ExternalizableHelper.writeObject(out, m_valueExtractor);
        }


    // ----- PortableObject interface ---------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(PofReader in) throws IOException
        {
        super.readExternal(in);
        // POF index 10 must match writeExternal and must not clash with any index the superclass
        // uses.
        m_valueExtractor = (ValueExtractor) in.readObject(10);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(PofWriter out) throws IOException
        {
        super.writeExternal(out);
        // The same index 10 is used by the other operations in this package, which all keep
        // superclass state at lower indexes.
        out.writeObject(10, m_valueExtractor);
        }


    // ----- constants ------------------------------------------------------

    /**
     * ID of POF-based Operation object.
     */
    public static final int ID = 52;


    // ----- data members --------------------------------------------------

    /**
     * The ValueExtractor whose index is to be removed from this Operation's
     * Cache.
     */
    private ValueExtractor m_valueExtractor;
    }
