package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.net.NamedCache;

/**
 * Invoke operation aimed at specific keys, so it runs against the natural keys table rather than
 * the values table.
 */
public class InvokeKeyOperation
        extends InvokeOperation
    {

    // ----- constructors ---------------------------------------------------

    /**
     * Default constructor (necessary for ExternalizableLite)
     */
    public InvokeKeyOperation()
        {
        }

    /**
     * Construct InvokeKeyOperation objects with a specified service name.
     *
     * @param sServiceName  the service upon which this operation operates
     */
    public InvokeKeyOperation(String sServiceName)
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
        // Key-based invocation is resolved against the natural keys table, unlike
        // InvokeFilterOperation, which uses the values table for the same table name.
        return getSchema().getNaturalKeysTableByName(getTableName());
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
    public static final int ID = 31;
    }
