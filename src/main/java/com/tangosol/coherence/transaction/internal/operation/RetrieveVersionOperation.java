/*
 * Addresses the version manager table for a transaction through a single key derived from the
 * transaction id, so an xid must be set before getKeys is called; it is never deferred.
 */
package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.coherence.transaction.internal.storage.FixedPartitionKey;
import com.tangosol.net.NamedCache;
import com.tangosol.util.Base;

import java.util.Collections;
import java.util.Set;

public class RetrieveVersionOperation
        extends AbstractOperation
    {
    public RetrieveVersionOperation()
        {
        }

    public RetrieveVersionOperation(String sServiceName)
        {
        super(sServiceName);
        }


    // ----- Operation methods ----------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDeferrable()
        {
        return false;
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTableName()
        {
        // Ignores any name given to setTableName and always returns the fixed constant.
        return TABLE_NAME;
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public NamedCache getTable()
        {
        // Taken from the schema directly, so no table-name lookup is involved.
        return getSchema().getVersionManagerTable();
        }

    /**
     * Return the single fixed-partition key derived from the transaction id.
     * @return fixed-partition key
     */
    @Override
    public Set getKeys()
        {
        // The xid's id goes through Base.makeLong into a FixedPartitionKey; the returned set is
        // immutable, and a null getXid() would throw NullPointerException here.
        return Collections.singleton(new FixedPartitionKey(1,
                Base.makeLong(getXid().getId())));
        }


    // ----- constants ------------------------------------------------------

    /**
     * Table to get version from.
     */
    private static String TABLE_NAME = "V$TXN-VERSIONS";
    }
