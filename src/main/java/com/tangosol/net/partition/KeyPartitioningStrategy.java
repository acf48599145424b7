package com.tangosol.net.partition;

import com.tangosol.net.PartitionedService;

/**
 * Gives the partition of a key.
 */
public interface KeyPartitioningStrategy
    {
    /**
    * Called by the service once, before the first getKeyPartition.
    */
    void init(PartitionedService service);

    /**
    * Return the partition (0 .. partition count - 1) of the key (the user's object).
    */
    int getKeyPartition(Object oKey);
    }
