package com.tangosol.coherence.component.util;

/**
 * The pool of worker threads of a cluster or service (the node runs its work on the service
 * threads for now).
 */
public class DaemonPool
        extends com.tangosol.coherence.component.Util
    {
    // Default constructor
    public DaemonPool()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public DaemonPool(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    // ---- worker threads (DaemonCount of them once started; none by default) ----

    private int     __m_DaemonCount;
    private long    __m_HungThreshold;
    private long    __m_TaskTimeout;
    private ThreadGroup __m_ThreadGroup;
    private volatile boolean __m_Started;

    // the tasks waiting for a worker
    private final java.util.concurrent.BlockingQueue __m_Tasks = new java.util.concurrent.LinkedBlockingQueue();

    public int getDaemonCount()
        {
        return __m_DaemonCount;
        }

    /**
     * How long a task may run before its worker counts as hung; 0 = no limit.
     */
    public long getHungThreshold()
        {
        return __m_HungThreshold;
        }

    /**
     * How long a task may run before it is interrupted; 0 = no limit.
     */
    public long getTaskTimeout()
        {
        return __m_TaskTimeout;
        }

    public void setThreadGroup(ThreadGroup group)
        {
        __m_ThreadGroup = group;
        }

    public boolean isStarted()
        {
        return __m_Started;
        }

    /**
     * Start the workers; each runs the added tasks in turn.
     */
    public synchronized void start()
        {
        if (__m_Started)
            {
            return;
            }
        // Set first, so a second start() returns even if making a thread fails.
        __m_Started = true;
        // With DaemonCount 0 no worker is made, and added tasks stay queued.
        for (int i = 0; i < getDaemonCount(); i++)
            {
            Thread thread = new Thread(__m_ThreadGroup, new Runnable()
                {
                public void run()
                    {
                    while (true)
                        {
                        Runnable task;
                        try
                            {
                            // An interrupt while waiting for a task ends this worker.
                            task = (Runnable) __m_Tasks.take();
                            }
                        catch (InterruptedException e)
                            {
                            return;
                            }
                        try
                            {
                            task.run();
                            }
                        catch (Throwable e)
                            {
                            // A failing task is only logged; the worker goes on to the next task.
                            _trace(e, "An exception occurred while running " + task + ':');
                            }
                        }
                    }
                }, get_Name() + ':' + i);
            thread.setDaemon(true);
            thread.start();
            }
        }

    /**
     * Have a worker run the task.
     */
    public void add(Runnable task)
        {
        // The queue has no bound, so add() does not block. Tasks added before start() wait for the
        // workers.
        __m_Tasks.add(task);
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return DaemonPool.class;
        }
    //-- Java CLASS
    }
