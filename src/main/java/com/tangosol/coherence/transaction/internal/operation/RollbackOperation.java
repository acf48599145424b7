package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.net.NamedCache;

/**
 * Terminal operation that undoes a transaction on the values table named by getTableName.
 */
public class RollbackOperation
        extends AbstractTerminalOperation
    {

    // ----- constructors ---------------------------------------------------

    /**
     * Default constructor (necessary for ExternalizableLite)
     */
    public RollbackOperation()
        {
        }

    /**
     * Construct RollbackOperation objects with a specified service name.
     *
     * @param sServiceName  the service upon which this operation operates
     */
    public RollbackOperation(String sServiceName)
        {
        super(sServiceName);
        }


    // ----- AbstractOperation methods --------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public NamedCache getTable()
        {
        // Rollback is resolved against the values table for the operation's table name.
        return getSchema().getValuesTableByName(getTableName());
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getId()
        {
        return ID;
        }


    // ----- constants ------------------------------------------------------

    /**
     * ID of POF-based Operation object.
     */
    public static final int ID = 62;
    }
