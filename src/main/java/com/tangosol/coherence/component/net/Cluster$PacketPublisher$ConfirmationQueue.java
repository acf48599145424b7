/*
 * Configures the publisher's ConfirmationQueue with a batch size of 1 and its own element list,
 * head list and head lock. Unlike the AckQueue it sets no delay and no ready index, so those keep
 * whatever the superclass gives them.
 */
package com.tangosol.coherence.component.net;

/**
 * The publisher's queue of received acknowledgements to process.
 */
public class Cluster$PacketPublisher$ConfirmationQueue
        extends com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor.PacketPublisher$ConfirmationQueue
    {
    // Default constructor
    public Cluster$PacketPublisher$ConfirmationQueue()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Cluster$PacketPublisher$ConfirmationQueue(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // The superclass is told not to initialize, and this constructor runs __init only when
        // fInit is true.
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static com.tangosol.coherence.Component get_Instance()
        {
        // Built through the default constructor, so the returned queue is already initialized.
        return new Cluster$PacketPublisher$ConfirmationQueue();
        }

    private com.tangosol.coherence.Component get_Module()
        {
        // Returns the grandparent; a missing direct parent throws NullPointerException.
        return this.get_Parent().get_Parent();
        }

    public void __init()
        {
        __initPrivate();

        try
            {
            setBatchSize(1);
            // New lists and a new lock object per instance mean queues never share their storage
            // or their lock.
            setElementList(new com.tangosol.util.RecyclingLinkedList());
            setHeadElementList(new com.tangosol.util.RecyclingLinkedList());
            setHeadLock(new Object());
            }
        catch (java.lang.Exception e)
            {
            // A failing setter surfaces as WrapperException, and set_Constructed is skipped.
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
            // The slashes are replaced by dots to form the binary name.
            return Class.forName("com.tangosol.coherence/component/net/Cluster$PacketPublisher$ConfirmationQueue".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
