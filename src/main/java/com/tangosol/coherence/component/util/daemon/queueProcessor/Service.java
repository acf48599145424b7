package com.tangosol.coherence.component.util.daemon.queueProcessor;

/**
 * A named QueueProcessor with a life cycle of service states (INITIAL, STARTING, STARTED,
 * STOPPING, STOPPED; they only move forward), clients that may use it once it accepts them,
 * a serializer per class loader, an event dispatcher child "EventDispatcher" and message
 * statistics.
 */
public abstract class Service
        extends com.tangosol.coherence.component.util.daemon.QueueProcessor
    {
    // ---- Fields declarations ----

    public static final int SERVICE_INITIAL  = 0;
    public static final int SERVICE_STARTING = 1;
    public static final int SERVICE_STARTED  = 2;
    public static final int SERVICE_STOPPING = 3;
    public static final int SERVICE_STOPPED  = 4;

    // names of the states, by value
    private static final String[] STATE_NAMES =
        {"SERVICE_INITIAL", "SERVICE_STARTING", "SERVICE_STARTED", "SERVICE_STOPPING", "SERVICE_STOPPED"};

    private String           __m_ServiceName;
    /**
     * The state is volatile so it can be read without the monitor; it is written only in
     * setServiceState.
     */
    private volatile int     __m_ServiceState;
    private volatile boolean __m_AcceptingClients;

    // ClassLoader -> Serializer
    private java.util.Map __m_SerializerMap;

    // the "serializer" element of the configuration, or null for Java serialization
    private com.tangosol.run.xml.XmlElement __m_SerializerConfig;

    private volatile long __m_StatsCpu;
    private volatile long __m_StatsReceived;
    private volatile long __m_StatsReset;

    // Initializing constructor
    public Service(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    // ---- name and state ----

    public String getServiceName()
        {
        return __m_ServiceName;
        }

    public void setServiceName(String sName)
        {
        __m_ServiceName = sName;
        }

    /**
     * A description of the service for its toString; none in the base.
     */
    public String getDescription()
        {
        return "";
        }

    public int getServiceState()
        {
        return __m_ServiceState;
        }

    /**
     * Move the service state forward (a state not later than the current one is ignored),
     * raise onServiceState and wake the threads waiting on this service.
     */
    public synchronized void setServiceState(int nState)
        {
        // A state equal to or lower than the current one is ignored, so the state never goes back.
        if (nState > getServiceState())
            {
            __m_ServiceState = nState;
            // The event is raised while the monitor is held.
            onServiceState(nState);
            }
        // Waiters are woken even when the state did not change, so they look at it again.
        notifyAll();
        }

    public String getServiceStateName()
        {
        int nState = getServiceState();
        // A value outside the table is shown as "<unknown>".
        return nState >= 0 && nState < STATE_NAMES.length ? STATE_NAMES[nState] : "<unknown>";
        }

    /**
     * Event: the service state changed; raises the event of that state.
     */
    protected void onServiceState(int nState)
        {
        switch (nState)
            {
            case SERVICE_STARTING:
                onServiceStarting();
                break;
            case SERVICE_STARTED:
                onServiceStarted();
                break;
            case SERVICE_STOPPING:
                onServiceStopping();
                break;
            case SERVICE_STOPPED:
                onServiceStopped();
                break;
            default:
                break;
            }
        }

    protected void onServiceStarting()
        {
        }

    protected void onServiceStarted()
        {
        }

    protected void onServiceStopping()
        {
        }

    protected void onServiceStopped()
        {
        }

    /**
     * A service does not flush what its own thread posts to its queue (Grid.flushSend),
     * so a queue that holds messages counts as a notification.
     */
    public boolean isNotification()
        {
        com.tangosol.coherence.component.util.Queue queue = getQueue();
        // A queue with messages in it counts as a notification even when no flag was set.
        return super.isNotification() || queue != null && !queue.isEmpty();
        }

    public boolean isAcceptingClients()
        {
        return __m_AcceptingClients;
        }

    /**
     * Set whether clients may use the service, waking the threads waiting for it.
     */
    public synchronized void setAcceptingClients(boolean fAccepting)
        {
        __m_AcceptingClients = fAccepting;
        // Wakes the threads in waitForClients so they look at the flag again.
        notifyAll();
        }

    /**
     * Rename the thread after its current decorated name.
     */
    public void updateServiceThreadName()
        {
        Thread thread = getThread();
        if (thread != null)
            {
            thread.setName(getDecoratedThreadName());
            }
        }

    // ---- start and stop ----

    /**
     * How long start() waits for the service to accept clients; 0 = without limit.
     */
    public long getStartupTimeout()
        {
        return 0L;
        }

    /**
     * Start the thread and wait until the service accepts clients; a service that stops
     * instead fails the start, and one that takes longer than the startup timeout raises
     * onStartupTimeout().
     */
    public synchronized void start()
        {
        // The monitor is held while waiting; wait() releases it, so setAcceptingClients and
        // setServiceState can get in.
        super.start();
        waitForClients(true);
        }

    /**
     * Wait until the service accepts clients; fails if it is not running.
     */
    public synchronized void waitAcceptingClients()
        {
        waitForClients(false);
        }

    // under the monitor: wait until AcceptingClients, failing if the service stops
    private void waitForClients(boolean fStartup)
        {
        // Only a start has a limit; waitAcceptingClients waits until clients are accepted or the
        // service stops.
        long cTimeout = fStartup ? getStartupTimeout() : 0L;
        // The end time is fixed once, so early wakeups do not extend the limit: with a 30000 ms
        // limit and 12000 ms gone, the next wait is 18000 ms.
        long ldtEnd   = System.currentTimeMillis() + cTimeout;
        while (!isAcceptingClients())
            {
            // Looked at on every wakeup: a thread that has not started, or a service stopping or
            // stopped, fails the wait.
            if (!isStarted() || getServiceState() >= SERVICE_STOPPING)
                {
                throw new IllegalStateException((fStartup ? "Failed to start Service \"" : "Service \"")
                    + getServiceName() + (fStartup ? "\"" : "\" is not running") + " (ServiceState="
                    + getServiceStateName() + ')');
                }

            // wait(0) means waiting without a limit.
            long cWait = 0L;
            if (cTimeout > 0L)
                {
                cWait = ldtEnd - System.currentTimeMillis();
                if (cWait <= 0L)
                    {
                    // By default onStartupTimeout throws; if an override returns, start() returns
                    // without clients being accepted.
                    onStartupTimeout();
                    return;
                    }
                }

            try
                {
                wait(cWait);
                }
            catch (InterruptedException e)
                {
                // The interrupt flag is set again before the exception is wrapped, so callers can
                // still see it.
                Thread.currentThread().interrupt();
                throw new com.tangosol.util.WrapperException(e);
                }
            }
        }

    /**
     * Event: the service did not accept clients within the startup timeout.
     */
    protected void onStartupTimeout()
        {
        throw new RuntimeException("Timeout during service start: " + this);
        }

    /**
     * The thread ends: the service is stopped, and so is its event dispatcher.
     */
    protected void onExit()
        {
        try
            {
            setServiceState(SERVICE_STOPPED);
            }
        finally
            {
            // In the finally block, the dispatcher is stopped even when a state event throws.
            Service$EventDispatcher dispatcher = getEventDispatcher();
            if (dispatcher != null)
                {
                dispatcher.stop();
                }
            super.onExit();
            }
        }

    /**
     * Apply the configuration: the "serializer" element (after resolveSerializer) chooses the
     * Serializer made by ensureSerializer().
     */
    public synchronized void configure(com.tangosol.run.xml.XmlElement xmlConfig)
        {
        if (xmlConfig != null)
            {
            com.tangosol.run.xml.XmlElement xmlSerializer = xmlConfig.getElement("serializer");
            // A missing or empty "serializer" element means Java serialization.
            __m_SerializerConfig = xmlSerializer == null || com.tangosol.run.xml.XmlHelper.isInstanceConfigEmpty(xmlSerializer)
                ? null : xmlSerializer;
            }
        }

    /**
     * Read a time interval ("10s", "500ms", a plain number of milliseconds) from the named
     * child element; the default when the element is missing or blank.
     */
    public static long parseTime(com.tangosol.run.xml.XmlElement xml, String sProp, long cDefault)
        {
        if (xml != null)
            {
            // A missing element reads as an empty string, which gives the default.
            String sTime = xml.getSafeElement(sProp).getString().trim();
            if (sTime.length() > 0)
                {
                try
                    {
                    return com.tangosol.util.Base.parseTime(sTime);
                    }
                catch (RuntimeException e)
                    {
                    // The error names the property and the value that could not be parsed.
                    throw com.tangosol.util.Base.ensureRuntimeException(e,
                        "illegal \"" + sProp + "\" value: " + sTime);
                    }
                }
            }
        return cDefault;
        }

    /**
     * Adjust a default timeout by a task's timeout: 0 keeps the default, a negative one means
     * no timeout (0), a positive one replaces the default.
     */
    public static long adjustTimeout(long cDefaultMillis, long cTaskMillis)
        {
        // With a default of 5000 ms: task 0 gives 5000, task -1 gives 0, task 200 gives 200.
        return cTaskMillis == 0L ? cDefaultMillis : Math.max(0L, cTaskMillis);
        }

    // ---- serializer ----

    public java.util.Map getSerializerMap()
        {
        return __m_SerializerMap;
        }

    public void setSerializerMap(java.util.Map map)
        {
        __m_SerializerMap = map;
        }

    /**
     * Replace a serializer referred to by name ("serializer" element with a name and no
     * children) with its definition from the map of named serializer configurations.
     */
    public static void resolveSerializer(com.tangosol.run.xml.XmlElement xmlConfig, java.util.Map mapSerializer)
        {
        com.tangosol.run.xml.XmlElement xmlSerializer = xmlConfig == null ? null : xmlConfig.getElement("serializer");
        // Only a bare reference, an element with no children, is resolved; a full definition is
        // left as it is.
        if (xmlSerializer == null || !xmlSerializer.getElementList().isEmpty())
            {
            return;
            }

        // A blank name is left as it is.
        String sName = xmlSerializer.getString().trim();
        if (sName.length() > 0)
            {
            com.tangosol.run.xml.XmlElement xmlDef = mapSerializer == null ? null
                : (com.tangosol.run.xml.XmlElement) mapSerializer.get(sName);
            if (xmlDef == null)
                {
                throw new IllegalArgumentException("Serializer \"" + sName + "\" is not defined");
                }

            // The name text is cleared and clones of the definition's children are added, so later
            // changes to this element do not reach the shared definition.
            xmlSerializer.setString(null);
            for (java.util.Iterator iter = xmlDef.getElementList().iterator(); iter.hasNext(); )
                {
                xmlSerializer.getElementList().add(((com.tangosol.run.xml.XmlElement) iter.next()).clone());
                }
            }
        }

    /**
     * The Serializer of the context class loader, or null if none was made yet.
     */
    public synchronized com.tangosol.io.Serializer getSerializer()
        {
        java.util.Map map = getSerializerMap();
        // Serializers are kept per context class loader.
        return map == null ? null : (com.tangosol.io.Serializer) map.get(getContextClassLoader());
        }

    /**
     * The Serializer of the context class loader, made from the configuration (Java
     * serialization when none is configured) on first use.
     */
    public synchronized com.tangosol.io.Serializer ensureSerializer()
        {
        java.util.Map map = getSerializerMap();
        if (map == null)
            {
            // A WeakHashMap, so an entry goes away once its class loader can no longer be reached.
            setSerializerMap(map = new java.util.WeakHashMap());
            }

        ClassLoader loader = getContextClassLoader();
        com.tangosol.io.Serializer serializer = (com.tangosol.io.Serializer) map.get(loader);
        if (serializer == null)
            {
            // Read under the monitor, the same one configure() holds when it sets this field.
            com.tangosol.run.xml.XmlElement xmlSerializer = __m_SerializerConfig;
            serializer = xmlSerializer == null
                ? new JavaSerializer(loader)
                : (com.tangosol.io.Serializer) com.tangosol.run.xml.XmlHelper.createInstance(
                        xmlSerializer, loader, null, com.tangosol.io.Serializer.class);
            map.put(loader, serializer);
            }
        return serializer;
        }

    /**
     * The Serializer used when none is configured: Java serialization.
     */
    public static class JavaSerializer
            implements com.tangosol.io.Serializer
        {
        public JavaSerializer(ClassLoader loader)
            {
            // The loader used to resolve classes when reading objects.
            m_loader = loader;
            }

        public void serialize(com.tangosol.io.WriteBuffer.BufferOutput out, Object o)
                throws java.io.IOException
            {
            // ExternalizableLite objects in their own form, the rest by Java serialization
            com.tangosol.util.ExternalizableHelper.writeObject(out, o);
            }

        public Object deserialize(com.tangosol.io.ReadBuffer.BufferInput in)
                throws java.io.IOException
            {
            return com.tangosol.util.ExternalizableHelper.readObject(in, m_loader);
            }

        private final ClassLoader m_loader;
        }

    // ---- configuration and worker threads ----

    /**
     * The configuration element the service was configured with.
     */
    public com.tangosol.run.xml.XmlElement getServiceConfig()
        {
        return __m_ServiceConfig;
        }

    public void setServiceConfig(com.tangosol.run.xml.XmlElement xml)
        {
        __m_ServiceConfig = xml;
        }

    private com.tangosol.run.xml.XmlElement __m_ServiceConfig;

    /**
     * The child "DaemonPool": the worker threads of the service.
     */
    public com.tangosol.coherence.component.util.DaemonPool getDaemonPool()
        {
        // Null when there is no child named "DaemonPool".
        return (com.tangosol.coherence.component.util.DaemonPool) _findChild("DaemonPool");
        }

    // ---- events ----

    public Service$EventDispatcher getEventDispatcher()
        {
        return (Service$EventDispatcher) _findChild("EventDispatcher");
        }

    /**
     * The event dispatcher, started if it was not.
     */
    public Service$EventDispatcher ensureEventDispatcher()
        {
        Service$EventDispatcher dispatcher = getEventDispatcher();
        // Locking the dispatcher keeps two callers from both starting it.
        synchronized (dispatcher)
            {
            if (!dispatcher.isStarted())
                {
                // The dispatcher thread joins the service's thread group.
                dispatcher.setThreadGroup(getThreadGroup());
                dispatcher.start();
                }
            }
        return dispatcher;
        }

    /**
     * Have the event dispatcher deliver the event to each of the listeners.
     */
    public void dispatchEvent(final java.util.EventObject evt, com.tangosol.util.Listeners listeners)
        {
        if (listeners == null || listeners.isEmpty())
            {
            return;
            }
        // Only MemberEvents are taken; any other event fails at once.
        if (!(evt instanceof com.tangosol.net.MemberEvent))
            {
            throw new IllegalArgumentException("Unsupported event: " + evt);
            }

        // The listeners are taken when the event is queued, not when the task runs.
        final java.util.EventListener[] aListener = listeners.listeners();
        // One task per event; the dispatcher runs tasks in queue order, so listeners see events in
        // the order they were dispatched.
        ensureEventDispatcher().getQueue().add(new Runnable()
            {
            public void run()
                {
                for (int i = 0; i < aListener.length; i++)
                    {
                    ((com.tangosol.net.MemberEvent) evt).dispatch(aListener[i]);
                    }
                }
            });
        }

    // ---- statistics ----

    public long getStatsCpu()
        {
        return __m_StatsCpu;
        }

    public void setStatsCpu(long cMillis)
        {
        __m_StatsCpu = cMillis;
        }

    public long getStatsReceived()
        {
        return __m_StatsReceived;
        }

    public void setStatsReceived(long cMsgs)
        {
        __m_StatsReceived = cMsgs;
        }

    /**
     * When the statistics were last reset.
     */
    public long getStatsReset()
        {
        return __m_StatsReset;
        }

    public void resetStats()
        {
        __m_StatsCpu      = 0L;
        __m_StatsReceived = 0L;
        __m_StatsReset    = System.currentTimeMillis();
        // The base statistics are reset as well.
        super.resetStats();
        }

    public String formatStats()
        {
        long cCpu    = getStatsCpu();
        // The elapsed time is at least 1 ms, so there is no division by zero. With 500 ms of CPU
        // over 2000 ms: 500000 / 2000 = 250, shown as 25.0%.
        long cTotal  = Math.max(1L, System.currentTimeMillis() - getStatsReset());
        long cMsgs   = getStatsReceived();
        // Throughput is messages per second of CPU time: 1200 messages in 400 ms gives 3000; no
        // CPU time gives 0.
        return "Cpu=" + cCpu + "ms (" + (cCpu * 1000L / cTotal) / 10.0 + "%)"
            + ", Messages=" + cMsgs
            + ", Throughput=" + (cCpu == 0L ? 0L : cMsgs * 1000L / cCpu) + "msg/sec";
        }

    public String toString()
        {
        String sDescription = getDescription();
        // The description is added only when it is not empty.
        return get_Name() + "{Name=" + getServiceName() + ", State=(" + getServiceStateName() + ")"
            + (sDescription == null || sDescription.length() == 0 ? "" : ", " + sDescription) + '}';
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return Service.class;
        }
    //-- Java CLASS
    }
