/*
 * Provides the Cluster-specific subclass of the InQueue iterator. It adds no state or settings, so
 * __init only runs __initPrivate and marks the object constructed.
 */
package com.tangosol.coherence.component.net;

/**
 * Iterator child class registered by the publisher's InQueue.
 */
public class Cluster$PacketPublisher$InQueue$Iterator
        extends com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor.PacketPublisher$InQueue$Iterator
    {
    // Default constructor
    public Cluster$PacketPublisher$InQueue$Iterator()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Cluster$PacketPublisher$InQueue$Iterator(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // With fInit false, nothing beyond the superclass constructor runs.
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static com.tangosol.coherence.Component get_Instance()
        {
        // Each call returns a new iterator through the default constructor.
        return new Cluster$PacketPublisher$InQueue$Iterator();
        }

    private com.tangosol.coherence.Component get_Module()
        {
        // Three get_Parent calls climb to the great-grandparent; any null link throws
        // NullPointerException.
        return this.get_Parent().get_Parent().get_Parent();
        }

    public void __init()
        {
        __initPrivate();

        // There are no properties to set, so no try block is needed and nothing can fail before
        // this line.
        set_Constructed(true);
        }

    protected void __initPrivate()
        {
        super.__initPrivate();
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            // The dotted binary name is built by replacing '/' with '.'.
            return Class.forName("com.tangosol.coherence/component/net/Cluster$PacketPublisher$InQueue$Iterator".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
