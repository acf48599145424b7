package com.tangosol.coherence.component.net;

/**
 * Iterator child class registered by the publisher's MemberSet.
 */
public class Cluster$PacketPublisher$MemberSet$Iterator
        extends com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor.PacketPublisher$MemberSet$Iterator
    {
    // Default constructor
    public Cluster$PacketPublisher$MemberSet$Iterator()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Cluster$PacketPublisher$MemberSet$Iterator(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // Passing false defers initialization to this class, so __init runs exactly once.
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
        return new Cluster$PacketPublisher$MemberSet$Iterator();
        }
    //-- getter for static property _Instance

    //++ getter for autogen property _Module
    /**
     * Returns the global [design time] parent component.
     */
    private com.tangosol.coherence.Component get_Module()
        {
        // This assumes three levels up: MemberSet, PacketPublisher, module.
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
            // Slashes become dots for Class.forName, and the '$' nested-name separators are kept.
            Class clz = Class.forName("com.tangosol.coherence/component/net/Cluster$PacketPublisher$MemberSet$Iterator".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            // A missing class is rethrown as a linkage error, so get_CLASS declares no checked
            // exception.
            throw new NoClassDefFoundError(e.getMessage());
            }
       }
    //-- Java CLASS
}
