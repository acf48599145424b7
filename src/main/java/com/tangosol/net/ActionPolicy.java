package com.tangosol.net;

/**
 * A policy deciding which actions a service may take.
 */
public interface ActionPolicy
    {
    /**
    * Bind the policy to the service it rules; called when the service has started.
    */
    void init(Service service);
    }
