package com.tangosol.net.management;

/**
 * Forwards notifications of registered beans to their subscribers.
 */
public interface NotificationManager
    {
    /**
    * Return true when someone listens to notifications of the bean of that name.
    */
    boolean isSubscribedTo(String sName);

    /**
    * Send the notification to the subscribers of the bean of that name.
    */
    void trigger(String sName, javax.management.Notification notification);
    }
