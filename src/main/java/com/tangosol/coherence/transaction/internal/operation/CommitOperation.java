package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.net.NamedCache;

/**
 * CommitOperation is the TerminalOperation that marks a commit.
 *
 */
public class CommitOperation
        extends AbstractTerminalOperation
        implements ExternalizableLite
    {

    public  static final int  ID = 61;

    /**
     * Construct a CommitOperation
     */
    public CommitOperation()
        {
        // required for externalization
        }

    /**
     * Construct a CommitOperation
     *
     * @param sServiceName the service for this operation
     */
    public CommitOperation(String sServiceName)
        {
        super(sServiceName);
        }

    // ----- Operation implementation ---------------------------------------

    public NamedCache getTable()
        {
        // A commit runs against the versions table for the table name.
        return getSchema().getVersionsTableByName(getTableName());
        }

    @Override
    public int getId()
        {
        return ID;
        }
    }
