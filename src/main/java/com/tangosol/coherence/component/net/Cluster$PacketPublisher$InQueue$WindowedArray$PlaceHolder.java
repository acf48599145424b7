package com.tangosol.coherence.component.net;

/**
 * Placeholder element of the packet publisher's inbound windowed array. Instances come only from
 * the constructors shown.
 */
public class Cluster$PacketPublisher$InQueue$WindowedArray$PlaceHolder
        extends com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor.PacketPublisher$InQueue$WindowedArray$PlaceHolder
    {
    // Default constructor
    public Cluster$PacketPublisher$InQueue$WindowedArray$PlaceHolder()
        {
        // The no-argument form builds a detached instance with no name or parent and runs full
        // initialization.
        this(null, null, true);
        }

    // Initializing constructor
    public Cluster$PacketPublisher$InQueue$WindowedArray$PlaceHolder(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // The superclass is passed false so its own initialization does not run. This class then
        // runs __init once, so its property defaults override the inherited ones.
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
        // Each call returns a new instance rather than a shared singleton.
        return new Cluster$PacketPublisher$InQueue$WindowedArray$PlaceHolder();
        }
    //-- getter for static property _Instance

    //++ getter for autogen property _Module
    /**
     * Returns the global [design time] parent component.
     */
    private com.tangosol.coherence.Component get_Module()
        {
        // This relies on a fixed nesting of four levels: WindowedArray, InQueue, PacketPublisher,
        // module. If the component is attached at another depth, the chain returns the wrong
        // ancestor or throws NullPointerException.
        return this.get_Parent().get_Parent().get_Parent().get_Parent();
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
        
        // property initialization
        try {setVirtualOffset(-1L);} catch (java.lang.Exception e) {throw new com.tangosol.util.WrapperException(e);}
        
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
            // The path is written with slashes and converted to dots before lookup. The '$'
            // characters stay, because they are part of the binary class name Class.forName
            // expects.
            Class clz = Class.forName("com.tangosol.coherence/component/net/Cluster$PacketPublisher$InQueue$WindowedArray$PlaceHolder".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            // A missing class is reported as a linkage error instead of a checked exception, so
            // callers need no try block.
            throw new NoClassDefFoundError(e.getMessage());
            }
       }
    //-- Java CLASS
}
