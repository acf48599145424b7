package com.tangosol.coherence.component.net;

/**
 * Member set component of the cluster packet receiver. Its only registered child class is
 * Iterator.
 */
public class Cluster$PacketReceiver$ThisMemberSet
        extends com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor.PacketReceiver$ThisMemberSet
    {
    // ---- Fields declarations ----
    
    /**
     * Property ChildClasses
     * 
     * Map of child classes.
     */
    private static com.tangosol.util.ListMap __mapChildren;

    // Default constructor
    public Cluster$PacketReceiver$ThisMemberSet()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Cluster$PacketReceiver$ThisMemberSet(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // The superclass skips initialization, so this class initializes exactly once.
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
        // Loading this class also loads the Iterator class, and fails if that class is absent.
        __initStatic();
        }
    
    // Adds all of the children of this class into the children map
    private static void __initStatic()
        {
        // register child classes
        __mapChildren = new com.tangosol.util.ListMap();
        // The Iterator child class is found under the key "Iterator".
        __mapChildren.put("Iterator", Cluster$PacketReceiver$ThisMemberSet$Iterator.get_CLASS());
        }
    
    //++ getter for static property _Instance
    /**
     * Getter for property _Instance.
     */
    public static com.tangosol.coherence.Component get_Instance()
        {
        return new Cluster$PacketReceiver$ThisMemberSet();
        }
    //-- getter for static property _Instance

    //++ getter for autogen property _Module
    /**
     * Returns the global [design time] parent component.
     */
    private com.tangosol.coherence.Component get_Module()
        {
        // This assumes two levels up: PacketReceiver, then the module.
        return this.get_Parent().get_Parent();
        }
    //-- getter for autogen property _Module


    //++ getter for autogen property _ChildClasses
    // Accessor for the property "_ChildClasses"
    /**
     * Getter for property _ChildClasses.<p>
    * Map of child classes.
     */
    protected java.util.Map get_ChildClasses()
        {
        // The returned map is static and shared by every instance.
        return __mapChildren;
        }
    //-- getter for autogen property _ChildClasses

    // Declared at the super level
    /**
     * Initializes the properties and children of this component.
     */
    public void __init()
        {
        // state initialization: private properties
        __initPrivate();
        
        // signal the end of the initialization
        set_Constructed(true);
        }
    
    // Declared at the super level
    /**
     * Private initializer (properties with the initializer expression).
     */
    protected void __initPrivate()
        {
        
        super.__initPrivate();
        }

    //++ Java CLASS
    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        try
            {
            Class clz = Class.forName("com.tangosol.coherence/component/net/Cluster$PacketReceiver$ThisMemberSet".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
       }
    //-- Java CLASS
}
