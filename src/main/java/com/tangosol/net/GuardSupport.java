package com.tangosol.net;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The bookkeeping of a Guardian: the contexts of its Guardables, their heartbeats and
 * timeouts, and the periodic check that asks late ones to recover and then terminates them.
 */
public class GuardSupport
    {
    /**
    * The longest time between two checks, in milliseconds.
    */
    public static final long GUARDIAN_MAX_CHECK_INTERVAL = 5000L;

    /**
    * Create the support for the given Guardian.
    */
    public GuardSupport(Guardian guardian)
        {
        m_guardian = guardian;
        }

    /**
    * Start guarding the Guardable (or restart with new timeouts if it is guarded already).
    *
    * @param guardable     what to guard
    * @param cMillis       the hard timeout in milliseconds
    * @param flPctRecover  the fraction of cMillis after which recovery is asked for
    *
    * @return the context, also set on the Guardable
    */
    public synchronized Guardian.GuardContext add(Guardable guardable, long cMillis, float flPctRecover)
        {
        if (cMillis <= 0L)
            {
            throw new IllegalArgumentException("Guard timeout must be positive: " + cMillis);
            }
        if (flPctRecover <= 0.0F || flPctRecover > 1.0F)
            {
            throw new IllegalArgumentException("Guard recovery fraction must be in (0, 1]: " + flPctRecover);
            }

        // A Guardable has at most one context here: any earlier one is dropped first, so adding it
        // again restarts it with the new timeouts.
        remove(guardable);

        Context context = new Context(guardable, cMillis, flPctRecover);
        m_listContext.add(context);
        guardable.setContext(context);

        // a new, shorter timeout may need an earlier check
        m_ldtNextCheck = Math.min(m_ldtNextCheck, System.currentTimeMillis() + getCheckInterval());
        return context;
        }

    /**
    * Stop guarding the Guardable.
    */
    public synchronized void remove(Guardable guardable)
        {
        for (Iterator iter = m_listContext.iterator(); iter.hasNext(); )
            {
            Context context = (Context) iter.next();
            if (context.m_guardable == guardable)
                {
                iter.remove();
                // The context is cleared on the Guardable only while it still holds this one.
                if (guardable.getContext() == context)
                    {
                    guardable.setContext(null);
                    }
                }
            }
        }

    /**
    * Return the number of Guardables guarded.
    */
    public synchronized int getGuardableCount()
        {
        return m_listContext.size();
        }

    /**
    * Return the time at which the next check is due (Long.MAX_VALUE when nothing is guarded).
    */
    public synchronized long getNextCheckTime()
        {
        return m_ldtNextCheck;
        }

    /**
    * If a check is due, check every context: one past its soft timeout is asked to recover,
    * one past its hard timeout is released and terminated.
    *
    * @return by how many milliseconds this check came later than due beyond one check
    *         interval (0 when in time); a late guardian gives its Guardables that much more
    *         time, so that its own slowness is not blamed on them
    */
    public long check()
        {
        List listRecover   = new ArrayList();
        List listTerminate = new ArrayList();
        long cLate;

        synchronized (this)
            {
            long ldtNow = System.currentTimeMillis();
            // Not due yet: nothing is checked or moved, and no lateness is reported.
            if (ldtNow < m_ldtNextCheck)
                {
                return 0L;
                }

            // Lateness counts only beyond one check interval past the due time, since a check may
            // normally come up to that much later. Example: due at 10000, interval 1000, now 12500
            // gives 1500 ms late; now 10800 gives 0.
            cLate = Math.max(0L, ldtNow - m_ldtNextCheck - getCheckInterval());

            for (Iterator iter = m_listContext.iterator(); iter.hasNext(); )
                {
                Context context = (Context) iter.next();
                if (cLate > 0L)
                    {
                    // Deadlines are pushed back before the state is checked, so time lost by the
                    // guardian itself does not push a Guardable into recovery or termination.
                    context.extend(cLate);
                    }
                switch (context.check(ldtNow))
                    {
                    case Context.STATE_RECOVERY:
                        listRecover.add(context);
                        break;

                    case Context.STATE_TERMINATING:
                        // Only terminating contexts leave the list here; one under recovery stays
                        // guarded and may still heartbeat or be terminated later.
                        iter.remove();
                        listTerminate.add(context);
                        break;
                    }
                }

            // With nothing guarded the next check is never due, so check returns at once until add
            // is called again.
            m_ldtNextCheck = m_listContext.isEmpty() ? Long.MAX_VALUE : ldtNow + getCheckInterval();
            }

        // call out of the lock: a Guardable may heartbeat or be released from its own thread
        for (Iterator iter = listRecover.iterator(); iter.hasNext(); )
            {
            Guardable guardable = ((Context) iter.next()).m_guardable;
            // A failure in one Guardable is logged and does not stop the calls to the rest.
            try
                {
                guardable.recover();
                }
            catch (Throwable e)
                {
                CacheFactory.log(m_guardian + " failed to recover " + guardable + ": " + e,
                    CacheFactory.LOG_ERR);
                }
            }
        for (Iterator iter = listTerminate.iterator(); iter.hasNext(); )
            {
            Context   context   = (Context) iter.next();
            Guardable guardable = context.m_guardable;
            // The Guardable may have been added again with a new context after the lock was
            // released; only the context being terminated is cleared.
            if (guardable.getContext() == context)
                {
                guardable.setContext(null);
                }
            try
                {
                guardable.terminate();
                }
            catch (Throwable e)
                {
                CacheFactory.log(m_guardian + " failed to terminate " + guardable + ": " + e,
                    CacheFactory.LOG_ERR);
                }
            }

        return cLate;
        }

    /**
    * Return the time between two checks: a quarter of the shortest soft timeout, at most
    * GUARDIAN_MAX_CHECK_INTERVAL and at least 1 ms.
    */
    protected synchronized long getCheckInterval()
        {
        long cInterval = GUARDIAN_MAX_CHECK_INTERVAL;
        for (Iterator iter = m_listContext.iterator(); iter.hasNext(); )
            {
            // Example: soft timeouts of 8000 and 2000 ms give min(5000, 2000, 500) = 500 ms.
            cInterval = Math.min(cInterval, ((Context) iter.next()).m_cSoftTimeout / 4);
            }
        // A soft timeout below 4 ms gives 0 here; the floor keeps the next check always later than
        // now.
        return Math.max(1L, cInterval);
        }

    /**
    * Set the context of the Guardable running on the calling thread.
    */
    public static void setThreadContext(Guardian.GuardContext context)
        {
        s_tloContext.set(context);
        }

    /**
    * Log the stack traces of all live threads.
    */
    public static void logStackTraces()
        {
        StringBuilder sb = new StringBuilder("Full Thread Dump");
        for (Iterator iter = Thread.getAllStackTraces().entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry           entry  = (Map.Entry) iter.next();
            Thread              thread = (Thread) entry.getKey();
            StackTraceElement[] aStack = (StackTraceElement[]) entry.getValue();

            sb.append("\n\nThread[").append(thread.getName())
              .append(", state=").append(thread.getState())
              .append(", daemon=").append(thread.isDaemon()).append(']');
            for (int i = 0; i < aStack.length; i++)
                {
                sb.append("\n    at ").append(aStack[i]);
                }
            }
        CacheFactory.log(sb.toString(), CacheFactory.LOG_ALWAYS);
        }

    // ----- inner class: Context -------------------------------------------

    /**
    * The context of one Guardable: its deadlines, moved on by each heartbeat.
    */
    protected static class Context
            implements Guardian.GuardContext
        {
        /** Heartbeats arrive in time. */
        static final int STATE_HEALTHY     = 0;
        /** The soft timeout passed; recovery was asked for. */
        static final int STATE_RECOVERY    = 1;
        /** The hard timeout passed; termination was asked for. */
        static final int STATE_TERMINATING = 2;

        Context(Guardable guardable, long cMillis, float flPctRecover)
            {
            m_guardable    = guardable;
            m_cTimeout     = cMillis;
            // The soft timeout is truncated to whole milliseconds and kept at 1 or more. Example:
            // 10000 ms at 0.8 gives 8000; 1 ms at 0.5 gives 0, raised to 1.
            m_cSoftTimeout = Math.max(1L, (long) (cMillis * flPctRecover));
            heartbeat();
            }

        public synchronized void heartbeat()
            {
            long ldtNow = System.currentTimeMillis();
            m_ldtSoftTimeout = ldtNow + m_cSoftTimeout;
            m_ldtHardTimeout = ldtNow + m_cTimeout;
            // Resetting to healthy lets a later delay ask for recovery again.
            m_nState         = STATE_HEALTHY;
            }

        /**
        * Push both deadlines back by cMillis.
        */
        synchronized void extend(long cMillis)
            {
            m_ldtSoftTimeout += cMillis;
            m_ldtHardTimeout += cMillis;
            }

        /**
        * Move the state on by the deadlines passed at ldtNow; return the new state when it
        * changed, else STATE_HEALTHY.
        */
        synchronized int check(long ldtNow)
            {
            // The hard timeout is tested first, so a context past both deadlines in one check goes
            // straight to terminating and is never asked to recover. Each state is returned only
            // once; a heartbeat brings it back to healthy.
            if (ldtNow >= m_ldtHardTimeout && m_nState != STATE_TERMINATING)
                {
                return m_nState = STATE_TERMINATING;
                }
            if (ldtNow >= m_ldtSoftTimeout && m_nState == STATE_HEALTHY)
                {
                return m_nState = STATE_RECOVERY;
                }
            return STATE_HEALTHY;
            }

        public synchronized String toString()
            {
            return "GuardContext{guardable=" + m_guardable + ", state=" + m_nState
                + ", timeout=" + m_cTimeout + "ms}";
            }

        final Guardable  m_guardable;
        final long       m_cTimeout;
        final long       m_cSoftTimeout;
        private long     m_ldtSoftTimeout;
        private long     m_ldtHardTimeout;
        private int      m_nState;
        }

    // ----- data members ---------------------------------------------------

    private static final ThreadLocal s_tloContext = new ThreadLocal();

    private final Guardian m_guardian;

    private final List m_listContext = new ArrayList();

    private long m_ldtNextCheck = Long.MAX_VALUE;
    }
