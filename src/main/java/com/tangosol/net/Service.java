package com.tangosol.net;

import com.tangosol.io.Serializer;
import com.tangosol.run.xml.XmlElement;

/**
 * A service running in the cluster.
 */
public interface Service
    {
    /**
     * Cluster-wide information about this service, such as its name.
     */
    ServiceInfo getInfo();

    Cluster getCluster();

    /**
    * Return the serializer that turns this service's objects into their internal form.
    */
    Serializer getSerializer();

    /**
    * Configure the service from its configuration element; before it starts.
    */
    void configure(XmlElement xml);

    /**
    * Start the service: it joins the service members of the cluster.
    */
    void start();

    /**
     * Tells whether the service has been started and not yet stopped.
     */
    boolean isRunning();

    /**
    * Stop the service after finishing its current work and leaving the cluster cleanly.
    */
    void shutdown();
    }
