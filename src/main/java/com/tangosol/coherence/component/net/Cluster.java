package com.tangosol.coherence.component.net;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.Net;
import com.tangosol.coherence.component.net.memberSet.actualMemberSet.MasterMemberSet;
import com.tangosol.coherence.component.net.packetBufferPool.FixedPacketBufferPool;
import com.tangosol.coherence.component.net.packetBufferPool.SplitPacketBufferPool;
import com.tangosol.coherence.component.net.socket.udpSocket.MulticastUdpSocket;
import com.tangosol.coherence.component.net.socket.udpSocket.UnicastUdpSocket;
import com.tangosol.coherence.component.util.DaemonPool;
import com.tangosol.coherence.component.util.Queue;
import com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor.PacketSpeaker$BundlingQueue;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.ClusterService$TcpRing;
import com.tangosol.io.MultiplexingWriteBufferPool;
import com.tangosol.io.WrapperStreamFactory;
import com.tangosol.net.InetAddressHelper;
import com.tangosol.net.RequestTimeoutException;
import com.tangosol.net.ServiceFailurePolicy;
import com.tangosol.net.SocketProvider;
import com.tangosol.net.TcpSocketProvider;
import com.tangosol.run.xml.XmlConfigurable;
import com.tangosol.run.xml.XmlElement;
import com.tangosol.run.xml.XmlHelper;
import com.tangosol.util.Base;
import com.tangosol.util.ImmutableArrayList;
import com.tangosol.util.ListMap;
import com.tangosol.util.SimpleEnumerator;
import com.tangosol.util.WrapperException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Cluster component, which manages the local cluster node.
 */
