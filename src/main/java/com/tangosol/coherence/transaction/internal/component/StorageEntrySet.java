package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Results;

/**
* The entries of a query: natural key and value.
*/
public class StorageEntrySet
        extends StorageQuery
    {
    /**
     * Key and value reach the results together, one pair per entry.
     */
    public void addEntry(Results results, Object oKey, Object oValue)
        {
        results.addClientData(oKey, oValue);
        }
    }
