package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Results;

/**
 * StorageKeySet is an implementation of {@link StorageQuery} that only
 * returns the key and an empty value.
 */
public class StorageKeySet
        extends StorageQuery
        implements Component
    {
    public void addEntry(Results results, Object oKey, Object oVal)
        {
        // the results set should always have a natural key object
        results.addClientData(oKey, null); 
        }
    }
