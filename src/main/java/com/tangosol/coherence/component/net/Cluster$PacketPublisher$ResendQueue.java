package com.tangosol.coherence.component.net;

/**
 * Resend queue of the cluster packet publisher. It holds sent packets in a circular array list,
 * with configured resend and timeout intervals.
 */
public class Cluster$PacketPublisher$ResendQueue
        extends com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor.PacketPublisher$ResendQueue
    {
    // ---- Fields declarations ----
    
    /**
     * Property ChildClasses
     * 
     * Map of child classes.
     */
    private static com.tangosol.util.ListMap __mapChildren;

    // Default constructor
    public Cluster$PacketPublisher$ResendQueue()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Cluster$PacketPublisher$ResendQueue(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // Passing false defers initialization, so the values set below take effect once.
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
        // Registering the Iterator class here ties this class's loading to its successful lookup.
        __initStatic();
        }
    
    // Adds all of the children of this class into the children map
    private static void __initStatic()
        {
        // register child classes
        __mapChildren = new com.tangosol.util.ListMap();
        __mapChildren.put("Iterator", Cluster$PacketPublisher$ResendQueue$Iterator.get_CLASS());
        }
    
    //++ getter for static property _Instance
    /**
     * Getter for property _Instance.
     */
    public static com.tangosol.coherence.Component get_Instance()
        {
        return new Cluster$PacketPublisher$ResendQueue();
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
    public void onPacketLost(com.tangosol.coherence.component.net.packet.MessagePacket packet)
        {
        // Delegates to the superclass without changing behavior.
        super.onPacketLost(packet);
        }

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
            setElementList(new com.tangosol.util.CircularArrayList());
            // 400 ms between resends.
            setResendMillis(400);
            // 20000 ms timeout, which allows roughly 50 resend intervals of 400 ms.
            setTimeoutMillis(20000);
            }
        catch (java.lang.Exception e)
            {
            // Any setter failure aborts construction with an unchecked wrapper.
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
            Class clz = Class.forName("com.tangosol.coherence/component/net/Cluster$PacketPublisher$ResendQueue".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
       }
    //-- Java CLASS
}
