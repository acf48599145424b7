package com.tangosol.coherence.component.util;

/**
 * The configuration a service shares among its members, kept in the child "Map".
 */
public class ServiceConfig
        extends com.tangosol.coherence.component.Util
    {
    // ---- Fields declarations ----

    /**
     * Map of child classes.
     */
    private static com.tangosol.util.ListMap __mapChildren;

    // Default constructor
    public ServiceConfig()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public ServiceConfig(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    static
        {
        // Fills the child class map once, when the class loads, so get_ChildClasses never returns
        // null.
        __initStatic();
        }

    // Adds all of the children of this class into the children map
    private static void __initStatic()
        {
        __mapChildren = new com.tangosol.util.ListMap();
        // The key "Map" is the name getMap() passes to _findChild; both must stay the same.
        __mapChildren.put("Map", ServiceConfig$Map.get_CLASS());
        }

    protected java.util.Map get_ChildClasses()
        {
        return __mapChildren;
        }

    /**
     * The configuration map: the child "Map".
     */
    public ServiceConfig$Map getMap()
        {
        return (ServiceConfig$Map) _findChild("Map");
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return ServiceConfig.class;
        }
    //-- Java CLASS
    }
