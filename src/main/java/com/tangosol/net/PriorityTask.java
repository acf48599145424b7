package com.tangosol.net;

/**
 * A task that states its own timeout.
 */
public interface PriorityTask
    {
    /**
    * Return the request timeout in milliseconds; 0 means the service default.
    */
    long getRequestTimeoutMillis();
    }
