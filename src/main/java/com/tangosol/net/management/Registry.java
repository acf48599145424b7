package com.tangosol.net.management;

/**
 * The registry that management beans of the cluster are registered with.
 */
public interface Registry
    {
    /** The name part that marks the cluster bean. */
    String CLUSTER_TYPE = "type=Cluster";

    /**
    * Return the manager that forwards notifications to their subscribers.
    */
    NotificationManager getNotificationManager();
    }
