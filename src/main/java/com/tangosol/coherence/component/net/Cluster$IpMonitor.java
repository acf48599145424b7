/*
 * An IpMonitor daemon meant to be a child of a Cluster. __init gives it an initial daemon state
 * and default guard settings, then marks it constructed. onException hands every unhandled
 * exception to the parent component, cast to Cluster.
 */
package com.tangosol.coherence.component.net;

/**
 * The IpMonitor of the cluster node; an unhandled exception stops the node.
 */
public class Cluster$IpMonitor
        extends com.tangosol.coherence.component.util.daemon.IpMonitor
    {
    // Default constructor
    public Cluster$IpMonitor()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Cluster$IpMonitor(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    /**
     * Returns a new parentless instance, which cannot forward exceptions until it is given a
     * Cluster parent.
     */
    public static com.tangosol.coherence.Component get_Instance()
        {
        return new Cluster$IpMonitor();
        }

    // the Cluster
    private com.tangosol.coherence.Component get_Module()
        {
        return this.get_Parent();
        }

    public void __init()
        {
        __initPrivate();

        // A setter failure is rethrown wrapped in WrapperException, so construction stops before
        // set_Constructed runs.
        try
            {
            setDaemonState(0);
            setDefaultGuardRecovery(0.9F);
            setDefaultGuardTimeout(60000L);
            }
        catch (java.lang.Exception e)
            {
            throw new com.tangosol.util.WrapperException(e);
            }

        set_Constructed(true);
        }

    protected void __initPrivate()
        {
        super.__initPrivate();
        }

    /**
     * Needs a parent that is a Cluster: with no parent the call fails with a NullPointerException,
     * and with another parent type with a ClassCastException.
     */
    public void onException(Throwable e)
        {
        ((Cluster) get_Module()).onException(e);
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com.tangosol.coherence/component/net/Cluster$IpMonitor".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
