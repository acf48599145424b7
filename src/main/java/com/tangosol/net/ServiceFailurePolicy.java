package com.tangosol.net;

/**
 * What to do when a guarded service or thread stops responding.
 */
public interface ServiceFailurePolicy
    {
    /**
    * The Guardable of the service missed its soft timeout: try to recover it.
    */
    void onGuardableRecovery(Guardable guardable, Service service);

    /**
    * The Guardable of the service missed its hard timeout: terminate it.
    */
    void onGuardableTerminate(Guardable guardable, Service service);
    }
