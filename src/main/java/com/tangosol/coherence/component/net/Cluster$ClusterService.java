package com.tangosol.coherence.component.net;

/**
 * The cluster service (service 0) of this node: ClusterService as a child of the Cluster.
 */
public class Cluster$ClusterService
        extends com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.ClusterService
    {
    // Default constructor
    public Cluster$ClusterService()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Cluster$ClusterService(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // false defers __init until this class's fields are set.
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static com.tangosol.coherence.Component get_Instance()
        {
        return new Cluster$ClusterService();
        }

    private com.tangosol.coherence.Component get_Module()
        {
        return this.get_Parent();
        }

    /**
     * Anything added after super.__init would run after set_Constructed, and possibly after
     * onInit.
     */
    public void __init()
        {
        // the defaults and children of ClusterService, which ends with set_Constructed(true)
        super.__init();
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            // The '/' are replaced, so the '$' stays part of the class name.
            return Class.forName("com.tangosol.coherence/component/net/Cluster$ClusterService".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
