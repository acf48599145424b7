package com.tangosol.net.partition;

import java.util.Map;

/**
 * A backing map that holds the entries of each partition apart.
 */
public interface PartitionAwareBackingMap
        extends Map
    {
    /**
    * Start holding the partition (this member now owns it).
    */
    void createPartition(int nPartition);

    /**
    * Drop the partition and its entries.
    */
    void destroyPartition(int nPartition);

    /**
    * Return the map of the partition's entries, or null if the partition is not held.
    */
    Map getPartitionMap(int nPartition);

    /**
    * Return a live map of the entries of the held partitions in the set.
    */
    Map getPartitionMap(PartitionSet partitions);
    }
