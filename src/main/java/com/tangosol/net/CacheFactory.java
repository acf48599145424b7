package com.tangosol.net;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.application.console.Coherence;

/**
 * The entry point of a process into the cluster and its caches.
 */
public abstract class CacheFactory
    {
    /** Log level of a message that is always logged. */
    public static final int LOG_ALWAYS = 0;
    /** Log level of an error. */
    public static final int LOG_ERR    = 1;
    /** Log level of a warning. */
    public static final int LOG_WARN   = 2;
    /** Log level of an information. */
    public static final int LOG_INFO   = 3;
    /** Log level of a debug message. */
    public static final int LOG_DEBUG  = 5;

    /**
    * Return the cluster of this process, created and configured from the operational
    * configuration's cluster-config element the first time, not started.
    */
    public static synchronized Cluster getCluster()
        {
        com.tangosol.coherence.component.net.Cluster cluster = s_cluster;
        // a cluster that has left for good is replaced by a new one
        if (cluster == null
                || cluster.getState() == com.tangosol.coherence.component.net.Cluster.STATE_EXITED)
            {
            // Configured before s_cluster is set. If configure throws, the old reference stays and
            // the next call tries again. The class lock stops two threads from each making a
            // cluster.
            cluster = new com.tangosol.coherence.component.net.Cluster();
            cluster.configure(Coherence.getServiceConfig("cluster-config"));
            s_cluster = cluster;
            }
        return cluster;
        }

    /**
    * Return the cluster of this process, started: this node joins the cluster, or forms it
    * when no other member answers.
    */
    public static synchronized Cluster ensureCluster()
        {
        Cluster cluster = getCluster();
        // Called on every ensureCluster, including when the cluster is already running.
        cluster.start();
        return cluster;
        }

    /**
    * Log the message at the given level, the same way as the components trace.
    */
    public static void log(String sMessage, int nSeverity)
        {
        Component._trace(sMessage, nSeverity);
        }

    /**
    * Log the exception with its stack trace as an error.
    */
    public static void log(Throwable e)
        {
        Component._trace(e);
        }

    /**
    * Return the cache of that name as the cache configuration maps it, starting this node and
    * the cache's service first when needed.
    */
    public static NamedCache getCache(String sName)
        {
        // Passes a null loader, so the factory uses its configuration class loader.
        return getConfigurableCacheFactory().ensureCache(sName, null);
        }

    /**
    * Return the factory of this process's caches, made the first time from the cache
    * configuration (the system property tangosol.coherence.cacheconfig names a file or
    * resource; else the resource cache-config.xml).
    */
    public static synchronized DefaultConfigurableCacheFactory getConfigurableCacheFactory()
        {
        DefaultConfigurableCacheFactory factory = s_factory;
        if (factory == null)
            {
            // The constructor reads the cache configuration. If that fails, the exception leaves
            // s_factory unset and the next call tries again. The class lock makes only one factory
            // per process.
            s_factory = factory = new DefaultConfigurableCacheFactory();
            }
        return factory;
        }

    private static com.tangosol.coherence.component.net.Cluster s_cluster;

    private static DefaultConfigurableCacheFactory s_factory;
    }
