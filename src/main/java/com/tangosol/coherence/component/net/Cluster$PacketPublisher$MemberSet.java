package com.tangosol.coherence.component.net;

/**
 * Member set component of the cluster packet publisher. Its only registered child class is
 * Iterator.
 */
public class Cluster$PacketPublisher$MemberSet
        extends com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor.PacketPublisher$MemberSet
    {
    // ---- Fields declarations ----
    
    /**
     * Property ChildClasses
     * 
     * Map of child classes.
     */
    private static com.tangosol.util.ListMap __mapChildren;

    // Default constructor
    public Cluster$PacketPublisher$MemberSet()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Cluster$PacketPublisher$MemberSet(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // The superclass is told not to initialize, so this class's __init is the single
        // initialization pass.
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
        // Loading this class loads the Iterator class as well. If that lookup fails, this class
        // fails to initialize.
        __initStatic();
        }
    
    // Adds all of the children of this class into the children map
    private static void __initStatic()
        {
        // register child classes
        __mapChildren = new com.tangosol.util.ListMap();
        // The Iterator child class is found under the key "Iterator".
        __mapChildren.put("Iterator", Cluster$PacketPublisher$MemberSet$Iterator.get_CLASS());
        }
    
    //++ getter for static property _Instance
    /**
     * Getter for property _Instance.
     */
    public static com.tangosol.coherence.Component get_Instance()
        {
        // Returns a fresh instance with no parent. get_Module would throw NullPointerException on
        // it until it is attached.
        return new Cluster$PacketPublisher$MemberSet();
        }
    //-- getter for static property _Instance

    //++ getter for autogen property _Module
    /**
     * Returns the global [design time] parent component.
     */
    private com.tangosol.coherence.Component get_Module()
        {
        // This assumes a parent of PacketPublisher, whose parent is the module.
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
        // A single static map is shared by all instances.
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
        
        // No private properties are added here, so only the superclass state is initialized.
        super.__initPrivate();
        }

    //++ Java CLASS
    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        try
            {
            Class clz = Class.forName("com.tangosol.coherence/component/net/Cluster$PacketPublisher$MemberSet".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
       }
    //-- Java CLASS
}
