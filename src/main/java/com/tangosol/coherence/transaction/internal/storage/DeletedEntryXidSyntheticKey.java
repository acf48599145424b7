package com.tangosol.coherence.transaction.internal.storage;

/**
* The indexed key of a version that deletes the key.
*/
public class DeletedEntryXidSyntheticKey
        extends IndexedXidSyntheticKey
    {
    public DeletedEntryXidSyntheticKey(XidSyntheticKey key)
        {
        super(key);
        }

    /**
     * Always true: this version records a delete of the key.
     */
    public boolean isEntryDeleted()
        {
        return true;
        }
    }
