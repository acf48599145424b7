package com.tangosol.coherence.component.util.daemon.queueProcessor;

/**
 * The thread that runs the event tasks (Runnables) of its Service, in the order they were
 * queued, away from the service thread.
 */
public class Service$EventDispatcher
        extends com.tangosol.coherence.component.util.daemon.QueueProcessor
    {
    // ---- Fields declarations ----

    /**
     * The number of queued tasks above which drainOverflow() holds the caller back.
     */
    public static final int CLOGGED_COUNT = 1024;

    // Default constructor
    public Service$EventDispatcher()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Service$EventDispatcher(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    /**
     * The child "Queue", or else a queue of its own.
     */
    protected com.tangosol.coherence.component.util.Queue instantiateQueue()
        {
        com.tangosol.coherence.component.util.Queue queue = super.instantiateQueue();
        // Without a child "Queue", the dispatcher makes a DualQueue of its own, so getQueue() is
        // not null after onInit.
        return queue == null ? new com.tangosol.coherence.component.util.queue.concurrentQueue.DualQueue() : queue;
        }

    /**
     * The service thread name followed by ":EventDispatcher".
     */
    public String getThreadName()
        {
        com.tangosol.coherence.Component parent = get_Parent();
        // A parent named "Svc" gives "Svc:EventDispatcher"; without a Daemon parent the base name
        // is used.
        return parent instanceof com.tangosol.coherence.component.util.Daemon
            ? ((com.tangosol.coherence.component.util.Daemon) parent).getThreadName() + ":EventDispatcher"
            : super.getThreadName();
        }

    /**
     * Run the queued tasks.
     */
    protected void onNotify()
        {
        com.tangosol.coherence.component.util.Queue queue = getQueue();
        // The loop ends only when the queue is empty, so tasks added while earlier ones run are
        // handled in the same pass.
        for (Object oTask = queue.removeNoWait(); oTask != null; oTask = queue.removeNoWait())
            {
            try
                {
                ((Runnable) oTask).run();
                }
            catch (Throwable e)
                {
                // A failing task is traced and skipped; the tasks after it still run.
                _trace(e, "An exception occurred while dispatching the event " + oTask + ':');
                }
            }
        }

    /**
     * Run what is still queued before the thread ends.
     */
    protected void onExit()
        {
        // Draining before super.onExit lets tasks queued before the stop still run.
        onNotify();
        super.onExit();
        }

    /**
     * Hold the calling thread back while more than CLOGGED_COUNT tasks are queued and the
     * dispatcher is running (never the dispatcher thread itself).
     */
    public void drainOverflow()
        {
        com.tangosol.coherence.component.util.Queue queue = getQueue();
        // The dispatcher thread must never be held here, as it would wait on its own queue for
        // ever. A dispatcher that is not running holds nobody back.
        while (queue != null && queue.size() > CLOGGED_COUNT && isRunning()
               && Thread.currentThread() != getThread())
            {
            // Each round wakes the dispatcher, then sleeps 1 ms before looking at the size again.
            queue.flush();
            sleep(1L);
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/Service$EventDispatcher".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
