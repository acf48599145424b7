/*
 * Configures the PacketListener used for multicast traffic with the same daemon state and guard
 * defaults as the unicast listeners; unhandled exceptions go through onException to the parent,
 * which is cast to Cluster.
 */
package com.tangosol.coherence.component.net;

/**
 * The listener on the cluster's multicast socket.
 */
public class Cluster$PacketListenerN
        extends com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor.PacketListener
    {
    // Default constructor
    public Cluster$PacketListenerN()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Cluster$PacketListenerN(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // Passing false up and deciding here keeps initialization under this class's control: with
        // fInit false the listener stays unconfigured.
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static com.tangosol.coherence.Component get_Instance()
        {
        // Each call yields a distinct, fully initialized instance through the default constructor.
        return new Cluster$PacketListenerN();
        }

    // the Cluster
    private com.tangosol.coherence.Component get_Module()
        {
        // No type check here; onException relies on the parent being a Cluster.
        return this.get_Parent();
        }

    public void __init()
        {
        __initPrivate();

        try
            {
            setDaemonState(0);
            setDefaultGuardRecovery(0.9F);
            setDefaultGuardTimeout(60000L);
            }
        catch (java.lang.Exception e)
            {
            // Setter failures are wrapped in the unchecked WrapperException and the constructed
            // flag stays unset.
            throw new com.tangosol.util.WrapperException(e);
            }

        set_Constructed(true);
        }

    protected void __initPrivate()
        {
        super.__initPrivate();
        }

    /**
     * An unhandled exception stops the cluster node.
     */
    public void onException(Throwable e)
        {
        ((Cluster) get_Module()).onException(e);
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            // The slash-separated name is converted to dots before lookup; failure becomes
            // NoClassDefFoundError.
            return Class.forName("com.tangosol.coherence/component/net/Cluster$PacketListenerN".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
