package com.tangosol.net.management;

/**
 * The registry that management beans of the cluster are registered with.
 */
public interface Registry
    {
    /** The name part that marks the cluster bean. */
    String CLUSTER_TYPE = "type=Cluster";

    /** The name part that marks the bean of a cache's storage. */
    String STORAGE_MANAGER_TYPE = "type=StorageManager";

    /**
    * Return the name made global to the cluster (it names this member too).
    */
    String ensureGlobalName(String sName);

    /**
    * Register the bean under the name.
    */
    void register(String sName, Object oBean);

    /**
     * Remove the bean registered under the name; it is the counterpart of register.
     */
    void unregister(String sName);

    /**
    * Return the manager that forwards notifications to their subscribers.
    */
    NotificationManager getNotificationManager();
    }
