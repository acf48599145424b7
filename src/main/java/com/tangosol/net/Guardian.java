package com.tangosol.net;

/**
 * A watcher of Guardables (see GuardSupport for the bookkeeping).
 */
public interface Guardian
    {
    /**
    * The link between a Guardian and one Guardable.
    */
    public interface GuardContext
        {
        /**
        * Record a heartbeat: the Guardable's timeouts start again from now.
        */
        void heartbeat();
        }
    }
