package com.tangosol.coherence.component.net;

/**
 * Iterator child class registered by the publisher's ResendQueue.
 */
public class Cluster$PacketPublisher$ResendQueue$Iterator
        extends com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor.PacketPublisher$ResendQueue$Iterator
    {
    // Default constructor
    public Cluster$PacketPublisher$ResendQueue$Iterator()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Cluster$PacketPublisher$ResendQueue$Iterator(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // Passing false defers initialization, so the work is not done twice.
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
        // Each call returns a new, unattached iterator.
        return new Cluster$PacketPublisher$ResendQueue$Iterator();
        }
    //-- getter for static property _Instance

    //++ getter for autogen property _Module
    /**
     * Returns the global [design time] parent component.
     */
    private com.tangosol.coherence.Component get_Module()
        {
        // This assumes three levels up: ResendQueue, PacketPublisher, module.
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
            // Converts the slash path to the dotted binary name and keeps '$' for the nested-name
            // form.
            Class clz = Class.forName("com.tangosol.coherence/component/net/Cluster$PacketPublisher$ResendQueue$Iterator".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            // A missing class becomes an unchecked linkage error.
            throw new NoClassDefFoundError(e.getMessage());
            }
       }
    //-- Java CLASS
}
