package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.net.NamedCache;

/**
 * Query operation that returns keys from the values table and is never deferred.
 */
public class KeySetOperation
        extends QueryOperation
    {

    // ----- constructors ---------------------------------------------------

    /**
     * Default constructor (necessary for ExternalizableLite)
     */
    public KeySetOperation()
        {
        }

    /**
     * Construct KeySetOperation objects with a specified service name.
     *
     * @param sServiceName  the service upon which this operation operates
     */
    public KeySetOperation(String sServiceName)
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
        return getSchema().getValuesTableByName(getTableName());
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDeferrable()
        {
        // The result set is needed at once by the caller, so the query cannot wait to be batched.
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


    // ----- constants ------------------------------------------------------

    /**
     * ID of POF-based Operation object.
     */
    public static final int ID = 21;
    }
