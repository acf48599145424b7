package com.tangosol.net;

/**
 * A cache service whose caches are partitioned over its members.
 */
public interface DistributedCacheService
        extends PartitionedService, CacheService
    {
    }
