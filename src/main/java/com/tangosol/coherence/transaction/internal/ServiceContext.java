package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid;
import com.tangosol.coherence.transaction.internal.composition.CompositionManager;
import com.tangosol.coherence.transaction.internal.storage.JmxStats;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.LockManager;
import com.tangosol.coherence.transaction.internal.storage.Schema;
import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.coherence.transaction.internal.storage.StorageImpl;
import com.tangosol.net.Member;
import com.tangosol.net.MemberEvent;
import com.tangosol.net.MemberListener;
import com.tangosol.net.Service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
* What this member keeps for one transactional service: the pipeline, the schema of its caches, storage and lock
* access, xid allocation, open sessions and the threads of the version and recovery managers.
*/
public class ServiceContext
    {
    protected ServiceContext(Service service, String sName)
        {
        m_service        = service;
        m_sServiceName   = sName;
        m_schema         = new Schema(sName);
        m_lockManager    = new LockManager();
        m_storage        = new StorageImpl();
        m_xidManager     = new XidManager(sName);
        m_sessionManager = new SessionManager();
        // Daemon threads, so these workers don't keep the JVM alive; the service name in the
        // thread name shows up in thread dumps.
        m_threadPool     = Executors.newCachedThreadPool(r ->
            {
            Thread thread = new Thread(r, "TxServiceWorker:" + sName);
            thread.setDaemon(true);
            return thread;
            });
        m_composition    = new CompositionManager();
        }

    /**
    * The context of the named service on this member, or null when the service has none here.
    */
    public static ServiceContext getContext(String sService)
        {
        // Read without locking, since the map is a ConcurrentHashMap.
        return s_mapContext.get(sService);
        }

    /**
    * Set the transactional service up on this member (once): its member state, its pipeline, and the membership
    * monitor that runs the version manager and recovery.
    */
    public static void initialize(final Service service)
        {
        // the context and the member state are there before the service takes its first partitions
        // (new ones for a service that this process starts again, after a cluster shutdown)
        String sName = ((Grid) service).getServiceName();
        synchronized (s_mapContext)
            {
            ServiceContext context = s_mapContext.get(sName);
            // A context made for an older Service object of the same name is replaced, and the
            // member state is registered again.
            if (context == null || context.getService() != service)
                {
                LocalMemberState.register(sName, null);
                s_mapContext.put(sName, new ServiceContext(service, sName));
                }
            }

        // Not running yet, so setup waits for the local member to join; joins of other members are
        // ignored.
        if (service.getInfo() == null || !service.isRunning())
            {
            // the service is not started yet: set up when this member joins it
            ((Grid) service).addMemberListener(new MemberListener()
                {
                public void memberJoined(MemberEvent evt)
                    {
                    if (evt.isLocal())
                        {
                        initializeStarted(service);
                        }
                    }

                public void memberLeaving(MemberEvent evt)
                    {
                    }

                public void memberLeft(MemberEvent evt)
                    {
                    }
                });
            return;
            }
        initializeStarted(service);
        }

    private static void initializeStarted(Service service)
        {
        String sName = service.getInfo().getServiceName();
        MembershipMonitor monitor;
        synchronized (s_mapContext)
            {
            LocalMemberState lms = LocalMemberState.getMemberState(sName);
            // The JMX stats serve as the set-up-once flag, so a second call (from the listener and
            // a direct call) returns here.
            if (lms.getJmxStats() != null)
                {
                return;
                }
            lms.setJmxStats(JmxStats.initialize(service));
            // The monitor is made under the lock but registered and told of the local join outside
            // it, so its callbacks don't run while s_mapContext is held.
            monitor = new MembershipMonitor();
            }

        if (service instanceof Grid)
            {
            ((Grid) service).addMemberListener(monitor);
            }
        // the local member joined before the service handed us its storage: tell the monitor now
        Member member = service.getCluster().getLocalMember();
        monitor.memberJoined(new MemberEvent(service, MemberEvent.MEMBER_JOINED, member));
        }

    public CompositionManager getCompositionManager()
        {
        return m_composition;
        }

    public Schema getSchema()
        {
        return m_schema;
        }

    public LockManager getLockManager()
        {
        return m_lockManager;
        }

    public Storage getStorage()
        {
        return m_storage;
        }

    public Executor getThreadPool()
        {
        return m_threadPool;
        }

    public String getServiceName()
        {
        return m_sServiceName;
        }

    public Service getService()
        {
        return m_service;
        }

    public XidManager getXidManager()
        {
        return m_xidManager;
        }

    public SessionManager getSessionManager()
        {
        return m_sessionManager;
        }

    private static final Map<String, ServiceContext> s_mapContext = new ConcurrentHashMap<>();

    private final Service            m_service;
    private final String             m_sServiceName;
    private final Schema             m_schema;
    private final LockManager        m_lockManager;
    private final Storage            m_storage;
    private final XidManager         m_xidManager;
    private final SessionManager     m_sessionManager;
    private final ExecutorService    m_threadPool;
    private final CompositionManager m_composition;
    }
