package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * The service configuration of a Grid service; its Map child is kept identical on all service
 * members, the service senior deciding every change.
 */
public class Grid$ServiceConfig
        extends    com.tangosol.coherence.component.util.ServiceConfig
    {
    // ---- Fields declarations ----
    
    /**
     * Property ChildClasses
     *
     * Map of child classes.
     */
    private static com.tangosol.util.ListMap __mapChildren;
    
    // Default constructor
    public Grid$ServiceConfig()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Grid$ServiceConfig(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // Passing false keeps the superclass from initializing; the fInit check below then runs
        // __init once, for this class.
        super(sName, compParent, false);
        
        if (fInit)
            {
            __init();
            }
        }

    /**
     * Static initializer
     */
    static
        {
        // Runs once when the class loads, so the children map exists before any instance asks for
        // get_ChildClasses.
        __initStatic();
        }
    
    // Adds all of the children of this class into the children map
    private static void __initStatic()
        {
        // register child classes
        __mapChildren = new com.tangosol.util.ListMap();
        // Registered under "Map", the same name __init adds the child under; getMap casts that
        // child to Grid$ServiceConfig$Map, so the two must stay in step.
        __mapChildren.put("Map", Grid$ServiceConfig$Map.get_CLASS());
        }

    // Main initializer
    public void __init()
        {
        // private initialization
        __initPrivate();
        
        // containment initialization: children
        _addChild(new Grid$ServiceConfig$Map("Map", this, true), "Map");
        
        // signal the end of the initialization
        set_Constructed(true);
        }

    //++ getter for autogen property _ChildClasses
    protected java.util.Map get_ChildClasses()
        {
        return __mapChildren;
        }
    //-- getter for autogen property _ChildClasses

    //++ getter for autogen property _Module
    private com.tangosol.coherence.Component get_Module()
        {
        // the parent is the Grid service
        return this.get_Parent();
        }
    //-- getter for autogen property _Module

    // Declared at the super level
    public Grid$ServiceConfig$Map getMap()
        {
        // The cast holds because __init adds a Grid$ServiceConfig$Map as the "Map" child.
        return (Grid$ServiceConfig$Map) super.getMap();
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            Class clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/Grid$ServiceConfig".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            // A missing class is reported as an Error, not a checked exception, so callers need no
            // throws clause.
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
