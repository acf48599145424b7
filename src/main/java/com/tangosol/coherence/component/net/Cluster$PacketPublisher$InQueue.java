package com.tangosol.coherence.component.net;

/**
 * Inbound queue of the cluster packet publisher. Each instance owns a PacketAdapter and a
 * WindowedArray child.
 */
public class Cluster$PacketPublisher$InQueue
        extends com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor.PacketPublisher$InQueue
    {
    // ---- Fields declarations ----
    
    /**
     * Property ChildClasses
     * 
     * Map of child classes.
     */
    private static com.tangosol.util.ListMap __mapChildren;

    // Default constructor
    public Cluster$PacketPublisher$InQueue()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Cluster$PacketPublisher$InQueue(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // The superclass skips initialization here, so the defaults set below are applied once, by
        // this class.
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
        __initStatic();
        }
    
    // Adds all of the children of this class into the children map
    private static void __initStatic()
        {
        // register child classes
        __mapChildren = new com.tangosol.util.ListMap();
        // Registers Iterator as the child class used by this queue.
        __mapChildren.put("Iterator", Cluster$PacketPublisher$InQueue$Iterator.get_CLASS());
        }
    
    //++ getter for static property _Instance
    /**
     * Getter for property _Instance.
     */
    public static com.tangosol.coherence.Component get_Instance()
        {
        return new Cluster$PacketPublisher$InQueue();
        }
    //-- getter for static property _Instance

    //++ getter for autogen property _Module
    /**
     * Returns the global [design time] parent component.
     */
    private com.tangosol.coherence.Component get_Module()
        {
        // This assumes two levels up: PacketPublisher, then the module.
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
        
        // property initialization
        try
            {
            // With a batch size of 1, elements are handled one at a time.
            setBatchSize(1);
            // The element list is left null, unlike the receiver's queue. Storage is presumably
            // provided by the WindowedArray child added below.
            setElementList(null);
            }
        catch (java.lang.Exception e)
            {
            // Setter failures are rethrown unchecked, so construction fails outright instead of
            // leaving a partly set queue.
            throw new com.tangosol.util.WrapperException(e);
            }
        
        // containment initialization: children
        _addChild(new Cluster$PacketPublisher$InQueue$PacketAdapter("PacketAdapter", this, true), "PacketAdapter");
        // The children are added after the properties are set, and set_Constructed runs only once
        // both are attached.
        _addChild(new Cluster$PacketPublisher$InQueue$WindowedArray("WindowedArray", this, true), "WindowedArray");
        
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
            Class clz = Class.forName("com.tangosol.coherence/component/net/Cluster$PacketPublisher$InQueue".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
       }
    //-- Java CLASS
}
