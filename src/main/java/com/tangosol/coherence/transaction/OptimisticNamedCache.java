package com.tangosol.coherence.transaction;

import com.tangosol.net.NamedCache;
import com.tangosol.util.Filter;

/**
* A transactional cache whose writes can be checked against the value they replace.
*/
public interface OptimisticNamedCache
        extends NamedCache
    {
    /**
    * Write a value that must not exist yet.
    */
    void insert(Object oKey, Object oValue);

    /**
    * Write a value when the current one passes the filter.
    */
    void update(Object oKey, Object oValue, Filter filter);

    /**
    * Remove the value when the current one passes the filter.
    */
    void delete(Object oKey, Filter filter);
    }