public class Cluster
        extends Net
        implements com.tangosol.net.Cluster {

    // ------------------------------------------------------------------------
    // Component Type Constructor
    // ------------------------------------------------------------------------

    /**
     * Construct an initialized Cluster.
     */
    public Cluster() {
        this(null, null, true);
    }

    /**
     * Construct Cluster
     *
     * @param sName The component's name.
     * @param compParent The parent module or null.
     * @param fInit Flag specifying if this component should be initialized.
     */
    public Cluster(String sName, Component compParent, boolean fInit) {
        super(sName, compParent, false);
        if (fInit) {
            __init();
        }
    }

    public static Component get_Instance() {
        Cluster module = new Cluster();
        return module;
    }

    private final Component get_Module() {
        return this;
    }

    /**
     * Set the ClusterService child component.
     *
     * @param daemon a ClusterService
     */
    private void setClusterService(Cluster$ClusterService daemon) {
        __m_ClusterService = (daemon);
    }

    /**
     * Set the IpMonitor child component.
     *
     * @param daemon a IpMonitor
     */
    private void setIpMonitor(Cluster$IpMonitor daemon) {
        __m_IpMonitor = (daemon);
    }

    /**
     * Set the PacketListenerN child component.
     *
     * @param daemon a PacketListenerN
     */
    private void setMultiListener(Cluster$PacketListenerN daemon) {
        __m_MultiListener = (daemon);
    }

    /**
     * Set the PacketListener1 child component.
     *
     * @param daemon a PacketListener1
     */
    private void setPointListener(Cluster$PacketListener1 daemon) {
        __m_PointListener = (daemon);
    }

    /**
     * Set the PacketListener1P child component.
     *
     * @param daemon a PacketListener1P
     */
    private void setPreferredListener(Cluster$PacketListener1P daemon) {
        __m_PreferredListener = (daemon);
    }

    /**
     * Set the PacketPublisher child component.
     *
     * @param daemon a PacketPublisher
     */
    private void setPublisher(Cluster$PacketPublisher daemon) {
        __m_Publisher = (daemon);
    }

    /**
     * Set the PacketReceiver child component.
     *
     * @param daemon a PacketReceiver
     */
    private void setReceiver(Cluster$PacketReceiver daemon) {
        __m_Receiver = (daemon);
    }

    /**
     * Issue a deprecation warning about a disabled guardian.
     */
    public static void warnDisabledGuardian(String sContext) {
        _trace(
            "Disabling the service-guardian by setting a timeout of 0 has "
            + "been deprecated. Instead, please configure a "
            + "\"service-failure-policy\" of \"logging\" which will perform "
            + "non-invasive monitoring of Coherence services.\n Configuring "
            + "the "
            + sContext
            + " with a \"logging\" policy with a timeout of "
            + Cluster$DefaultFailurePolicy.DEFAULT_LOGGING_INTERVAL
                + "ms",
            2);
    }

    // ------------------------------------------------------------------------
    // Declared methods
    // ------------------------------------------------------------------------

    /**
     * Format communications statistics.
     *
     * @return the formatted statistics
     */
    public String formatStats() {
        StringBuffer sb = new StringBuffer();

        sb.append("\nPacketPublisher: ").append(
                getPublisher().formatStats()).append("\nPacketSpeaker  : ")
                .append(getSpeaker().formatStats()).append(
                        "\nPacketReceiver : ").append(
                        getReceiver().formatStats());

        if (getConfig().isTcpRingEnabled()) {
            sb.append("\nTcpRing        : ").append(
                    getClusterService().getTcpRing().formatStats());
        }

        Cluster$IpMonitor ipMonitor = getIpMonitor();
        if (ipMonitor.isStarted()) {
            sb.append("\nIpMonitor      : ").append(ipMonitor.formatStats());
        }

        return sb.toString();
    }

    /**
     * Obtain the name of this cluster.
     *
     * @return the name of the cluster
     */
    public String getClusterName() {
        return __m_ClusterName;
    }

    /**
     * Getter for property ClusterService.<p>
    * Represents this "legacy" cluster in the context of the multi-service
    * cluster.
     *
     * @return ClusterService
     */
    public Cluster$ClusterService getClusterService() {
        return __m_ClusterService;
    }

    /**
     * Getter for property Config.<p>
    * ClusterConfig containing the "live" cluster state.
     */
    public ClusterConfig getConfig() {
        return __m_Config;
    }

    public ClassLoader getContextClassLoader() {
        return null;
    }

    /**
     * Getter for property IpMonitor.<p>
     */
    public Cluster$IpMonitor getIpMonitor() {
        return __m_IpMonitor;
    }

    // Accessor methods

    /**
     * Return a Member object for this process.
     *
     * @return returns this Cluster's Member representation
     */
    public com.tangosol.net.Member getLocalMember() {
        return getClusterService().
                getClusterMemberSet().getThisMember();
    }

    /**
     * Return the management registry for this Cluster.
     *
     * @return the management registry for this Cluster
     */
    public com.tangosol.net.management.Registry getManagement() {
        return __m_Management;
    }

    /**
     * Return the MemberSet for this cluster. The MemberSet must not be
     * modified and the returned instance is immutable.
     *
     * @return the cluster MemberSet
     */
    public Set getMemberSet() {
        return getClusterService().getClusterMemberSet();
    }

    /**
     * Getter for property MultiListener.<p>
     */
    public Cluster$PacketListenerN getMultiListener() {
        return __m_MultiListener;
    }

    /**
     * Return a Member object for the oldest Member in the Cluster.
     *
     * @return returns the oldest Member or null if there are no Members
     */
    public com.tangosol.net.Member getOldestMember() {
        return getClusterService().
                getClusterOldestMember();
    }

    /**
     * Getter for property PointListener.<p>
     */
    public Cluster$PacketListener1 getPointListener() {
        return __m_PointListener;
    }

    /**
     * Getter for property PreferredListener.<p>
     */
    public Cluster$PacketListener1P getPreferredListener() {
        return __m_PreferredListener;
    }

    /**
     * Getter for property Publisher.<p>
     */
    public Cluster$PacketPublisher getPublisher() {
        return __m_Publisher;
    }

    /**
     * Getter for property Receiver.<p>
     */
    public Cluster$PacketReceiver getReceiver() {
        return __m_Receiver;
    }

    /**
     * Return the requested cluster Service identified by a unique name.
     *
     * @return the requested Service or null if the specified Service is not
    * running in this cluster
     */
    public com.tangosol.net.Service getService(String sName) {
        return getClusterService().getService(sName);
    }

    /**
     * Getter for property ServiceFailurePolicy.<p>
    * The policy that will be applied when a service fails to meet the guard
    * thresholds.
     */
    public ServiceFailurePolicy getServiceFailurePolicy() {
        return __m_ServiceFailurePolicy;
    }

    /**
     * Return the ServiceInfo for the specified service.
     *
     * @param sName the requested Service name
     *
     * @return the corresponding ServiceInfo, or null if the service does not
     *         exist
     */
    public com.tangosol.net.ServiceInfo getServiceInfo(String sName) {
        return getClusterService().getServiceInfo(sName);
    }

    /**
     * Getter for property SocketManager.<p>
     */
    public Cluster$SocketManager getSocketManager() {
        return (Cluster$SocketManager) _findChild("SocketManager");
    }

    /**
     * Getter for property Speaker.<p>
     */
    public Cluster$PacketSpeaker getSpeaker() {
        return __m_Speaker;
    }

    /**
     * Getter for property StartException.<p>
    * If the Cluster fails to start, this property should be set to an
    * appropriate exception so that any threads waiting on this Cluster to
    * start will be alerted to the failure.
     */
    public Throwable getStartException() {
        return __m_StartException;
    }

    /**
     * Getter for property State.<p>
    * The state of the cluster; must be one of the STATE_* constants.
     */
    public int getState() {
        return __m_State;
    }

    /**
     * Getter for property ThreadGroup.<p>
    * Corresponds to the cluster "thread-group" configuration option.
     */
    public ThreadGroup getThreadGroup() {
        return __m_ThreadGroup;
    }

    public long getTimeMillis() {
        return getClusterService().getTimestamp();
    }

    protected Map get_ChildClasses() {
        return mapChildren;
    }

    /**
     * Instantiate a DefaultFailurePolicy object with the appropriate failure
     * type.
     *
     * @param nPolicyType the policy type
     */
    public ServiceFailurePolicy instantiateDefaultFailurePolicy(int
            nPolicyType) {
        Cluster$DefaultFailurePolicy policy = (Cluster$DefaultFailurePolicy)
                _newChild("DefaultFailurePolicy");
        policy.setPolicyType(nPolicyType);
        return policy;
    }

    /**
     * Handle an unhandled exception: if the cluster is not yet running it is
     * recorded as the start exception, and if the cluster is not already
     * stopping it is stopped.
     *
     * @param e an exception occurred in a daemon
     */
    public synchronized void onException(Throwable e) {
        int nState = getState();

        // The state constants are ordered, so below RUNNING means the cluster is still starting.
        // Only the first exception is kept, because setStartException ignores later ones.
        if (nState < STATE_RUNNING) {
            setStartException(e);
        }

        // States at or past STOPPING are already shutting down, so stop is not re-entered from a
        // daemon failure.
        if (nState < STATE_STOPPING) {
            _trace(e, "Stopping cluster due to unhandled exception");
            stop();
        }
    }

    public void onInit() {
        super.onInit();

        setPointListener((Cluster$PacketListener1)
                _findName("PacketListener1"));
        setPreferredListener((Cluster$PacketListener1P)
                _findName("PacketListener1P"));
        setMultiListener((Cluster$PacketListenerN)
                _findName("PacketListenerN"));
        setReceiver((Cluster$PacketReceiver)
                _findName("PacketReceiver"));
        setPublisher((Cluster$PacketPublisher)
                _findName("PacketPublisher"));
        setSpeaker((Cluster$PacketSpeaker)
                _findName("PacketSpeaker"));
        setConfig((Cluster$ClusterConfig)
                _findName("ClusterConfig"));
        setClusterService((Cluster$ClusterService)
                _findName("ClusterService"));
        setIpMonitor((Cluster$IpMonitor)
                _findName("IpMonitor"));
    }

    public void resetStats() {
        getPointListener().resetStats();
        getMultiListener().resetStats();
        getSpeaker().resetStats();
        getPublisher().resetStats();
        getReceiver().resetStats();
        // The TcpRing stats are reset even when the ring is disabled, because onStart always
        // configures the ring.
        getClusterService().getTcpRing().resetStats();
    }

    /**
     * Set the name of this cluster.
     */
    protected void setClusterName(String sClusterName) {
        _assert(sClusterName != null);

        // The name is fixed once the ClusterService has started.
        if (getClusterService().isStarted()) {
            throw new IllegalStateException("Cluster name cannot be changed.");
        }

        __m_ClusterName = (sClusterName);
    }

    /**
     * Setter for property Config.<p>
     */
    public void setConfig(ClusterConfig config) {
        __m_Config = config;
    }

    public void setContextClassLoader(ClassLoader loader) {
    }

    /**
     * Setter for property DaemonPool.<p>
    * A shared pool of daemon threads.
     */
    protected void setDaemonPool(DaemonPool pool) {
        __m_DaemonPool = pool;
    }

    /**
     * Set the management registry for this Cluster.
     */
    public void setManagement(com.tangosol.net.management.Registry registry) {
        __m_Management = registry;
    }

    /**
     * Setter for property ServiceFailurePolicy.<p>
    * The policy that will be applied when a service fails to meet the guard
    * thresholds.
     */
    protected void setServiceFailurePolicy(ServiceFailurePolicy policy) {
        __m_ServiceFailurePolicy = policy;
    }

    /**
     * Setter for property Speaker.<p>
     */
    public void setSpeaker(Cluster$PacketSpeaker pSpeaker) {
        __m_Speaker = pSpeaker;
    }

    /**
     * Setter for property StartException.<p>
     */
    public void setStartException(Throwable e) {
        // First writer wins; later failures do not replace the exception that waiting starters
        // will rethrow.
        if (getStartException() == null) {
            __m_StartException = e;
        }
    }

    /**
     * Setter for property State.<p>
     */
    protected synchronized void setState(int nState) {
        __m_State = nState;
        notifyAll();
    }

    /**
     * Setter for property ThreadGroup.<p>
     */
    public void setThreadGroup(ThreadGroup threadgroup) {
        // The thread group can be replaced only before RUNNING, since the daemons pick it up
        // during onStart.
        _assert(getState() < STATE_RUNNING);
        __m_ThreadGroup = threadgroup;
    }

    // Declared at the super level
    /**
     * Initialize the component.
     */
    public void __init() {
        // private initialization
        __initPrivate();

        // add the child components
        _addChild(new Cluster$ClusterConfig("ClusterConfig", this, true), "ClusterConfig");
        _addChild(new Cluster$ClusterService("ClusterService", this, true), "ClusterService");
        _addChild(new Cluster$DaemonPool("DaemonPool", this, true), "DaemonPool");
        _addChild(new Cluster$IpMonitor("IpMonitor", this, true), "IpMonitor");
        _addChild(new Cluster$PacketListener1("PacketListener1", this, true), "PacketListener1");
        _addChild(new Cluster$PacketListener1P("PacketListener1P", this, true), "PacketListener1P");
        _addChild(new Cluster$PacketListenerN("PacketListenerN", this, true), "PacketListenerN");
        _addChild(new Cluster$PacketPublisher("PacketPublisher", this, true), "PacketPublisher");
        _addChild(new Cluster$PacketReceiver("PacketReceiver", this, true), "PacketReceiver");
        _addChild(new Cluster$PacketSpeaker("PacketSpeaker", this, true), "PacketSpeaker");
        _addChild(new Cluster$ShutdownHook("ShutdownHook", this, true), "ShutdownHook");
        _addChild(new Cluster$SocketManager("SocketManager", this, true), "SocketManager");

        // signal the end of the initialization
        set_Constructed(true);
    }

    // Declared at the super level
    /**
     * Private initializer.
     */
    protected void __initPrivate() {
        super.__initPrivate();
    }

    /**
     * Bind the specified service to this cluster; the service may not be
    * started, but it is likely to be in the process of starting.
     */
    protected void bindService(Grid service) {
        service.setCluster(this);
        service.setThreadGroup(getThreadGroup());
        service.setSendQueue(getPublisher().getQueue());
        service.setPacketAllocator(getReceiver().getPacketAllocator());
        service.setDefaultGuardTimeout(getConfig().getGuardTimeout());
        service.setServiceFailurePolicy(getServiceFailurePolicy());

        List listName;
        // The ClusterService uses the "ClusterService" filter entry and is not guarded here. Every
        // other service is guarded by the ClusterService and uses the filter list for its service
        // type.
        if (service instanceof Cluster$ClusterService) {
            listName = (List) getConfig().getServiceFilterMap().
                get("ClusterService");
            applyWrapperStreamFactories(service, listName);
        } else {
            getClusterService().guard(service.getGuardable());

            listName = (List) getConfig().getServiceFilterMap().
                get(service.getServiceType());
            applyWrapperStreamFactories(service, listName);
        }
    }

    public synchronized void configure(
            com.tangosol.run.xml.XmlElement xml) {
        // Configuration is refused while running; isRunning may block while the cluster is
        // starting.
        if (isRunning()) {
            throw new IllegalStateException(
                     "Cannot configure a running cluster");
        }

        if (xml != null) {
            getConfig().fromXml(xml);
        }
    }

    /**
     * Getter for property DaemonPool.<p>
    * A shared pool of daemon threads.
     */
    public DaemonPool getDaemonPool() {
        DaemonPool pool = __m_DaemonPool;
        if (pool == null) {
            pool = (DaemonPool) _findChild("DaemonPool");
            setDaemonPool(pool);
        }
        return pool;
    }

    /**
     * Determine if this cluster is running and ready to offer services.
     */
    public boolean isRunning() {
        // Transitional states STARTING and JOINING are waited out in one-second slices, so a
        // caller blocks until the cluster settles. An interrupt ends the wait early, keeps the
        // interrupt flag, and reports the current state.
        while (true) {
            switch (getState()) {
                case STATE_INITIAL:
                case STATE_LEAVING:
                case STATE_STOPPING:
                case STATE_EXITED:
                    return false;

                case STATE_RUNNING:
                    return true;

                default:
                    // wait this process out
                    synchronized(this) {
                        try {
                            wait(1000);
                        }
                        catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return getState() == STATE_RUNNING;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Determine the Java Class that corresponds to the component's type.
     */
    public static java.lang.Class get_CLASS() {
        try {
            return Class.forName("com/tangosol/coherence/component/net/Cluster".replace('/', '.'));
        }
        catch (java.lang.ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Apply the WrapperStreamFactories configured for the service.
     */
    public void applyWrapperStreamFactories(Grid service,
            List listNames) {
        // A service-specific list is set only when at least one filter was instantiated. The
        // publisher's global list is always recorded.
        if (listNames != null && !listNames.isEmpty()) {
            List listFilter = instantiateWrapperStreamFactoryList(listNames);

            if (!listFilter.isEmpty()) {
                service.setWrapperStreamFactoryList(new ImmutableArrayList(
                        listFilter));
            }
        }

        // retain a copy of the "global" filter chain
        service.setWrapperStreamFactoryAllList(getPublisher()
                .getWrapperStreamFactoryList());
    }

    /**
     * If the local Cluster is not stopped, wait for the local Cluster to stop.
     */
    public void ensureStopped() {
        if (getState() != STATE_EXITED) {
            // Wait up to four heartbeat delays, polling every 10 ms. For example a 1000 ms
            // heartbeat gives a 4000 ms wait before a RequestTimeoutException.
            long ldtTimeout = Base.getSafeTimeMillis() + (getConfig().
                    getClusterHeartbeatDelay() * 4);

            do {
                try {
                    Thread.sleep(10L);
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw Base.ensureRuntimeException(e);
                }

                if (getState() == STATE_EXITED)
                    {
                    return;
                    }
            } while (Base.getSafeTimeMillis() < ldtTimeout);

            throw new RequestTimeoutException(
                    "Timeout while waiting for cluster to stop.");
        }
    }

    /**
     * Start the specified grid service.
     *
     * @param service the service or null
     */
    public void startService(Grid service) {
        String sName = service.getServiceName();

        // The service must be unnamed in this cluster and not yet bound to a cluster object;
        // otherwise the assertion fails.
        _assert(getService(sName) == null, "Service \"" +
                sName + "\" is already started!");
        _assert(service.getCluster() == null, "Service \"" +
                sName + "\" is already tied to a cluster object!");

        service.setCluster(this);
        service.start();
    }

    /**
     * Shuts down the local Cluster and all Grid Services.<p>
    * Corresponds to a safe shutdown of the local computer.
     */
    public synchronized void shutdown() {
        // Shutdown differs from stop: services leave in order first, and the caller waits for
        // EXITED.
        switch (getState()) {
            case STATE_INITIAL:
                // shutdown before start:  same as stop
                setState(STATE_EXITED);
                break;

            case STATE_STARTING:
            case STATE_JOINING:
                // let the startup complete
                start();
                // fall through

            case STATE_RUNNING:
                try {
                    // allow services to initiate uncorrelated exit and orderly
                    // withdraw
                    setState(STATE_LEAVING);

                    Cluster$ClusterService daemonClusterService =
                            getClusterService();

                    // shutdown all services other than ClusterService
                    for (int i = 1, c = daemonClusterService.getServiceCount();
                            i < c; i++) {
                        Grid service = daemonClusterService.
                                getService(i);

                        if (service != null) {
                            service.shutdown();
                        }
                    }

                    // shutdown the ClusterService
                    daemonClusterService.shutdown();
                }
                finally {
                    // finish the shutdown process
                    stop();
                }
                // fall through

            case STATE_LEAVING:
            case STATE_STOPPING:
                // wait for the Cluster to exit
                while (getState() != STATE_EXITED)
                    {
                    try {
                        // The thread waiting here holds the monitor; stop(), from another thread
                        // or already done, moves the state to EXITED and its notifyAll ends the
                        // loop.
                        wait();
                    }
                    catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw Base.ensureRuntimeException(e);
                    }
                    }
                break;

            case STATE_EXITED:
                break;

            default:
                throw new IllegalStateException("Unknown State=" + getState());
        }
    }

    /**
     * Start the local Cluster.
     */
    public synchronized void start() {
        try {
            switch (getState()) {
            // Only the INITIAL state runs onStart; callers arriving during STARTING or JOINING
            // just wait.
            case STATE_INITIAL:
                setState(STATE_STARTING);
                try {
                    onStart();
                }
                catch (RuntimeException e) {
                    setStartException(e);
                    throw e;
                }
                break;

            case STATE_STARTING:
            case STATE_JOINING:
                break;

            case STATE_RUNNING:
                return;

            case STATE_LEAVING:
            case STATE_STOPPING:
                throw new IllegalStateException("Cluster is shutting down!");

            case STATE_EXITED:
                throw new IllegalStateException("Cluster is dead!");

            default:
                throw new IllegalStateException("Unknown State="
                        + getState());
            }

            // wait for the cluster to start
            while (getState() < STATE_RUNNING) {
                try {
                    wait();
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    if (getStartException() == null) {
                        throw Base.ensureRuntimeException(e,
                                "Interrupted while waiting for Cluster start");
                    }
                }

                Throwable e = getStartException();
                if (e != null) {
                    throw Base.ensureRuntimeException(e);
                }
            }
        }
        catch (Throwable e) {
            try {
                stop();
            } catch (Exception ee) {
            }
            if (e instanceof Error) {
                throw (Error) e;
            }
            else {
                throw (RuntimeException) e;
            }
        }
    }

    /**
     * Format point-to-point statistics.
     *
     * @return the formatted statistics
     */
    public String formatPointToPointStats() {
        MasterMemberSet setMember = getPublisher().getMemberSet();
        Member memberThis = setMember.getThisMember();

        StringBuffer sb   = new StringBuffer();
        try {
            // Iteration is best effort: a concurrent membership change ends the loop, and the
            // statistics collected so far are returned.
            for (Iterator iter = setMember.iterator(); iter.hasNext(); ) {
                Member member = (Member) iter.next();

                if (member != null && member != memberThis) {
                    sb.append("\nMember=").append(member.getId()).append(", ")
                      .append(member.formatStats());
                }
            }

            // ignore the concurrent modification
        } catch (java.util.ConcurrentModificationException e) {}

        return sb.toString();
    }

    /**
     * Getter for property ServiceNames.<p>
    * The Service names of the Services that are running in this Cluster.
     */
    public java.util.Enumeration getServiceNames() {
        // return an enumeration of non-null String Service names
        List              list = new ArrayList();
        Cluster$ClusterService daemonClusterService = getClusterService();
        for (int i = 0, cServices = daemonClusterService.getServiceInfoCount();
                i < cServices; i++) {
            ServiceInfo info = daemonClusterService.getServiceInfo(i);
            if (info != null) {
                list.add(info.getServiceName());
            }
        }

        return new SimpleEnumerator(list.toArray(
                new String[list.size()]));
    }

    /**
     * Ensure a Service with the specified name and type, creating it if
    * necessary. Unlike getService(), invoking this method assumes that the
    * caller is aware of the specific service class to use.
     */
    public com.tangosol.net.Service ensureService(String sName,
            String sType) {
        // validate the service name
        if (sName == null || sName.length() == 0) {
            throw new IllegalArgumentException("Invalid service name: "
                    + sName);
        }

        // optimized check for existence of service (fast path)
        Grid service = (Grid) getService(sName);

        // Fast path: a running service is returned without locking. Otherwise the lookup is
        // repeated under the cluster lock.
        if ((service == null) || !service.isRunning()) {
            // need to ensure the service is created
            synchronized (this) {
                // pessimistic check for existence of service (slow path)
                if (service == null) {
                    service = (Grid) getService(sName);
                } else {
                    // The existing service was not running. Up to ten checks, yielding between
                    // them, wait for it to start or to unregister; if it does neither, the call
                    // fails.
                    int cTries = 10;
                    do {
                        synchronized (service) {
                            if (((service = (Grid) getService(sName)) == null) ||
                                (service.isRunning())) {
                                break;
                            }

                            if (--cTries == 0) {
                                throw new IllegalStateException(
                                    "Failed to unregister: " + service);
                            }
                        }
                        Thread.yield();
                    }
                    while (true);
                }

                // A new service is created by its component name from the service map. An unknown
                // type fails with IllegalArgumentException, and a SecurityException is wrapped.
                if (service == null) {
                    String sComponent = (String) getConfig().getServiceMap().
                        get(sType);

                    if (sComponent != null) {
                        // known service type
                        try {
                            service = (Grid) _newInstance(
                                    "Component.Util.Daemon.QueueProcessor.Service.Grid."
                                    + sComponent);
                        } catch (SecurityException e) {
                            throw Base.ensureRuntimeException(null,
                                    sType + " service: " + e.getMessage());
                        }
                    }

                    if (service == null) {
                        throw new IllegalArgumentException(
                                "Unknown service type: " + sType + ':' +
                                sComponent);
                    }

                    // initialize acquired service
                    service.setServiceName(sName);

                    // bind the service to this cluster
                    bindService(service);
                }
            }
        }

        // A name already bound to a service of another type is rejected, not replaced.
        if (!service.getServiceType().equals(sType)) {
            throw new IllegalArgumentException(
                    "Requested service type \"" + sType
                    + "\", but the existing service has type \""
                    + service.getServiceType() + '"');
        }

        return service;
    }

    public synchronized void stop() {

        // stop is idempotent; an EXITED cluster is left alone.
        if (getState() != STATE_EXITED) {
            setState(STATE_STOPPING);

            try {
                // stop all daemons in the cluster
                // Pass A: stop the cluster daemons
                Cluster$ShutdownHook hook =
                        (Cluster$ShutdownHook) _findName("ShutdownHook");
                hook.unregister();

                Cluster$PacketListener1 daemonPointListener =
                        getPointListener();
                Cluster$PacketListener1P daemonPreferredListener =
                        getPreferredListener();
                Cluster$PacketListenerN daemonMultiListener =
                        getMultiListener();
                Cluster$PacketReceiver daemonReceiver =
                        getReceiver();
                Cluster$PacketPublisher daemonPublisher =
                        getPublisher();
                Cluster$PacketSpeaker daemonSpeaker =
                        getSpeaker();
                Cluster$IpMonitor daemonIpMon =
                        getIpMonitor();
                Cluster$ClusterService daemonClusterService =
                        getClusterService();

                // Pass A stops the cluster service and transport daemons first, so no new packets
                // are moved while the services stop.
                daemonClusterService.stop();
                daemonIpMon.stop();

                daemonPointListener.stop();
                daemonPreferredListener.stop();
                daemonMultiListener.stop();
                daemonReceiver.stop();
                daemonPublisher.stop();
                daemonSpeaker.stop();

                // Pass B: stop the services
                List listThreads = new LinkedList();
                // Services are stopped in reverse index order, skipping index 0, which is the
                // ClusterService stopped above.
                for (int i = daemonClusterService.getServiceCount() - 1; i > 0;
                        --i) {
                    Grid service = daemonClusterService.
                            getService(i);

                    if (service != null) {
                        service.stop();
                        // collect service threads
                        Thread thread = service.getThread();
                        if (thread != null) {
                            listThreads.add(thread);
                        }
                    }
                }

                // wait for service threads to stop
                long     cMillisWait  = getConfig().getClusterHeartbeatDelay() * 2;
                boolean  fInterrupted = false;
                for (Iterator iter = listThreads.iterator();
                        cMillisWait > 0 && iter.hasNext(); ) {
                    Thread thread  = (Thread) iter.next();
                    long   ldtStart = Base.getSafeTimeMillis();

                    try {
                        thread.join(cMillisWait);
                    }
                    catch (InterruptedException e) {
                        fInterrupted = true;
                    }

                    cMillisWait -= (Base.getSafeTimeMillis() - ldtStart);
                }

                if (fInterrupted) {
                    Thread.currentThread().interrupt();
                }

                // release any cached sockets
                getSocketManager().releaseSockets();
            }
            finally {
                // EXITED is set in finally, so waiters in shutdown and ensureStopped are released
                // even if stopping fails.
                setState(STATE_EXITED);
            }
        }
    }

    /**
     * Instantiate a ServiceFailurePolicy object from the given XML.
     *
     * @param xmlConfig the XML to configure the policy
     */
    public ServiceFailurePolicy instantiateServiceFailurePolicy(
            com.tangosol.run.xml.XmlElement xmlConfig) {
        ServiceFailurePolicy policy = null;
        String               sPolicy = xmlConfig.getString();

        // A text value selects a built-in policy; an unknown name is only logged and falls through
        // to the default. Without text, nested elements describe a custom class, and a failure to
        // create it is logged, not thrown.
        if (sPolicy.length() != 0) {
            int nPolicyType = -1;
            if (sPolicy.equals("exit-cluster")) {
                nPolicyType = Cluster$DefaultFailurePolicy.POLICY_EXIT_CLUSTER;
            } else if (sPolicy.equals("exit-process")) {
                nPolicyType = Cluster$DefaultFailurePolicy.POLICY_EXIT_PROCESS;
            } else if (sPolicy.equals("logging")) {
                nPolicyType = Cluster$DefaultFailurePolicy.POLICY_LOGGING;
            }  else {
                _trace("Unknown service-failure-policy \"" + sPolicy + "\"",
                        3);
            }
            if (nPolicyType != -1) {
                policy = instantiateDefaultFailurePolicy(nPolicyType);
            }
        } else {
            if (!xmlConfig.getElementList().isEmpty()) {
                // attempt to load a custom policy implementation
                try {
                    policy = (ServiceFailurePolicy) XmlHelper.
                        createInstance(
                            xmlConfig, Base.getContextClassLoader(), null);
                } catch (Exception e) {
                    _trace(
                        "Failed to instantiate custom ServiceFailurePolicy:" + e, 3);
                }
            }
        }

        // use default policy from cluster configuration if one has not been
        // specified in context
        if (policy == null) {
            policy = getServiceFailurePolicy();

            if (policy == null) {
                // cluster policy is undefined; use default "exit cluster"
                // policy
                policy = instantiateDefaultFailurePolicy(
                        Cluster$DefaultFailurePolicy.POLICY_EXIT_CLUSTER);
            }
        }

        return policy;
    }

    /**
     * Reset point-to-point statistics.
     */
    public void resetPointToPointStats() {
        try {
            for (Iterator iter = getPublisher().getMemberSet().iterator();
                    iter.hasNext(); ) {
                Member member = (Member) iter.next();

                if (member != null) {
                    member.resetStats();
                }
            }
        }

        // ignore the concurrent modification
        catch (java.util.ConcurrentModificationException e) {
        }
    }

    public String toString() {
        String sStats;
        if (getState() == STATE_RUNNING) {
            StringBuffer sb = new StringBuffer();
            String sClusterName = getClusterName();
            // An empty cluster name is shown as n/a.
            sb.append("Name=")
                .append(sClusterName.length() == 0 ? "n/a" : sClusterName)
                .append("\n\n");

            Set setWka = getPublisher().getWellKnownAddresses();
            // Without well-known addresses the multicast group is shown; otherwise each WKA
            // address and port.
            if (setWka == null || setWka.size() == 0) {
                sb.append("Group{Address=")
                        .append(InetAddressHelper.toString(getPublisher().
                            getUdpSocketMulticast().getInetAddress()))
                        .append(", Port=")
                        .append(getPublisher().getUdpSocketMulticast().getPort())
                        .append(", TTL=")
                        .append(getPublisher().getUdpSocketMulticast().
                            getTimeToLive())
                        .append('}');
            } else {
                sb.append("WellKnownAddressList(Size=")
                    .append(setWka.size())
                    .append(',');
                for (Iterator iterWka = setWka.iterator();
                     iterWka.hasNext();) {
                    InetSocketAddress addr = (InetSocketAddress) iterWka.next();
                    sb.append("\n  WKA{Address=")
                        .append(InetAddressHelper.toString(addr.getAddress()))
                        .append(", Port=")
                        .append(addr.getPort())
                        .append('}');
                }
                sb.append("\n  )");
            }
            sb.append("\n\n")
                    .append(getClusterService().getClusterMemberSet())
                    .append("\n\n")
                    .append(getClusterService().getTcpRing())
                    .append("\n")
                    .append(getIpMonitor())
                    .append("\n");

            sStats = sb.toString();
        }
        else {
            sStats = "Cluster is not running: State=" + getState();
        }

        return sStats;
    }

    /**
     * Convert the provided list of WSF names into a list of actual WSF
    * instances.
     *
     * @param listName the {@link String} names of the filters configured
                       through a service
     */
    protected List instantiateWrapperStreamFactoryList(List listName) {
        List listFilter = new ArrayList();

        // obtain the maps of filter classes and configuration
        ClusterConfig config = getConfig();
        Map mapClasses = config.getFilterMap();
        Map mapConfig  = config.getFilterConfigMap();

        for (Iterator iter = listName.iterator(); iter.hasNext(); ) {
            String sName  = (String) iter.next();
            String sClass = (String) mapClasses.get(sName);
            Class  clz;

            // Names missing from the filter map, and classes that cannot be loaded or created, are
            // logged and skipped, so the result may be shorter than the input or empty.
            if (sClass == null) {
                _trace("Cannot find WrapperStreamFactory class name for " +
                       "filter-name: " + sName, 1);
                continue;
            }

            // instantiate the wrapped service "proxy"
            try {
                clz = Class.forName(sClass);
            }
            catch (Throwable e) {
                _trace("Cannot load filter class: \"" + sClass + '"', 1);
                _trace(e);
                continue;
            }

            WrapperStreamFactory factory;
            try {
                factory = (WrapperStreamFactory) clz.newInstance();
            }
            catch (Throwable e) {
                _trace(
                    "Cannot instantiate WrapperStreamFactory class: "
                    + clz.getName(), 1);
                continue;
            }

            // Only factories implementing XmlConfigurable receive their config element, and only
            // when one exists.
            if (factory instanceof XmlConfigurable) {
                XmlElement xmlConfig = (XmlElement) mapConfig.get(sName);
                if (xmlConfig != null) {
                    ((XmlConfigurable) factory).setConfig(xmlConfig);
                }
            }

            listFilter.add(factory);
        }

        return listFilter;
    }

    /**
     * Halt the local Cluster.<p>
    * Corresponds to an "unsafe" shutdown of the local computer.
     */
    public void halt() {
        // Halt stops the publisher and releases sockets without stopping the services, and leaves
        // the state at STOPPING rather than EXITED.
        getPublisher().halt();
        getSocketManager().releaseSockets();
        getClusterService().getTcpRing().close();
        setState(STATE_STOPPING);
    }

    /**
     * Start the local Cluster.
     */
    protected void onStart() {
        ClusterConfig config = getConfig();
        _assert(config != null, "super.onInit() has not been called");

        // The config is made read-only before it is checked or read, so it cannot change during
        // startup.
        config.setReadOnly(true);

        if (!config.isConfigured()) {
            throw new IllegalArgumentException("Incomplete Config!");
        }

        if (!config.isTcmpEnabled()) {
            throw new UnsupportedOperationException(
                    "TCMP clustering has been disabled;"
                    + " this configuration may only access clustered services via Extend"
                    + " proxies.");
        }

        // Instantiated for its side effects before any socket is configured.
        Security.getInstance();
        setClusterName(config.getClusterName());

        InetAddress addrLocal = config.getLocalAddress();
        // A loopback local address is only warned about; startup continues.
        if (InetAddressHelper.isLoopbackAddress(addrLocal)) {
            _trace("Local address \"" + InetAddressHelper.toString(addrLocal)
                    + "\" is a loopback address; this cluster node"
                    + " will not connect to nodes located on"
                    + " different machines", 2 /* echo */);
        }

        SocketProvider socketProvider;
        boolean        fTcpBased;
        try {
            socketProvider = config.getSocketProviderFactory().
                ensureProvider(config.getSocketProviderXml());
            getSocketManager().setSocketProvider(socketProvider);
            fTcpBased = (socketProvider instanceof TcpSocketProvider);
        }
        catch (IOException e) {
            throw Base.ensureRuntimeException(e);
        }

        int cbPacket      = config.getPacketMaxLength();
        int cbPacketPref  = config.getPacketPreferredLength();
        // A zero maximum packet length means derive one from a 1500-byte Ethernet MTU, less a
        // 20-byte IP header and the transport header: 1500 - 20 - 12 = 1468 bytes for TCMP over
        // UDP, or 1500 - 20 - 32 = 1448 bytes when the socket provider is TCP based.
        if (cbPacket == 0) {
            // assume an Ethernet MTU (1500) with no fragmentation
            cbPacket = 1500 - 20 -
                    (fTcpBased ? 32 /* TCP */ : 12 /* TCMP */);
        }
        // A zero preferred length is derived from the local interface MTU, capped at 65535 (the
        // largest IP datagram); an MTU reported as 0 falls back to 1500. With a 9000-byte jumbo
        // MTU over UDP the result is 9000 - 20 - 12 = 8968 bytes.
        if (cbPacketPref == 0) {
            int nMTU = Math.min(
                    (1 << 16) - 1, InetAddressHelper.getLocalMTU(addrLocal));
            if (nMTU == 0) {
                nMTU = 1500;
            }

            cbPacketPref = nMTU - 20 -
                    (fTcpBased ? 32 /* TCP */ : 12 /* TCMP */);
        }

        int cbBufferSent = config.getPublisherBufferSize();
        // A zero publisher buffer size picks a default by preferred packet size: under 1500 gives
        // 32KB, under 9000 gives 256KB, otherwise 512KB. A negative value counts packets, so -64
        // with a 1468-byte preferred packet gives 64 * 1468 = 93952 bytes.
        if (cbBufferSent == 0) {
            if (cbPacketPref < 1500) {
                cbBufferSent = 32 * 1024;
            } else if (cbPacketPref < 9000) {
                cbBufferSent = 256 * 1024;
            } else {
                cbBufferSent = 512 * 1024;
            }
        } else if (cbBufferSent < 0) {
            // negative values sizes expressed in packets
            cbBufferSent = -cbBufferSent * cbPacketPref;
        }
        // The buffer is turned into a packet count using the maximum packet length, floored at 1
        // so a small buffer still holds one packet. For example 256KB / 1468 gives 178 packets.
        int cBufferSentPackets = Math.max(1, cbBufferSent / cbPacket);

        int cbBufferPref = config.getLocalBufferSize();
        if (cbBufferPref == 0) {
            if (cbPacketPref < 1500) {
                cbBufferPref = 2 * 1024 * 1024;
            } else if (cbPacketPref < 9000) {
                cbBufferPref = 4 * 1024 * 1024;
            } else {
                cbBufferPref = 8 * 1024 * 1024;
            }
        } else if (cbBufferPref < 0) {
            // negative values sizes expressed in packets
            cbBufferPref = -cbBufferPref * cbPacketPref;
        }
        // Unlike the send and group buffers, the preferred buffer is counted in preferred-length
        // packets, matching the preferred socket's packet length. For example 4MB / 8968 gives 467
        // packets.
        int cBufferPrefPackets = Math.max(1, cbBufferPref / cbPacketPref);

        int cbBufferGroup = config.getGroupBufferSize();
        if (cbBufferGroup == 0) {
            if (cbPacketPref < 1500) {
                cbBufferGroup = 1 * 1024 * 1024;
            } else if (cbPacketPref < 9000) {
                cbBufferGroup = 2 * 1024 * 1024;
            } else {
                cbBufferGroup = 4 * 1024 * 1024;
            }
        } else if (cbBufferGroup < 0) {
            // negative values sizes expressed in packets
            cbBufferGroup = -cbBufferGroup * cbPacketPref;
        }
        // The group receive buffer is counted in maximum-length packets and is also used as the
        // receive buffer of the ordinary unicast socket.
        int cBufferGroupPackets = Math.max(1, cbBufferGroup / cbPacket);

        int nTcpBacklog = config.getTcpBacklog();
        int nPortLocal  = config.getLocalPort();
        boolean fPortAuto = config.isLocalPortAuto();
        UnicastUdpSocket udpsocketUnicast =
                getSocketManager().getUnicastUdpSocket();
        UnicastUdpSocket udpsocketUnicastPref =
                getSocketManager().getPreferredUnicastUdpSocket();

        udpsocketUnicast.setBufferSent(cBufferSentPackets);
        // The ordinary unicast socket receives into a buffer sized by the group setting, while the
        // preferred socket below uses the local buffer setting.
        udpsocketUnicast.setBufferReceived(cBufferGroupPackets);
        udpsocketUnicast.setInetAddress(addrLocal);
        udpsocketUnicast.setPacketLength(cbPacket);

        udpsocketUnicastPref.setBufferReceived(cBufferPrefPackets);
        udpsocketUnicastPref.setInetAddress(addrLocal);
        udpsocketUnicastPref.setPacketLength(cbPacketPref);

        boolean fTcpRingEnabled = config.isTcpRingEnabled();
        if (fTcpRingEnabled) {
            Cluster$SocketManager$ServerSocketChannelProvider providerChannel =
                    getSocketManager().
                            getServerSocketChannelProvider();
            providerChannel.setInetAddress(addrLocal);

            try {
                getClusterService().getTcpRing().getSocketOptions().
                        copyOptions(config.getTcpRingSocketOptions());
            }
            catch (IOException e) {
                throw Base.ensureRuntimeException(e);
            }
        }

        // bind listeners
        try {
            Cluster$SocketManager manager = getSocketManager();
            manager.getServerSocketChannelProvider().setBacklog(nTcpBacklog);
            manager.setSocketProvider(socketProvider);
            // A separate TCP ring listener is requested only when the ring is enabled and the
            // provider is not TCP based. With a TCP provider the ring uses a Selector from that
            // provider instead.
            manager.bindListeners(nPortLocal, fPortAuto, fTcpRingEnabled && !fTcpBased);
        }
        catch (IOException e) {
            throw Base.ensureRuntimeException(e);
        }

        // Read the port back from the bound socket, because with automatic port selection it can
        // differ from the configured local port.
        nPortLocal = udpsocketUnicast.getPort();

        // determine the interface to send the multicast
        InetAddress addrInterface = config.getGroupInterface();
        if (addrInterface == null) {
            addrInterface = addrLocal;
        }

        // create and open multicast socket
        MulticastUdpSocket udpsocketMulticast = null;

        // get well known addresses list
        if (config.getWellKnownAddresses().isEmpty()) {
          udpsocketMulticast =
                getSocketManager().getMulticastUdpSocket();
          udpsocketMulticast.setInterfaceInetAddress(addrInterface);
          udpsocketMulticast.setInetAddress(config.getGroupAddress());
          udpsocketMulticast.setPort(config.getGroupPort());
          udpsocketMulticast.setTimeToLive(config.getGroupTimeToLive());
          udpsocketMulticast.setPacketLength(cbPacket);
          udpsocketMulticast.setBufferSent(cBufferSentPackets);
          udpsocketMulticast.setBufferReceived(cBufferGroupPackets);
          try
          {
            udpsocketMulticast.open();
          }
          catch (UnsupportedOperationException e)
          {
            // Some socket providers cannot multicast. Rethrow with a hint to configure well-known
            // addresses rather than surfacing the bare error.
            throw new UnsupportedOperationException(
                        "Multicast is not supported by " + socketProvider
                        + ", consider enabling well-known-addresses",
                        e);
          }
          catch (java.io.IOException e)
          {
            throw new WrapperException(e, udpsocketMulticast.toString());
          }
        }

        // get the needed components
        Cluster$PacketListener1        daemonPointListener =
                getPointListener();
        Cluster$PacketListener1P       daemonPreferredListener =
                getPreferredListener();
        Cluster$PacketListenerN        daemonMultiListener =
                getMultiListener();
        Cluster$PacketReceiver         daemonReceiver =
                getReceiver();
        Cluster$PacketSpeaker          daemonSpeaker =
                getSpeaker();
        Cluster$PacketPublisher        daemonPublisher =
                getPublisher();
        Cluster$ClusterService         daemonClusterService =
                getClusterService();
        Cluster$IpMonitor              daemonIpMonitor =
                getIpMonitor();

        // establish the Thread group
        ThreadGroup group = getThreadGroup();
        // Without a configured thread group, create a daemon group named after this component.
        // This must happen before the state reaches RUNNING, because setThreadGroup asserts that.
        if (group == null) {
            group = new ThreadGroup(get_Name());
            group.setDaemon(true);
            setThreadGroup(group);
        }

        // associate the components with the thread group and priority
        daemonPointListener.setThreadGroup(group);
        daemonPreferredListener.setThreadGroup(group);
        daemonMultiListener.setThreadGroup(group);
        daemonReceiver.setThreadGroup(group);
        daemonSpeaker.setThreadGroup(group);
        daemonPublisher.setThreadGroup(group);
        daemonClusterService.setThreadGroup(group);
        daemonIpMonitor.setThreadGroup(group);

        daemonPointListener.setPriority(config.getLocalListenerPriority());
        daemonPreferredListener.setPriority(config.getLocalListenerPriority());
        daemonMultiListener.setPriority(config.getGroupListenerPriority());
        daemonReceiver.setPriority(config.getReceiverPriority());
        daemonSpeaker.setPriority(config.getSpeakerPriority());
        daemonPublisher.setPriority(config.getPublisherPriority());
        daemonIpMonitor.setPriority(config.getIpMonitorPriority());

        // configure the MemberSet
        MasterMemberSet setMember = daemonClusterService.getClusterMemberSet();
        // Build this node's Member from the final bound port and local address, so it must follow
        // listener binding.
        Member memberThis = daemonClusterService.instantiateMember();
        memberThis.configure(config, addrLocal, nPortLocal);
        daemonClusterService.setAnnounceMember(memberThis);

        // always set the MaximumPacketLength
        setMember.setMaximumPacketLength(cbPacket);

        // distribute the MemberSet
        daemonPointListener.setMemberSet(setMember);
        daemonPreferredListener.setMemberSet(setMember);
        daemonMultiListener.setMemberSet(setMember);
        daemonReceiver.setMemberSet(setMember);
        daemonSpeaker.setMemberSet(setMember);
        daemonPublisher.setMemberSet(setMember);

        // configure PacketBufferPools
        PacketBufferPool poolTx;
        PacketBufferPool poolRx;
        // When maximum packets are larger than preferred ones, each direction gets a split pool
        // with one sub-pool per packet size. Otherwise one fixed pool of preferred-length buffers
        // serves every packet.
        if (cbPacket > cbPacketPref) {
            // separate pools for preferred and maximum sized packets
            SplitPacketBufferPool pool;
            // cbBuff is an eighth of the allocator size. Seven eighths go to the preferred pool
            // and one eighth to the maximum pool, each at least one packet of its own length. For
            // example a 1MB allocator gives 917504 and 131072 bytes.
            int cbBuff;

            (pool = new SplitPacketBufferPool()).
                setPreferredPool(
                    new MultiplexingWriteBufferPool(1,
                        Math.max(cbPacketPref, 7 * (cbBuff =
                                config.getPublisherPacketAllocatorSize() >> 3)),
                        cbPacketPref, 0));
            pool.setPreferredPacketLength(cbPacketPref);
            pool.setMaximumPool(
                new MultiplexingWriteBufferPool(1,
                    Math.max(cbPacket, cbBuff),
                    cbPacket, 0));
            pool.setMaximumPacketLength(cbPacket);
            poolTx = pool;

            (pool = new SplitPacketBufferPool()).
                setPreferredPool(
                    new MultiplexingWriteBufferPool(1,
                        Math.max(cbPacketPref, 7 * (cbBuff =
                                config.getReceiverPacketAllocatorSize() >> 3)),
                        cbPacketPref, 0));
            pool.setPreferredPacketLength(cbPacketPref);
            pool.setMaximumPool(
                new MultiplexingWriteBufferPool(1,
                    Math.max(cbPacket, cbBuff),
                    cbPacket, 0));
            pool.setMaximumPacketLength(cbPacket);
            poolRx = pool;
        } else {
            FixedPacketBufferPool pool;

            (pool = new FixedPacketBufferPool()).setPool(
                    new MultiplexingWriteBufferPool(1,
                        config.getPublisherPacketAllocatorSize(),
                        cbPacketPref, 0));
            poolTx = pool;

            (pool = new FixedPacketBufferPool()).setPool(
                    new MultiplexingWriteBufferPool(1,
                        config.getReceiverPacketAllocatorSize(),
                        cbPacketPref, 0));
            poolRx = pool;
        }

        daemonPointListener.setUdpSocket(udpsocketUnicast);
        daemonPointListener.setReceiveQueue(daemonReceiver.getQueue());
        daemonPointListener.setPacketAllocator(poolRx);
        daemonPointListener.setPacketLength(cbPacket);

        daemonPreferredListener.setUdpSocket(udpsocketUnicastPref);
        daemonPreferredListener.setReceiveQueue(daemonReceiver.getQueue());
        daemonPreferredListener.setPacketAllocator(poolRx);
        daemonPreferredListener.setPacketLength(cbPacketPref);

        // udpsocketMulticast is null when well-known addresses are used; this listener is then
        // configured but never started.
        daemonMultiListener.setUdpSocket(udpsocketMulticast);
        daemonMultiListener.setReceiveQueue(daemonReceiver.getQueue());
        daemonMultiListener.setPacketAllocator(poolRx);
        daemonMultiListener.setPacketLength(cbPacket);

        daemonReceiver.setAckSendQueue(daemonPublisher.getAckQueue());
        daemonReceiver.setConfirmationQueue(daemonPublisher.
                getConfirmationQueue());
        // Slot 0 of the receiver's services is the ClusterService; the service loops in shutdown
        // and stop skip index 0 for this reason.
        daemonReceiver.setService(0, daemonClusterService);
        daemonReceiver.setPacketAllocator(poolRx);
        daemonReceiver.setMaximumPacketLength(cbPacket);
        daemonReceiver.setPreferredPacketLength(cbPacketPref);

        daemonReceiver.setNackEnabled(config.isReceiverNackEnabled());
        daemonReceiver.setPublisher(daemonPublisher);

        PacketSpeaker$BundlingQueue queueSpeaker =
            (PacketSpeaker$BundlingQueue) daemonSpeaker.getQueue();
        int nVolume = config.getSpeakerVolumeMinimum();
        daemonSpeaker.setPacketAllocator(poolTx);
        // A negative minimum speaker volume makes the threshold tunable, starting from the actual
        // send buffer size of the unicast socket. A non-negative value is used as a fixed
        // threshold.
        queueSpeaker.setVolumeTunable(nVolume < 0);
        queueSpeaker.setVolumeThreshold(nVolume >= 0 ?
                nVolume : udpsocketUnicast.getActualBufferSent());
        if (queueSpeaker.isBundlingEnabled()) {
            queueSpeaker.setDeferralThresholdNanos(
                    config.getPacketBundlingThresholdNanos());
            queueSpeaker.setBundlingAggression(
                    config.getPacketBundlingAggression());
        }

        daemonPublisher.setUdpSocketUnicast(udpsocketUnicast);
        daemonPublisher.setUdpSocketMulticast(udpsocketMulticast);
        daemonPublisher.setSendQueue(daemonSpeaker.getQueue());
        daemonPublisher.setMaximumPacketLength(cbPacket);
        daemonPublisher.setPreferredPacketLength(cbPacketPref);
        daemonPublisher.setPacketAllocator(poolTx);
        daemonPublisher.setNackEnabled(config.isReceiverNackEnabled());
        daemonPublisher.setNackDelayMillis(config.getPublisherNackDelay());
        daemonPublisher.setMessageBufferAllocator(
                new MultiplexingWriteBufferPool(
                    config.getMessageAllocatorSegments(),
                    config.getMessageAllocatorSegmentSize(),
                    config.getMessageAllocatorMinBufferSize(),
                    config.getMessageAllocatorGrowthFactor()));

        if (config.isFlowControlEnabled()) {
            daemonPublisher.setDeferredReadyQueue(new Queue());

            Member$FlowControl.setEnabled(true);

            int iMax = config.getOutstandingPacketMaximum();
            int iMin = config.getOutstandingPacketMinimum();

            Member$FlowControl.setOutstandingPacketMaximum(iMax);
            Member$FlowControl.setOutstandingPacketMinimum(iMin);

            Member$FlowControl.setLostPacketThreshold(
                config.getLostPacketThreshold());
        }

        // configure the filter chain
        List listFilterNames = config.getFilterList();
        if (listFilterNames != null && !listFilterNames.isEmpty()) {
            List listFilter = instantiateWrapperStreamFactoryList(listFilterNames);

            if (!listFilter.isEmpty()) {
                daemonPublisher.setWrapperStreamFactoryList(
                    new ImmutableArrayList(listFilter));
            }
        }

        int cDelayMillis   = config.getPublisherResendDelay();
        daemonPublisher.setResendDelay(cDelayMillis);

        int cTimeoutMillis = config.getPublisherResendTimeout();
        daemonPublisher.setResendTimeout(cTimeoutMillis);

        daemonPublisher.setAckDelay(config.getPublisherAckDelay());
        daemonPublisher.setCloggedCount(config.getPublisherCloggedCount());
        daemonPublisher.setCloggedDelay(config.getPublisherCloggedDelay());
        // The group threshold is configured as a percentage and stored as a fraction, so 25
        // becomes 0.25.
        daemonPublisher.setMulticastThreshold(
                config.getPublisherGroupThreshold() / 100.0);
        if (!config.getWellKnownAddresses().isEmpty()) {
          daemonPublisher.setWellKnownAddresses(config.getWellKnownAddresses());
        }

        int cHeartbeatMillis = config.getClusterHeartbeatDelay();

        // even ClusterService needs the GuardTimeout
        bindService(daemonClusterService);

        daemonClusterService.setBroadcastRepeatMillis(cDelayMillis);
        // Members are recycled after four resend timeouts; for example a 300000 ms timeout gives
        // 1200000 ms.
        setMember.setRecycleMillis(cTimeoutMillis * 4);
        daemonClusterService.setTimestampMaxVariance(config.
                getClusterTimestampMaxVariance());

        // set up the TcpRing
        try {
            ClusterService$TcpRing ring = daemonClusterService.getTcpRing();
            if (fTcpRingEnabled) {
                ring.setEnabled(true);
                ring.setSocketProvider(socketProvider);
                if (fTcpBased) {
                    ring.setSelector(
                        ((TcpSocketProvider) socketProvider).openSelector());
                } else {
                    ring.setServerSocketChannel(getSocketManager().
                        getServerSocketChannelProvider().getServerSocketChannel());
                }
            }
            else {
                // TcpRing is disabled; it still gets a Selector
                ring.setEnabled(false);
                _trace("TcpRing has been explicitly disabled, this is not a recommended "
                       + "practice and will result in a minimum death detection time of "
                       + (cTimeoutMillis/1000L) +
                       " seconds for failed processes.", 2 /* echo */);
                ring.setSelector(Selector.open());
            }
        }
        catch (IOException e) {
            throw Base.ensureRuntimeException(e);
        }

        // configure the IpMonitor
        boolean fIpMonitorEnabled = config.isIpMonitorEnabled();
        if (fIpMonitorEnabled) {
            daemonIpMonitor.configure(config, daemonClusterService);
            daemonIpMonitor.setWaitMillis(cHeartbeatMillis);
        }
        else {
            _trace("IPMonitor has been explicitly disabled, this is not a recommended "
                   + "practice and will result in a minimum death detection time of "
                   + (cTimeoutMillis/1000L) +
                   " seconds for failed machines or networks.", 2 /* echo */);
        }

        // define the Cluster ActionPolicy
        daemonClusterService.setActionPolicy(config.getClusterActionPolicy());

        long cGuardMillis = config.getGuardTimeout();
        ServiceFailurePolicy policy =
                instantiateServiceFailurePolicy(config.getServiceFailurePolicyConfig());
        // A zero guard timeout replaces any configured policy with a logging policy at the default
        // logging interval, and writes that interval back to the config so services bound later
        // inherit it.
        if (cGuardMillis == 0L) {
            // a zero guard timeout is deprecated; fall back to a logging
            // policy with the default logging interval
            warnDisabledGuardian("cluster");
            cGuardMillis = Cluster$DefaultFailurePolicy.DEFAULT_LOGGING_INTERVAL;
            policy = instantiateDefaultFailurePolicy(
                    Cluster$DefaultFailurePolicy.POLICY_LOGGING);
            config.setGuardTimeout(cGuardMillis);
        }

        setServiceFailurePolicy(policy);
        daemonClusterService.setServiceFailurePolicy(policy);
        daemonClusterService.setDefaultGuardTimeout(cGuardMillis);
        daemonIpMonitor.setDefaultGuardTimeout(cGuardMillis);

        // The ClusterService and IpMonitor guard each other only with a positive timeout and an
        // enabled IpMonitor.
        if (cGuardMillis > 0L) {
            // have the ClusterService and IpMonitor guard each other
            if (fIpMonitorEnabled) {
                daemonClusterService.guard(daemonIpMonitor.getGuardable());
                daemonIpMonitor.guard(daemonClusterService.getGuardable());
            }
        }

        // start the daemons
        daemonPointListener.start();
        daemonPreferredListener.start();
        daemonReceiver.start();
        daemonPublisher.start();
        daemonSpeaker.start();

        // start the multicast listener
        if (udpsocketMulticast != null) {
            // use a quarter of the resend timeout as the socket timeout
            udpsocketMulticast.setSoTimeout(cTimeoutMillis >> 2);
            daemonMultiListener.start();
        }

        // set the cluster state to "joining"
        setState(STATE_JOINING);

        // start the ClusterService
        daemonClusterService.setBroadcastTimeoutMillis(
                config.getClusterAnnounceTimeout());
        daemonClusterService.setHeartbeatDelay(cHeartbeatMillis);
        daemonClusterService.start();

        // start the IpMonitor
        if (fIpMonitorEnabled) {
            daemonIpMonitor.start();
        }

        // set the cluster state to "running"
        setState(STATE_RUNNING);

        // register the shutdown hook
        int nShutdownOption = config.getShutdownHookOption();
        if (nShutdownOption != ClusterConfig.SHUTDOWN_NONE) {
            try {
                Cluster$ShutdownHook hook =
                        (Cluster$ShutdownHook) _findName("ShutdownHook");
                hook.setGraceful(nShutdownOption ==
                        ClusterConfig.SHUTDOWN_GRACEFUL);
                hook.register();
            }
            catch (Throwable e) {
            }
        }

        // start the registered services
        for (Enumeration enumChildren = _enumChildrenInOrder();
                enumChildren.hasMoreElements();) {
            Object o = enumChildren.nextElement();
            if (o instanceof Grid &&
                    o != daemonClusterService) {
                Grid service = (Grid) o;
                startService(service);
            }
        }
    }

    // ------------------------------------------------------------------------
    // Static initializer
    // ------------------------------------------------------------------------

    static {
        // static property initializations
        initStatic();
    }

    /**
     * Initialize the static environment
     */
    private static void initStatic() {
        ListMap map = new ListMap();
        map.put("DefaultFailurePolicy", Cluster$DefaultFailurePolicy.get_CLASS());
        mapChildren = map;
    }

    // ----- data members ---------------------------------------------------

    /**
     * Property ClusterName
     *
     * The name of this cluster.
     */
    private String __m_ClusterName;

    /**
     * Property ClusterService
     *
     * Represents this "legacy" cluster in the context of the multi-service
     * cluster.
     */
    private Cluster$ClusterService __m_ClusterService;

    /**
     * Property Config
     *
     * ClusterConfig containing the "live" cluster state.
     */
    private ClusterConfig __m_Config;

    /**
     * Property DaemonPool
     *
     * A shared pool of daemon threads.
     */
    private DaemonPool __m_DaemonPool;

    /**
     * Property IpMonitor
     *
     */
    private Cluster$IpMonitor __m_IpMonitor;

    /**
     * Property Management
     *
     * The management Registry for this cluster.
     */
    private transient com.tangosol.net.management.Registry __m_Management;

    /**
     * Property MultiListener
     *
     */
    private Cluster$PacketListenerN __m_MultiListener;

    /**
     * Property PointListener
     *
     */
    private Cluster$PacketListener1 __m_PointListener;

    /**
     * Property PreferredListener
     *
     */
    private Cluster$PacketListener1P __m_PreferredListener;

    /**
     * Property Publisher
     *
     */
    private Cluster$PacketPublisher __m_Publisher;

    /**
     * Property Receiver
     *
     */
    private Cluster$PacketReceiver __m_Receiver;

    /**
     * Property ServiceFailurePolicy
     *
     * The policy that will be applied when a service fails to meet the
     * guard thresholds.
     */
    private ServiceFailurePolicy __m_ServiceFailurePolicy;

    /**
     * Property Speaker
     *
     */
    private Cluster$PacketSpeaker __m_Speaker;

    /**
     * Property StartException
     *
     * If the Cluster fails to start, this property should be set to an
     * appropriate exception so that any threads waiting on this Cluster to
     * start will be alerted to the failure.
     */
    private Throwable __m_StartException;

    /**
     * Property State
     *
     * The state of the cluster; must be one of the STATE_* constants.
     */
    private volatile int __m_State;

    /**
     * Property ThreadGroup
     *
     * Corresponds to the cluster "thread-group" configuration option.
     */
    private ThreadGroup __m_ThreadGroup;

    /**
     * Map containing all constructable human readable children
     */
    private static ListMap mapChildren;

    /**
     * Cluster has exited.
     */
    public static final int STATE_EXITED = 6;

    /**
     * Cluster is initial state.
     */
    public static final int STATE_INITIAL = 0;

    /**
     * Cluster is joining other cluster members.
     */
    public static final int STATE_JOINING = 2;

    /**
     * Cluster is leaving.
     */
    public static final int STATE_LEAVING = 4;

    /**
     * Cluster is fully operational.
     */
    public static final int STATE_RUNNING = 3;

    /**
     * Cluster is starting.
     */
    public static final int STATE_STARTING = 1;

    /**
     * Cluster is stopping.
     */
    public static final int STATE_STOPPING = 5;
}
