package com.tangosol.net;

/**
 * A member of the cluster.
 */
public interface Member
    {
    /**
    * Return the member's id in the cluster (1 and up), or 0 before it joined.
    */
    int getId();
    }
