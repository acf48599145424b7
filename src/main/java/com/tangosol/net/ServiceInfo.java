package com.tangosol.net;

/**
 * What the cluster knows about one service.
 */
public interface ServiceInfo
    {
    /**
     * The name that identifies the service within the cluster.
     */
    String getServiceName();
    }
