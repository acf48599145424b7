package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.net.NamedCache;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Writes the commit version into the versions table for the named table; it is never deferred.
 */
public class UpdateCommitVersionOperation
        extends AbstractOperation
    {

    // ----- constructors ---------------------------------------------------

    /**
     * Default constructor (necessary for ExternalizableLite)
     */
    public UpdateCommitVersionOperation()
        {
        }

    /**
     * Construct UpdateCommitVersionOperation objects with a specified service name.
     *
     * @param sService  the service upon which this operation operates
     */
    public UpdateCommitVersionOperation(String sService)
        {
        super(sService);
        }


    // ----- Operation interface --------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public NamedCache getTable()
        {
        // This uses the versions table, not the values table, for the same table name.
        return getSchema().getVersionsTableByName(getTableName());
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDeferrable()
        {
        return false;
        }

    public void setVersion(long lVersion)
        {
        m_lVersion = lVersion;
        }

    public long getVersion()
        {
        return m_lVersion;
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getId()
        {
        return ID;
        }


    // ----- ExternalizableLite interface -----------------------------------

    /**
     * @param in              the DataInput stream to read data from in order
     *                        to restore the state of this object
     *
     * @throws IOException
     */
    @Override
    public void readExternal(DataInput in) throws IOException
        {
        super.readExternal(in);
        // Read after the superclass state, as an 8-byte long, in the same order writeExternal
        // writes it.
        m_lVersion = in.readLong();
        }

    /**
     * @param out             the DataOutput stream to write data to in order
     *                        to preserve the state of this object
     *
     * @throws IOException
     */
    @Override
    public void writeExternal(DataOutput out) throws IOException
        {
        super.writeExternal(out);
        out.writeLong(m_lVersion);
        }


    // ----- PortableObject interface ---------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(PofReader in) throws IOException
        {
        super.readExternal(in);
        // POF index 10 must match writeExternal.
        m_lVersion = in.readLong(10);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(PofWriter out) throws IOException
        {
        super.writeExternal(out);
        out.writeLong(10, m_lVersion);
        }


    // ----- constants ------------------------------------------------------

    /**
     * ID of POF-based Operation object.
     */
    public static final int ID = 101;


    // ----- data members --------------------------------------------------

    /**
     * The version to commit to the version table.
     */
    private long m_lVersion;
    }
