/*
 * Builds a cluster-node configuration component whose __init fills in empty collections, empty XML
 * sections and numeric defaults, then marks it constructed. The constructor defers initialization
 * so that __init runs once, after the superclass chain returns. __init runs __initPrivate, then
 * the setters, then set_Constructed(true), which in Component runs onInit at once for a parentless
 * instance and otherwise leaves it to the parent's own initialization.
 */
package com.tangosol.coherence.component.net;

/**
 * The configuration of the cluster node. Its defaults lie inside the ranges that the setters
 * check, so that fromXml (which passes the current value as the default of every element)
 * accepts an operational configuration that leaves elements out. Addresses have no default:
 * they come from the operational configuration.
 */
public class Cluster$ClusterConfig
        extends ClusterConfig
    {
    // Default constructor
    public Cluster$ClusterConfig()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Cluster$ClusterConfig(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // Passing false keeps the superclass constructors from calling __init, so it runs here
        // exactly once, after the whole superclass chain has returned.
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    /**
     * Returns a fresh, parentless instance on every call rather than a shared one.
     */
    public static com.tangosol.coherence.Component get_Instance()
        {
        return new Cluster$ClusterConfig();
        }

    private com.tangosol.coherence.Component get_Module()
        {
        return this.get_Parent();
        }

    public void __init()
        {
        __initPrivate();

        // An exception from any setter is rethrown wrapped in WrapperException, so a rejected
        // default stops construction before set_Constructed marks the component built.
        try
            {
            // what ClusterConfig.__init does
            setFilterConfigMap    (new com.tangosol.util.ListMap());
            setFilterList         (new com.tangosol.util.SafeLinkedList());
            setFilterMap          (new com.tangosol.util.ListMap());
            setSerializerMap      (new com.tangosol.util.ListMap());
            setServiceConfigMap   (new com.tangosol.util.LiteMap());
            setServiceFilterMap   (new com.tangosol.util.LiteMap());
            setServiceMap         (new com.tangosol.util.LiteMap());
            setSocketProviderFactory(new com.tangosol.net.SocketProviderFactory());

            // elements that onStart reads even when fromXml never ran
            setWellKnownAddresses(new java.util.HashSet());
            setSocketProviderXml(new com.tangosol.run.xml.SimpleElement("socket-provider"));
            setServiceFailurePolicyConfig(new com.tangosol.run.xml.SimpleElement("service-failure-policy"));

            // multicast-listener
            setGroupPort(7574);
            setGroupTimeToLive(0);
            setClusterAnnounceTimeout(3000);
            setPublisherGroupThreshold(25);

            // unicast-listener
            setLocalPort(8088);
            setLocalPortAuto(true);

            // packet-publisher
            setTcmpEnabled(true);
            setPacketMaxLength(1468);
            setPacketPreferredLength(1468);
            setPublisherResendDelay(200);
            setPublisherResendTimeout(300000);
            setClusterHeartbeatDelay(1000);
            setFlowControlEnabled(true);
            setLostPacketThreshold(16);
            setOutstandingPacketMaximum(4096);
            setOutstandingPacketMinimum(64);
            setPublisherAckDelay(16);
            setPublisherNackDelay(1);
            setPublisherCloggedCount(8192);
            setPublisherCloggedDelay(10);
            // 16 * 1024 * 1024 is 16777216; the receiver packet allocator below gets the same
            // size.
            setPublisherPacketAllocatorSize(16 * 1024 * 1024);

            // incoming-/outgoing-message-handler
            setClusterTimestampMaxVariance(16);
            setReceiverNackEnabled(true);
            setReceiverPacketAllocatorSize(16 * 1024 * 1024);
            setMessageAllocatorSegments(16);
            // Sixteen segments of 64 * 1024 = 65536 each, 1048576 in all.
            setMessageAllocatorSegmentSize(64 * 1024);
            setMessageAllocatorMinBufferSize(1024);
            setMessageAllocatorGrowthFactor(1);

            // service-guardian, shutdown-listener
            setGuardTimeout(60000L);
            setShutdownHookOption(SHUTDOWN_FORCE);
            }
        catch (Exception e)
            {
            throw new com.tangosol.util.WrapperException(e);
            }

        // Runs last so that onInit, if Component's rule triggers it now, sees every default set
        // above.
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
            // Resolves the class by name at run time; the slashes become dots first, giving
            // com.tangosol.coherence.component.net.Cluster$ClusterConfig, where the dollar sign is
            // part of this top-level class's own name.
            return Class.forName("com.tangosol.coherence/component/net/Cluster$ClusterConfig".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            // A missing class is reported as an Error rather than a checked exception, so callers
            // need no throws clause.
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
