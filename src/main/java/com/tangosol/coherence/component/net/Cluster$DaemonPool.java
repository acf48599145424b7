/*
 * A daemon pool component that adds no defaults of its own: its __init only runs the inherited
 * private initializer and then marks itself constructed, which lets Component's onInit rule apply.
 */
package com.tangosol.coherence.component.net;

/**
 * The cluster's shared pool of daemon threads.
 */
public class Cluster$DaemonPool
        extends com.tangosol.coherence.component.util.DaemonPool
    {
    // Default constructor
    public Cluster$DaemonPool()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Cluster$DaemonPool(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // False defers initialization so that __init runs here once, after the superclass
        // constructors return.
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    /**
     * Returns a new parentless pool on each call.
     */
    public static com.tangosol.coherence.Component get_Instance()
        {
        return new Cluster$DaemonPool();
        }

    private com.tangosol.coherence.Component get_Module()
        {
        return this.get_Parent();
        }

    public void __init()
        {
        __initPrivate();

        set_Constructed(true);
        }

    protected void __initPrivate()
        {
        super.__initPrivate();
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com.tangosol.coherence/component/net/Cluster$DaemonPool".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
