package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.net.partition.DefaultKeyPartitioningStrategy;

/**
* StorageKeyPartitioningStrategy is a KeyPartitioningStrategy that resolves
* the partition of PartitionIdentity and XidSyntheticKey keys from the keys
* themselves.
*/
public class StorageKeyPartitioningStrategy extends DefaultKeyPartitioningStrategy
    {
    /**
    * Return the partition carried by a PartitionIdentity or XidSyntheticKey
    * key, or the default partition for any other key.
    *
    * @return the partition id of the key
    */
    public int getKeyPartition(Object oKey)
        {
        // Both key types are placed by the partition encoded in the key's high bits. All other
        // keys fall back to the default strategy.
        return oKey instanceof PartitionIdentity ? ((PartitionIdentity) oKey).getPartition() :
                oKey instanceof XidSyntheticKey ?
                SyntheticKey.getPartition(((XidSyntheticKey) oKey).getKey()) :
                super.getKeyPartition(oKey);
        }
    }
