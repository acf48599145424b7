package com.tangosol.coherence.component.net;

/**
 * Windowed array inside the publisher's inbound queue. It registers PlaceHolder as its only child
 * class.
 */
public class Cluster$PacketPublisher$InQueue$WindowedArray
        extends com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor.PacketPublisher$InQueue$WindowedArray
    {
    // ---- Fields declarations ----
    
    /**
     * Property ChildClasses
     * 
     * Map of child classes.
     */
    private static com.tangosol.util.ListMap __mapChildren;

    // Default constructor
    public Cluster$PacketPublisher$InQueue$WindowedArray()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Cluster$PacketPublisher$InQueue$WindowedArray(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // Passing false defers initialization to this class. Otherwise __init would run twice and
        // set_Constructed would be signalled early.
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
        // The child map is filled when the class loads. That forces the PlaceHolder class to load
        // as well, and a failure there surfaces as NoClassDefFoundError during static
        // initialization.
        __initStatic();
        }
    
    // Adds all of the children of this class into the children map
    private static void __initStatic()
        {
        // register child classes
        __mapChildren = new com.tangosol.util.ListMap();
        // The child class is keyed by its short name. A duplicate put would replace the earlier
        // entry.
        __mapChildren.put("PlaceHolder", Cluster$PacketPublisher$InQueue$WindowedArray$PlaceHolder.get_CLASS());
        }
    
    //++ getter for static property _Instance
    /**
     * Getter for property _Instance.
     */
    public static com.tangosol.coherence.Component get_Instance()
        {
        return new Cluster$PacketPublisher$InQueue$WindowedArray();
        }
    //-- getter for static property _Instance

    //++ getter for autogen property _Module
    /**
     * Returns the global [design time] parent component.
     */
    private com.tangosol.coherence.Component get_Module()
        {
        // This assumes three levels up: InQueue, PacketPublisher, module.
        return this.get_Parent().get_Parent().get_Parent();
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
        // The same static map is returned to every instance, so any change through it affects all
        // of them.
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
            Class clz = Class.forName("com.tangosol.coherence/component/net/Cluster$PacketPublisher$InQueue$WindowedArray".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
       }
    //-- Java CLASS
}
