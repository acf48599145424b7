package com.tangosol.coherence.component.net;

/**
 * The JVM shutdown hook of the cluster node: when the process exits it makes the node leave
 * the cluster, gracefully (Cluster.shutdown: services leave first) or at once (Cluster.stop).
 */
public class Cluster$ShutdownHook
        extends com.tangosol.coherence.component.Net
        implements Runnable
    {
    // ---- Fields declarations ----

    // shutdown() rather than stop()
    private boolean __m_Graceful;

    // the registered hook thread, null while not registered
    private Thread __m_Thread;

    // Default constructor
    public Cluster$ShutdownHook()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Cluster$ShutdownHook(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static com.tangosol.coherence.Component get_Instance()
        {
        return new Cluster$ShutdownHook();
        }

    // the Cluster
    private com.tangosol.coherence.Component get_Module()
        {
        return this.get_Parent();
        }

    public void __init()
        {
        __initPrivate();

        set_Constructed(true);
        }

    protected void __initPrivate()
        {
        super.__initPrivate();
        }

    public boolean isGraceful()
        {
        // Read by the hook thread in run(), so set it before the process starts to exit.
        return __m_Graceful;
        }

    public void setGraceful(boolean fGraceful)
        {
        __m_Graceful = fGraceful;
        }

    /**
     * Synchronized like register and unregister, so another thread sees the current hook thread.
     */
    public synchronized Thread getThread()
        {
        return __m_Thread;
        }

    /**
     * Register the hook with the runtime (once).
     */
    public synchronized void register()
        {
        // Registers only once: a second call while a thread is held does nothing.
        if (__m_Thread == null)
            {
            Thread thread = new Thread(this, "ShutdownHook");
            // The field is set only after addShutdownHook returns; if the runtime refuses the
            // hook, the field stays null.
            Runtime.getRuntime().addShutdownHook(thread);
            __m_Thread = thread;
            }
        }

    /**
     * Remove the hook from the runtime. Does nothing if it was never registered, and when the
     * runtime is already shutting down (the hook may be the caller).
     */
    public synchronized void unregister()
        {
        Thread thread = __m_Thread;
        if (thread != null)
            {
            // Cleared before removal, so the field is null even when the runtime is already
            // shutting down and removal is refused.
            __m_Thread = null;
            try
                {
                // removeShutdownHook throws IllegalStateException once shutdown has begun, which
                // is the case when the hook is the caller.
                Runtime.getRuntime().removeShutdownHook(thread);
                }
            catch (IllegalStateException e)
                {
                // shutdown in progress
                }
            }
        }

    /**
     * The process is exiting: leave the cluster.
     */
    public void run()
        {
        Cluster cluster = (Cluster) get_Module();
        // With no parent Cluster, exit does nothing.
        if (cluster != null)
            {
            try
                {
                // Graceful calls shutdown(), where services leave first; otherwise stop() leaves
                // at once.
                if (isGraceful())
                    {
                    cluster.shutdown();
                    }
                else
                    {
                    cluster.stop();
                    }
                }
            catch (Throwable e)
                {
                // Any Throwable is traced and kept inside the hook thread, so a failed leave never
                // escapes it during exit.
                _trace(e, "Exception in the cluster shutdown hook:");
                }
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com.tangosol.coherence/component/net/Cluster$ShutdownHook".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
