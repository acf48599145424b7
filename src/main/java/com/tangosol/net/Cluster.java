package com.tangosol.net;

import com.tangosol.net.management.Registry;
import com.tangosol.run.xml.XmlElement;

import java.util.Enumeration;
import java.util.Set;

/**
 * The cluster as this process sees it.
 */
public interface Cluster
    {
    /**
    * Configure the cluster from its cluster-config element; refused while running.
    */
    void configure(XmlElement xml);

    /**
    * Start this node and join (or form) the cluster.
    */
    void start();

    /**
    * Leave the cluster in order: services first, then this node; waits until stopped.
    */
    void shutdown();

    /**
    * Stop this node at once.
    */
    void stop();

    /**
     * CacheFactory.ensureCluster calls start whatever this returns.
     */
    boolean isRunning();

    String getClusterName();

    Member getLocalMember();

    Member getOldestMember();

    /**
    * Return the set of cluster Members (not to be modified).
    */
    Set getMemberSet();

    /**
    * Return the running service of that name, or null.
    */
    Service getService(String sName);

    /**
    * Return the running service of that name, creating one of that type when there is none.
    */
    Service ensureService(String sName, String sType);

    ServiceInfo getServiceInfo(String sName);

    Enumeration getServiceNames();

    /**
    * Return the cluster time in milliseconds.
    */
    long getTimeMillis();

    Registry getManagement();

    void setManagement(Registry registry);

    ClassLoader getContextClassLoader();

    void setContextClassLoader(ClassLoader loader);
    }
