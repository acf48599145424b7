package com.tangosol.net;

/**
 * A service running in the cluster.
 */
public interface Service
    {
    /**
    * Stop the service after finishing its current work and leaving the cluster cleanly.
    */
    void shutdown();
    }
