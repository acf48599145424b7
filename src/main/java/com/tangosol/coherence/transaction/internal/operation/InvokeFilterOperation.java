package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.net.NamedCache;

/**
 * Invoke operation aimed at entries chosen by a filter, so it runs against the values table rather
 * than the natural keys table.
 */
public class InvokeFilterOperation
        extends InvokeOperation
    {

    // ----- constructors ---------------------------------------------------

    /**
     * Default constructor (necessary for ExternalizableLite)
     */
    public InvokeFilterOperation()
        {
        }

    /**
     * Construct InvokeFilterOperation objects with a specified service name.
     *
     * @param sServiceName  the service upon which this operation operates
     */
    public InvokeFilterOperation(String sServiceName)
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
        // Filter-based invocation works on the stored values, so the target table is resolved from
        // the schema's values tables by table name.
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
    public static final int ID = 32;
    }
