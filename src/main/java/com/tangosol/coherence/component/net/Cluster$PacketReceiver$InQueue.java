package com.tangosol.coherence.component.net;

/**
 * Inbound queue of the cluster packet receiver. It keeps separate main and head lists, with a
 * dedicated lock object for the head.
 */
public class Cluster$PacketReceiver$InQueue
        extends com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor.PacketReceiver$InQueue
    {
    // ---- Fields declarations ----
    
    /**
     * Property ChildClasses
     * 
     * Map of child classes.
     */
    private static com.tangosol.util.ListMap __mapChildren;

    // Default constructor
    public Cluster$PacketReceiver$InQueue()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Cluster$PacketReceiver$InQueue(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // The superclass does not initialize, so this class sets its list and lock properties
        // once.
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
        // The Iterator child class is registered when this class loads.
        __mapChildren.put("Iterator", Cluster$PacketReceiver$InQueue$Iterator.get_CLASS());
        }
    
    //++ getter for static property _Instance
    /**
     * Getter for property _Instance.
     */
    public static com.tangosol.coherence.Component get_Instance()
        {
        return new Cluster$PacketReceiver$InQueue();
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
            // Elements are taken one at a time.
            setBatchSize(1);
            setElementList(new com.tangosol.util.RecyclingLinkedList());
            setHeadElementList(new com.tangosol.util.RecyclingLinkedList());
            // A private lock object keeps head-list synchronization separate from locking on the
            // queue itself.
            setHeadLock(new Object());
            }
        catch (java.lang.Exception e)
            {
            // Failures are rethrown unchecked, so construction aborts instead of leaving a queue
            // with missing lists.
            throw new com.tangosol.util.WrapperException(e);
            }
        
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
            Class clz = Class.forName("com.tangosol.coherence/component/net/Cluster$PacketReceiver$InQueue".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
       }
    //-- Java CLASS
}
