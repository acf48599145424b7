package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.net.NamedCache;

/**
 * FetchOperation is an Operation that operates on one or more keys
 * against a particular table.
 *
 */
public class FetchOperation
        extends AbstractOperation
    {

    public static final int   ID = 11;

    /**
     * Construct a FetchOperation
     */
    public FetchOperation()
        {
        }

    /**
     * Construct a FetchOperation
     *
     * @param sServiceName the service for this operation
     */
    public FetchOperation(String sServiceName)
        {
        super(sServiceName);
        }

    // ----- Operation implementation ---------------------------------------

    public boolean isDeferrable()
        {
        return false;
        }

    /**
     * A fetch reads from the natural keys table, unlike queries that read the values table.
     */
    public NamedCache getTable()
        {
        return getSchema().getNaturalKeysTableByName(getTableName());
        }

    public int getId()
        {
        return ID;
        }
    }
