package com.tangosol.net;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.application.console.Coherence;

/**
 * The entry point of a process into the cluster (the cluster part).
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

    private static com.tangosol.coherence.component.net.Cluster s_cluster;
    }
