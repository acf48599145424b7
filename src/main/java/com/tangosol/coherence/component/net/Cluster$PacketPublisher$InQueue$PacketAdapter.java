/*
 * Configures the InQueue's packet adapter. Its only setting is an element list that starts out
 * null, so the adapter holds no list until one is assigned.
 */
package com.tangosol.coherence.component.net;

/**
 * Hands out the packets of the messages in the publisher's InQueue one by one.
 */
public class Cluster$PacketPublisher$InQueue$PacketAdapter
        extends com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor.PacketPublisher$InQueue$PacketAdapter
    {
    // Default constructor
    public Cluster$PacketPublisher$InQueue$PacketAdapter()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Cluster$PacketPublisher$InQueue$PacketAdapter(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // The superclass gets false, and __init runs here only when fInit is true.
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static com.tangosol.coherence.Component get_Instance()
        {
        // Goes through the default constructor, so the adapter returned already has its element
        // list set to null.
        return new Cluster$PacketPublisher$InQueue$PacketAdapter();
        }

    private com.tangosol.coherence.Component get_Module()
        {
        // Climbs three parents to the great-grandparent; a null parent anywhere on the way throws
        // NullPointerException.
        return this.get_Parent().get_Parent().get_Parent();
        }

    public void __init()
        {
        __initPrivate();

        try
            {
            // An explicit null, so code reading the list must handle its absence until a list is
            // set.
            setElementList(null);
            }
        catch (java.lang.Exception e)
            {
            // A failure in the setter is wrapped in the unchecked WrapperException and the object
            // is not marked constructed.
            throw new com.tangosol.util.WrapperException(e);
            }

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
            // A missing class is reported as NoClassDefFoundError.
            return Class.forName("com.tangosol.coherence/component/net/Cluster$PacketPublisher$InQueue$PacketAdapter".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
