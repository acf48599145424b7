package com.tangosol.coherence.transaction.internal;

/**
* Names used by the txn scheme of a cache configuration.
*/
public class ConfigHelper
    {
    /**
    * The elements of a txn scheme that apply to the physical caches of each transactional cache.
    */
    public static final String[] TXN_SCHEME_CACHE_ELEMENTS = {"high-units"};
    }
