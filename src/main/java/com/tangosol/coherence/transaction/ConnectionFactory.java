package com.tangosol.coherence.transaction;

/**
* Makes connections to a transactional service.
*/
public interface ConnectionFactory
    {
    Connection createConnection();

    /**
     * Connects to the named transactional service rather than the default one.
     */
    Connection createConnection(String sServiceName);
    }
