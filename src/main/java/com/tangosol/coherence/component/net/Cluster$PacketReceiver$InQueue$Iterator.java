package com.tangosol.coherence.component.net;

/**
 * Iterator child class registered by the packet receiver's InQueue.
 */
public class Cluster$PacketReceiver$InQueue$Iterator
        extends com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor.PacketReceiver$InQueue$Iterator
    {
    // Default constructor
    public Cluster$PacketReceiver$InQueue$Iterator()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Cluster$PacketReceiver$InQueue$Iterator(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // Passing false defers initialization, so __init runs exactly once.
        super(sName, compParent, false);
        
        if (fInit)
            {
            __init();
            }
        }

    //++ getter for static property _Instance
    /**
     * Getter for property _Instance.
     */
    public static com.tangosol.coherence.Component get_Instance()
        {
        // Each call returns a new, detached iterator.
        return new Cluster$PacketReceiver$InQueue$Iterator();
        }
    //-- getter for static property _Instance

    //++ getter for autogen property _Module
    /**
     * Returns the global [design time] parent component.
     */
    private com.tangosol.coherence.Component get_Module()
        {
        // This assumes three levels up: InQueue, PacketReceiver, module.
        return this.get_Parent().get_Parent().get_Parent();
        }
    //-- getter for autogen property _Module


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
            // Slashes are converted to dots, and the '$' nested separators are kept for
            // Class.forName.
            Class clz = Class.forName("com.tangosol.coherence/component/net/Cluster$PacketReceiver$InQueue$Iterator".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            // A missing class is rethrown as an unchecked linkage error.
            throw new NoClassDefFoundError(e.getMessage());
            }
       }
    //-- Java CLASS
}
