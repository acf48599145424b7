package com.tangosol.net;

import com.tangosol.net.partition.KeyPartitioningStrategy;

import java.util.Set;

/**
 * A service whose data is split into partitions owned by its members.
 */
public interface PartitionedService
        extends Service
    {
    /**
     * The number of partitions that the service's keys are split into.
     */
    int getPartitionCount();

    /**
    * Return the member that owns the partition of the key, or null when none does.
    */
    Member getKeyOwner(Object oKey);

    /**
    * Return the strategy that gives the partition of a key.
    */
    KeyPartitioningStrategy getKeyPartitioningStrategy();

    /**
    * Return the members that may own partitions (Member elements).
    */
    Set getOwnershipEnabledMembers();
    }
