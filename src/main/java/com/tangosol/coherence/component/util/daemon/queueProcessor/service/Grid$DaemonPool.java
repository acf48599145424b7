package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * The pool of worker threads of a Grid service.
 */
public class Grid$DaemonPool
        extends    com.tangosol.coherence.component.util.DaemonPool
    {
    // Default constructor
    public Grid$DaemonPool()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Grid$DaemonPool(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // False keeps the superclass constructor from running __init, so this class's own __init
        // runs only once.
        super(sName, compParent, false);
        
        if (fInit)
            {
            __init();
            }
        }

    // Main initializer
    public void __init()
        {
        // private initialization
        __initPrivate();
        
        // signal the end of the initialization
        set_Constructed(true);
        }

    //++ getter for static property _Instance
    public static com.tangosol.coherence.Component get_Instance()
        {
        // Every call returns a new pool and no instance is shared. A caller that needs one pool
        // must keep the instance itself.
        return new Grid$DaemonPool();
        }
    //-- getter for static property _Instance

    //++ getter for autogen property _Module
    private com.tangosol.coherence.Component get_Module()
        {
        // the parent is the Grid service
        return this.get_Parent();
        }
    //-- getter for autogen property _Module

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            Class clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/Grid$DaemonPool".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
