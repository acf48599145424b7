package com.tangosol.coherence.component.util;

/**
 * A component with its own thread. The thread runs onEnter(), then until the daemon is
 * stopped: onNotify() when the notification is set (clearing it first), else onWait(); a
 * Throwable from any of them goes to onException(Throwable); at the end onExit().
 * setNotification(true) wakes the thread.
 *
 * A daemon is also a Guardian: guarded Guardables must heartbeat within their timeout, or
 * checkGuardables() (called on every turn of the loop) asks them to recover and then
 * terminates them. Its own Guardable is its "Guard" child, or one that interrupts the thread
 * to recover and stops the daemon to terminate.
 */
public abstract class Daemon
        extends com.tangosol.coherence.component.Util
        implements com.tangosol.net.Guardian
    {
    // ---- Fields declarations ----

    /**
     * DaemonState: not started.
     */
    public static final int DAEMON_INITIAL = 0;

    /**
     * DaemonState: start() was called, the thread is not running yet.
     */
    public static final int DAEMON_STARTING = 1;

    /**
     * DaemonState: the thread is running.
     */
    public static final int DAEMON_RUNNING = 2;

    /**
     * DaemonState: the thread was asked to stop.
     */
    public static final int DAEMON_EXITING = 3;

    /**
     * DaemonState: the thread has ended.
     */
    public static final int DAEMON_EXITED = 4;

    // one of the DAEMON_* states
    private volatile int __m_DaemonState;

    // set by stop(): the loop ends at its next turn
    private volatile boolean __m_Exiting;

    // set to have the thread call onNotify()
    private volatile boolean __m_Notification;

    // the monitor the thread waits on
    private final Object __m_Lock = new Object();

    private volatile Thread __m_Thread;
    private ThreadGroup     __m_ThreadGroup;

    // thread priority; 0 leaves the default
    private int __m_Priority;

    // how long onWait() waits; 0 = until notified
    private long __m_WaitMillis;

    private long __m_StartTimestamp;

    // the guard timeout and recovery fraction guard(Guardable) uses (ClusterService's values)
    private long  __m_DefaultGuardTimeout  = 60000L;
    private float __m_DefaultGuardRecovery = 0.9F;

    // the contexts of the Guardables this daemon guards; made by the first guard()
    private com.tangosol.net.GuardSupport __m_GuardSupport;

    // this daemon's own Guardable when it has no "Guard" child
    private com.tangosol.net.Guardable __m_Guardable;

    // Initializing constructor
    public Daemon(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // Passing false keeps __init() from running before this class's field initializers, such
        // as the guard defaults, which would then overwrite what it set.
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    // ---- properties ----

    public int getDaemonState()
        {
        return __m_DaemonState;
        }

    public void setDaemonState(int nState)
        {
        __m_DaemonState = nState;
        }

    public Object getLock()
        {
        return __m_Lock;
        }

    public Thread getThread()
        {
        return __m_Thread;
        }

    public ThreadGroup getThreadGroup()
        {
        return __m_ThreadGroup;
        }

    public void setThreadGroup(ThreadGroup group)
        {
        __m_ThreadGroup = group;
        }

    public int getPriority()
        {
        return __m_Priority;
        }

    public void setPriority(int nPriority)
        {
        __m_Priority = nPriority;
        }

    public long getWaitMillis()
        {
        return __m_WaitMillis;
        }

    public void setWaitMillis(long cMillis)
        {
        __m_WaitMillis = cMillis;
        }

    public void setStartTimestamp(long ldt)
        {
        __m_StartTimestamp = ldt;
        }

    /**
     * The base name of the thread; the component name by default.
     */
    public String getThreadName()
        {
        return get_Name();
        }

    /**
     * The thread name with the current details; the plain thread name by default.
     */
    public String getDecoratedThreadName()
        {
        return getThreadName();
        }

    public ClassLoader getContextClassLoader()
        {
        Thread thread = getThread();
        // Fallback order: the daemon thread's loader, then the caller's, then the loader of this
        // class.
        ClassLoader loader = thread == null ? null : thread.getContextClassLoader();
        if (loader == null)
            {
            loader = Thread.currentThread().getContextClassLoader();
            }
        return loader == null ? Daemon.class.getClassLoader() : loader;
        }

    public boolean isNotification()
        {
        return __m_Notification;
        }

    /**
     * Set or clear the notification; setting it wakes the thread.
     */
    public void setNotification(boolean fNotify)
        {
        Object oLock = getLock();
        synchronized (oLock)
            {
            // Set under the lock monitor so a waiter in onWait() cannot miss it between its check
            // and its wait().
            __m_Notification = fNotify;
            if (fNotify)
                {
                oLock.notifyAll();
                }
            }
        }

    public boolean isExiting()
        {
        return __m_Exiting;
        }

    /**
     * True from start() until the thread has ended.
     */
    public boolean isStarted()
        {
        int nState = getDaemonState();
        // STARTING through EXITING, i.e. 1..3.
        return nState >= DAEMON_STARTING && nState <= DAEMON_EXITING;
        }

    /**
     * True while the thread runs and was not asked to stop.
     */
    public boolean isRunning()
        {
        return getDaemonState() == DAEMON_RUNNING && !isExiting();
        }

    // ---- life cycle ----

    /**
     * Start the thread and wait until it runs.
     */
    public synchronized void start()
        {
        // A second start(), or a start() after stop, does nothing.
        if (getDaemonState() != DAEMON_INITIAL)
            {
            return;
            }

        Thread thread = new Thread(getThreadGroup(), new Runnable()
            {
            public void run()
                {
                Daemon.this.run();
                }
            }, getDecoratedThreadName());
        thread.setDaemon(true);

        int nPriority = getPriority();
        if (nPriority > 0)
            {
            ThreadGroup group = thread.getThreadGroup();
            // Clamped to the group's maximum. Example: Priority 10 in a group whose maximum is 8
            // runs at 8.
            thread.setPriority(Math.min(nPriority, group == null ? Thread.MAX_PRIORITY : group.getMaxPriority()));
            }

        __m_Thread = thread;
        setDaemonState(DAEMON_STARTING);
        thread.start();

        boolean fInterrupted = false;
        // Waits on this monitor until run() leaves STARTING. The loop rechecks the state after
        // every wakeup.
        while (getDaemonState() == DAEMON_STARTING)
            {
            try
                {
                wait();
                }
            catch (InterruptedException e)
                {
                fInterrupted = true;
                }
            }
        if (fInterrupted)
            {
            // Restore the interrupt that was swallowed while waiting, so the caller still sees it.
            Thread.currentThread().interrupt();
            }
        }

    // the body of the thread
    private void run()
        {
        synchronized (this)
            {
            // A stop() during STARTING only sets Exiting; here the state becomes EXITING and the
            // loop below never runs.
            if (getDaemonState() == DAEMON_STARTING)
                {
                setDaemonState(isExiting() ? DAEMON_EXITING : DAEMON_RUNNING);
                }
            // Wakes start().
            notifyAll();
            }

        try
            {
            try
                {
                onEnter();
                }
            catch (Throwable e)
                {
                onException(e);
                }

            while (!isExiting())
                {
                try
                    {
                    // Checked every turn, including those that end in onNotify(), so a stream of
                    // notifications cannot delay the check.
                    checkGuardables();

                    if (isNotification())
                        {
                        // Cleared before onNotify(), so a notification set during onNotify() is
                        // kept and gives another onNotify() on the next turn.
                        setNotification(false);
                        onNotify();
                        }
                    else
                        {
                        onWait();
                        }
                    }
                catch (InterruptedException e)
                    {
                    // an interrupt (recovery, halt) only ends the wait; the loop decides
                    }
                catch (Throwable e)
                    {
                    onException(e);
                    }
                }
            }
        finally
            {
            try
                {
                // Runs even when onEnter() or the loop throws. Its own Throwable is only logged,
                // so the state still reaches EXITED.
                onExit();
                }
            catch (Throwable e)
                {
                _trace(e, "Exception while exiting " + getThreadName() + ':');
                }

            synchronized (this)
                {
                // Wakes any thread waiting on this monitor for the daemon to end.
                setDaemonState(DAEMON_EXITED);
                notifyAll();
                }
            }
        }

    /**
     * Ask the thread to stop; it ends at the next turn of its loop. Does nothing if the
     * daemon was never started or has already ended.
     */
    public void stop()
        {
        synchronized (this)
            {
            int nState = getDaemonState();
            if (nState == DAEMON_INITIAL || nState == DAEMON_EXITED)
                {
                return;
                }
            __m_Exiting = true;
            // In STARTING, run() makes the state change itself when the thread starts.
            if (nState == DAEMON_RUNNING)
                {
                setDaemonState(DAEMON_EXITING);
                }
            }
        // wake the thread through the overridable path
        setNotification(true);
        }

    /**
     * Stop the daemon at once: ask it to stop and interrupt its thread.
     */
    public void halt()
        {
        stop();

        Thread thread = getThread();
        // Never interrupts the calling thread. A daemon halting itself ends through Exiting alone.
        if (thread != null && thread != Thread.currentThread())
            {
            thread.interrupt();
            }
        }

    /**
     * Event: the thread starts.
     */
    protected void onEnter()
        {
        }

    /**
     * Event: the notification was set.
     */
    protected void onNotify()
        {
        }

    /**
     * Heartbeat and wait on the lock for WaitMillis (0 = until notified, below 0 = no wait).
     */
    protected void onWait()
            throws InterruptedException
        {
        // The heartbeat comes before the wait, so a daemon that keeps waiting still tells its
        // guardian it is alive.
        heartbeat();

        Object oLock = getLock();
        synchronized (oLock)
            {
            // Rechecked under the lock: a notification or stop that came after run() checked makes
            // the wait be skipped.
            if (!isNotification() && !isExiting())
                {
                long cMillis = getWaitMillis();
                if (cMillis == 0L && isGuardian())
                    {
                    // a guardian must wake to check its Guardables
                    cMillis = getDefaultGuardTimeout();
                    }
                // Below 0 there is no wait, and the loop turns again at once.
                if (cMillis >= 0L)
                    {
                    oLock.wait(cMillis);
                    }
                }
            }
        }

    /**
     * Event: a Throwable escaped the loop; by default it is logged and the daemon stops.
     */
    public void onException(Throwable e)
        {
        _trace(e, "Terminating " + getThreadName() + " due to unhandled exception:");
        // Only sets Exiting: the loop ends at its next turn and onExit() still runs.
        stop();
        }

    /**
     * Event: the thread ends.
     */
    protected void onExit()
        {
        }

    /**
     * A daemon keeps no statistics of its own; subclasses format theirs.
     */
    public String formatStats()
        {
        return "";
        }

    /**
     * A daemon keeps no statistics of its own; subclasses reset theirs.
     */
    public void resetStats()
        {
        }

    /**
     * Sleep the calling thread; an interrupt ends the sleep and stays set.
     */
    public static void sleep(long cMillis)
        {
        try
            {
            Thread.sleep(cMillis);
            }
        catch (InterruptedException e)
            {
            // The interrupt flag is restored so callers can see it.
            Thread.currentThread().interrupt();
            }
        }

    // ---- Guardian ----

    public long getDefaultGuardTimeout()
        {
        return __m_DefaultGuardTimeout;
        }

    public void setDefaultGuardTimeout(long cMillis)
        {
        __m_DefaultGuardTimeout = cMillis;
        }

    public float getDefaultGuardRecovery()
        {
        return __m_DefaultGuardRecovery;
        }

    public void setDefaultGuardRecovery(float flPctRecover)
        {
        __m_DefaultGuardRecovery = flPctRecover;
        }

    public synchronized com.tangosol.net.GuardSupport getGuardSupport()
        {
        // Synchronized so a GuardSupport made by guard() on another thread is seen here.
        return __m_GuardSupport;
        }

    public com.tangosol.net.Guardian.GuardContext guard(com.tangosol.net.Guardable guardable)
        {
        return guard(guardable, getDefaultGuardTimeout(), getDefaultGuardRecovery());
        }

    public com.tangosol.net.Guardian.GuardContext guard(com.tangosol.net.Guardable guardable, long cMillis, float flPctRecover)
        {
        com.tangosol.net.GuardSupport support;
        // The GuardSupport is made once, under this monitor. add() is then called outside it.
        synchronized (this)
            {
            support = __m_GuardSupport;
            if (support == null)
                {
                __m_GuardSupport = support = new com.tangosol.net.GuardSupport(this);
                }
            }
        return support.add(guardable, cMillis, flPctRecover);
        }

    public void release(com.tangosol.net.Guardable guardable)
        {
        // With no GuardSupport nothing is guarded, so there is nothing to release.
        com.tangosol.net.GuardSupport support = getGuardSupport();
        if (support != null)
            {
            support.remove(guardable);
            }
        }

    /**
     * True if this daemon guards any Guardable.
     */
    public boolean isGuardian()
        {
        com.tangosol.net.GuardSupport support = getGuardSupport();
        return support != null && support.getGuardableCount() > 0;
        }

    /**
     * True if this daemon's Guardable is guarded.
     */
    public boolean isGuarded()
        {
        // A Guardable has a context only while a guardian guards it.
        return getGuardable().getContext() != null;
        }

    /**
     * Check the guarded Guardables: late ones are asked to recover, then terminated.
     */
    protected void checkGuardables()
        {
        if (isGuardian())
            {
            getGuardSupport().check();
            }
        }

    /**
     * Tell this daemon's guardian that it is alive.
     */
    public void heartbeat()
        {
        com.tangosol.net.Guardian.GuardContext context = getGuardable().getContext();
        if (context != null)
            {
            context.heartbeat();
            }
        }

    /**
     * This daemon's Guardable: its "Guard" child if it has one.
     */
    public com.tangosol.net.Guardable getGuardable()
        {
        // A "Guard" child takes precedence. Otherwise one built-in Guardable is made lazily, once,
        // under this monitor.
        com.tangosol.coherence.Component guard = _findChild("Guard");
        if (guard instanceof com.tangosol.net.Guardable)
            {
            return (com.tangosol.net.Guardable) guard;
            }

        synchronized (this)
            {
            if (__m_Guardable == null)
                {
                __m_Guardable = new com.tangosol.net.Guardable()
                    {
                    private volatile com.tangosol.net.Guardian.GuardContext m_context;

                    public com.tangosol.net.Guardian.GuardContext getContext()
                        {
                        return m_context;
                        }

                    public void setContext(com.tangosol.net.Guardian.GuardContext context)
                        {
                        m_context = context;
                        }

                    public void recover()
                        {
                        // The interrupt ends a wait in onWait(). run() catches it and keeps
                        // looping.
                        _trace("Interrupting unresponsive " + getThreadName(), 2);
                        Thread thread = getThread();
                        if (thread != null)
                            {
                            thread.interrupt();
                            }
                        }

                    public void terminate()
                        {
                        _trace("Stopping unresponsive " + getThreadName(), 1);
                        // Terminating stops the daemon; its loop ends at the next turn.
                        stop();
                        }

                    public String toString()
                        {
                        return "Guard{" + getThreadName() + '}';
                        }
                    };
                }
            return __m_Guardable;
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return Daemon.class;
        }
    //-- Java CLASS
    }
