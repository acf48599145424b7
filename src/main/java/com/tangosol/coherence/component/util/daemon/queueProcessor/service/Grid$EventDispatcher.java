package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * The thread that delivers the events of a Grid service to its listeners.
 */
public class Grid$EventDispatcher
        extends    com.tangosol.coherence.component.util.daemon.queueProcessor.Service$EventDispatcher
    {
    // Default constructor
    public Grid$EventDispatcher()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Grid$EventDispatcher(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // False keeps the superclass constructor from running __init, so this class's __init runs
        // once.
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
        // Every call builds a new dispatcher and no instance is shared.
        return new Grid$EventDispatcher();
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
            Class clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/Grid$EventDispatcher".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
