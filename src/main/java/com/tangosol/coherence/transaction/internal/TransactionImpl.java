/*
 * Tracks one transaction's lifecycle as a state machine held in m_state. Each public transition
 * method takes m_lock, asks the current State constant for the next state and stores it through
 * setState, which notifies every registered listener. Completing transitions pass through an
 * intermediate state: ACTIVE.commit and ACTIVE.rollback first set COMMITTING or ROLLINGBACK. Then
 * handleCommit or handleRollback sends one CommitOperation or RollbackOperation per modified table
 * to the "local-director" endpoint and updates the service's JMX counters. A transition not
 * allowed in the current state yields ERROR, which commit, rollback, setCommitted and
 * setRolledback turn into an IllegalStateException, while setRollbackOnly and setCommitVersion use
 * tryLock and report false instead of waiting.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.Isolation;
import com.tangosol.coherence.transaction.Status;
import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.TransactionState;
import com.tangosol.coherence.transaction.exception.RollbackException;
import com.tangosol.coherence.transaction.internal.operation.CommitOperation;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.operation.RollbackOperation;
import com.tangosol.coherence.transaction.internal.storage.JmxStats;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.Session;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TransactionImpl
        implements Transaction, TransactionState
    {
    /**
     * The transaction starts in ACTIVE with READ_COMMITTED isolation and a 300 second timeout from
     * the field initializers; isolation, eagerness and timeout have setters, while the xid,
     * session, context and auto-commit flag do not.
     */
    public TransactionImpl(TransactionId xid, Session session, boolean fEager,
                           boolean fAutoCommit, ServiceContext context)
        {
        m_xid        = xid;
        m_session    = session;
        m_fAutoCommit= fAutoCommit;
        m_context    = context;
        m_fEager     = fEager;
        }

    public void commit()
        {
        Lock lock = m_lock;

        // prevent cross-thread state change in the face of asynchronous
        // branch vs. coordinator invocations
        lock.lock();

        try
            {
            // Outcomes by starting state: ACTIVE and PREPARED run handleCommit and end COMMITTED,
            // RB_ONLY runs a rollback and ends ROLLEDBACK, and every other state yields ERROR.
            State stateInitial = getState();
            // setState stores ERROR before assertStateChange throws, so a rejected call leaves the
            // transaction in ERROR and listeners are told of that status.
            setState(stateInitial.commit(this));

            // Only a rollback-only transaction reaches ROLLEDBACK here, meaning a commit was asked
            // for but the work was rolled back; the message given to setRollbackOnly, if any, is
            // appended.
            if (m_state == State.ROLLEDBACK)
                {
                StringBuilder msg = new StringBuilder("The transaction was rolled back. ");

                if (m_sRollbackMsg != null)
                    {
                    msg.append(m_sRollbackMsg);
                    }
                throw new RollbackException(msg.toString());
                }

            // The exception names the state the call started in, e.g. committing an already
            // COMMITTED transaction reports COMMITTED.
            assertStateChange(stateInitial);
            }
        finally
            {
            lock.unlock();
            }
        }

    public void rollback()
        {
        Lock lock = m_lock;
        // prevent cross-thread state change in the face of asynchronous
        // branch vs. coordinator invocations
        lock.lock();

        try
            {
            // ACTIVE, COMMITTING, PREPARING, PREPARED and RB_ONLY all go through ACTIVE.rollback,
            // which dispatches RollbackOperations and ends ROLLEDBACK; ROLLINGBACK, COMMITTED,
            // ROLLEDBACK and ERROR yield ERROR.
            State stateInitial = getState();
            setState(stateInitial.rollback(this));
            assertStateChange(stateInitial);
            }
        finally
            {
            lock.unlock();
            }
        }

    public boolean setRollbackOnly(String sMsg)
        {
        Lock lock = m_lock;
        boolean fResult;
        // tryLock returns at once, so a caller racing a transition on another thread gets false
        // instead of blocking, while a caller on the thread already holding the lock succeeds
        // because the lock is reentrant.
        if (! lock.tryLock())
            {
            fResult = false;
            }
        else
            {
            try
                {
                // Only ACTIVE changes state and records sMsg; every other state returns itself, so
                // the message from the first successful call is kept, yet listeners are still
                // notified of the unchanged status.
                setState(getState().setRollbackOnly(this, sMsg));

                // True for a newly flagged ACTIVE transaction and for one already RB_ONLY; false
                // for any other state, e.g. a COMMITTED one.
                fResult = m_state == State.RB_ONLY;
                }
            finally
                {
                lock.unlock();
                }
            }
        return fResult;
        }

    public void setCommitted()
        {
        Lock lock = m_lock;
        // prevent cross-thread state change in the face of asynchronous
        // branch vs. coordinator invocations
        lock.lock();

        try
            {
            State stateInitial = getState();
            // Records a completion reported from elsewhere without dispatching any operations:
            // ACTIVE and COMMITTING become COMMITTED, all other states yield ERROR.
            setState(stateInitial.setCommitted());
            assertStateChange(stateInitial);
            }
        finally
            {
            lock.unlock();
            }
        }

    public void setRolledback()
        {
        Lock lock = m_lock;
        // prevent cross-thread state change in the face of asynchronous
        // branch vs. coordinator invocations
        lock.lock();

        try
            {
            State stateInitial = getState();
            // Likewise ACTIVE and ROLLINGBACK become ROLLEDBACK without running handleRollback;
            // all other states yield ERROR.
            setState(stateInitial.setRolledback(this));
            assertStateChange(stateInitial);
            }
        finally
            {
            lock.unlock();
            }
        }

    public boolean setCommitVersion(long lVersion)
        {
        Lock lock = m_lock;
        boolean fResult;
        // As in setRollbackOnly, a lock held by another thread makes this give up with false.
        if (! lock.tryLock())
            {
            fResult = false;
            }
        else
            {
            try
                {
                // ACTIVE, COMMITTING and PREPARING store lVersion on the session and return
                // themselves; the result is only compared with ERROR and never passed to setState,
                // so the transaction's state does not change here.
                State state = getState().setCommitVersion(this, lVersion);

                // False both when the lock was busy and when the current state does not accept a
                // commit version.
                fResult = state != State.ERROR;
                }
            finally
                {
                lock.unlock();
                }
            }
        return fResult;
        }

    public void setIsolation(Isolation isolation)
        {
        m_isolation = isolation;
        }

    public Session getSession()
        {
        return m_session;
        }

    public long getTimestamp()
        {
        return getSession().getTimestamp();
        }

    public void setEager(boolean fEager)
        {
        m_fEager = fEager;
        }

    public boolean isEager()
        {
        return m_fEager;
        }

    public void setTimeout(int nSeconds)
        {
        m_nTimeout = nSeconds;
        }

    public int getTimeout()
        {
        return m_nTimeout;
        }

    public void registerStateChangeListener(TransactionStateListener tsListener)
        {
        // The set is a HashSet, so registering an equal listener twice keeps one copy, and
        // listeners are called in the set's iteration order.
        m_setStateListeners.add(tsListener);
        }

    public Isolation getIsolation()
        {
        return m_isolation;
        }

    public TransactionId getXid()
        {
        return m_xid;
        }

    public Status getStatus()
        {
        // Status values correspond 1:1 to State ordinals
        return Status.values()[m_state.ordinal()];
        }

    public boolean isAutoCommit()
        {
        return m_fAutoCommit;
        }

    public boolean isTimedOut()
        {
        // Compares session active time in milliseconds with the timeout converted from seconds:
        // with the default 300, the transaction counts as timed out once active for 300000 ms or
        // more.
        return m_session.getActiveMillis() >= m_nTimeout * 1000;
        }

    private void assertStateChange(State state)
        {
        // Runs after setState, so it checks the state the transition produced while the message
        // reports the state the call started from.
        if (getState() == State.ERROR)
            {
            throw new IllegalStateException("Operation called in illegal state: " + state);
            }
        }

    private void handleCommit()
        {
        Session session = getSession();
        String sService = getContext().getServiceName();

        // dispatch a CommitOperation for each table modified in this transaction
        Set<String> setTables = session.getModifiedTables();

        // One CommitOperation goes out per distinct modified table, e.g. a session that wrote two
        // tables sends two; with no modified tables nothing is sent but the commit is still
        // counted.
        if (! setTables.isEmpty())
            {
            for (String sTable : setTables)
                {
                Operation commitOp = new CommitOperation(sService);

                dispatchOpertation(commitOp, sTable);
                }
            }

        // record the commit in the JMX statistics
        JmxStats jmxStats = LocalMemberState.getMemberState(sService).getJmxStats();
        // The counters belong to the local member state for this service name and are updated only
        // after every dispatch has returned.
        jmxStats.incrementCommitCount();
        jmxStats.incrementTotalTransactionMillis(getSession().getActiveMillis());
        }

    private void handleRollback()
        {
        Session session = getSession();
        // The pending transcript is flushed before the modified tables are read, so the table set
        // is taken from the session after the flush.
        session.flushPendingTranscript();
        Set<String> setTables = session.getModifiedTables();
        String sService = getContext().getServiceName();

        // dispatch a RollbackOperation for each table modified in this transaction
        if (!setTables.isEmpty())
            {
            for (String sTable : setTables)
                {
                Operation rollbackOp = new RollbackOperation(sService);

                dispatchOpertation(rollbackOp, sTable);
                }
            }

        // record the rollback in the JMX statistics
        JmxStats jmxStats = LocalMemberState.getMemberState(sService).getJmxStats();
        // Counted as a rollback whether it came from rollback() or from committing a rollback-only
        // transaction.
        jmxStats.incrementRollbackCount();
        jmxStats.incrementTotalTransactionMillis(session.getActiveMillis());
        }

    protected void dispatchOpertation(Operation op, String sTable)
        {
        // Each operation is stamped with its table and this transaction's xid, and the message
        // carries this transaction as its context, before it goes to the composition manager's
        // "local-director" endpoint.
        op.setTableName(sTable);
        op.setXid(getXid());

        Message msg = new Message(op);

        msg.setContext(this);

        Endpoint endpoint = getContext().getCompositionManager().getEndpoint("local-director");

        endpoint.dispatch(msg);
        }

    protected void handlePrepare()
        {
        // Because this throws, ACTIVE.prepare on this class stops after setting PREPARING and the
        // state stays PREPARING; the method is protected so a subclass can supply a prepare step.
        throw new UnsupportedOperationException("Prepare is only supported for XA transaction branches");
        }

    protected void setState(State state)
        {
        // Every call notifies listeners, including intermediate states such as COMMITTING and
        // calls that leave the state unchanged.
        m_state = state;

        fireStateChangedEvent(getStatus());
        }

    protected State getState()
        {
        return m_state;
        }

    protected ServiceContext getContext()
        {
        return m_context;
        }


    // ----- transaction state machine ------------------------------------

    /**
     * The transaction state machine. Each transition method returns the
     * resulting state; transitions not allowed in a state return
     * {@link #ERROR}. The declaration order matches {@link Status}.
     */
    protected enum State
        {
        /**
         * The initial state.
         */
        ACTIVE
            {
            @Override
            public State prepare(TransactionImpl tx)
                {
                // PREPARING is published before handlePrepare runs; the returned PREPARED is
                // stored by the caller only if handlePrepare returns normally.
                tx.setState(PREPARING);
                tx.handlePrepare();
                return PREPARED;
                }

            @Override
            public State commit(TransactionImpl tx)
                {
                // COMMITTING is visible to listeners while handleCommit dispatches; the returned
                // COMMITTED is what the caller's setState stores afterwards.
                tx.setState(COMMITTING);
                tx.handleCommit();
                return COMMITTED;
                }

            @Override
            public State rollback(TransactionImpl tx)
                {
                tx.setState(ROLLINGBACK);
                tx.handleRollback();
                return ROLLEDBACK;
                }

            @Override
            public State setRollbackOnly(TransactionImpl tx, String sMsg)
                {
                tx.m_sRollbackMsg = sMsg;
                return RB_ONLY;
                }

            @Override
            public State setCommitted()
                {
                return COMMITTED;
                }

            @Override
            public State setRolledback(TransactionImpl tx)
                {
                return ROLLEDBACK;
                }

            @Override
            public State setCommitVersion(TransactionImpl tx, long lVersion)
                {
                // The version goes to the session, and returning this keeps the state as it was.
                tx.getSession().setCommitVersion(lVersion);
                return this;
                }
            },

        /**
         * The state when a commit is occurring.
         */
        COMMITTING
            {
            @Override
            public State setCommitted()
                {
                return ACTIVE.setCommitted();
                }

            @Override
            public State setCommitVersion(TransactionImpl tx, long lVersion)
                {
                tx.getSession().setCommitVersion(lVersion);
                return this;
                }

            @Override
            public State rollback(TransactionImpl tx)
                {
                // A rollback while COMMITTING reruns the full ACTIVE rollback path, dispatching
                // RollbackOperations for the modified tables.
                return ACTIVE.rollback(tx);
                }
            },

        /**
         * The state when a rollback is occurring.
         */
        ROLLINGBACK
            {
            @Override
            public State setRolledback(TransactionImpl tx)
                {
                return ACTIVE.setRolledback(tx);
                }
            },

        /**
         * The state when a prepare is occurring.
         */
        PREPARING
            {
            @Override
            public State rollback(TransactionImpl tx)
                {
                return ACTIVE.rollback(tx);
                }

            @Override
            public State setCommitVersion(TransactionImpl tx, long lVersion)
                {
                tx.getSession().setCommitVersion(lVersion);
                return this;
                }
            },

        /**
         * The state when the transaction is successfully committed.
         */
        COMMITTED
            {
            },

        /**
         * The state when the transaction is successfully rolled back.
         */
        ROLLEDBACK
            {
            },

        /**
         * The state when a prepare was successful.
         */
        PREPARED
            {
            @Override
            public State commit(TransactionImpl tx)
                {
                // A prepared transaction commits through the same path as ACTIVE, including
                // handleCommit.
                return ACTIVE.commit(tx);
                }

            @Override
            public State rollback(TransactionImpl tx)
                {
                return ACTIVE.rollback(tx);
                }
            },

        /**
         * The state when the transaction is flagged rollback-only; any
         * completion attempt rolls the transaction back.
         */
        RB_ONLY
            {
            @Override
            public State commit(TransactionImpl tx)
                {
                // Committing a rollback-only transaction rolls it back instead; commit() then sees
                // ROLLEDBACK and throws RollbackException.
                return ACTIVE.rollback(tx);
                }

            @Override
            public State rollback(TransactionImpl tx)
                {
                return ACTIVE.rollback(tx);
                }

            @Override
            public State prepare(TransactionImpl tx)
                {
                // Preparing a rollback-only transaction also rolls it back rather than calling
                // handlePrepare.
                return ACTIVE.rollback(tx);
                }
            },

        /**
         * The error state.
         */
        ERROR;

        /**
         * These defaults apply to any constant that does not override them; COMMITTED, ROLLEDBACK
         * and ERROR override nothing, so every completion call on them yields ERROR, while
         * setRollbackOnly leaves them unchanged.
         */
        public State commit(TransactionImpl tx)
            {
            return ERROR;
            }

        public State rollback(TransactionImpl tx)
            {
            return ERROR;
            }

        public State prepare(TransactionImpl tx)
            {
            return ERROR;
            }

        public State setRollbackOnly(TransactionImpl tx, String sMsg)
            {
            return this;
            }

        public State setCommitted()
            {
            return ERROR;
            }

        public State setRolledback(TransactionImpl tx)
            {
            return ERROR;
            }

        public State setCommitVersion(TransactionImpl tx, long lVersion)
            {
            return ERROR;
            }
        }

    private void fireStateChangedEvent(Status status)
        {
        // Listeners run synchronously on the thread making the transition, before setState
        // returns.
        for (TransactionStateListener listener : m_setStateListeners)
            {
            listener.stateChanged(status);
            }
        }

    // ----- data members ---------------------------------------------------

    /**
     * The message supplied when the transaction was marked rollback-only.
     */
    private String m_sRollbackMsg;

    /**
     * The transaction's xid
     */
    private TransactionId m_xid;

    /**
     * The session used by this transaction.
     */
    private final Session m_session;

    /**
     * The state of this transaction.
     */
    private State m_state = State.ACTIVE;

    /**
     * The isolation level for this transaction
     */
    private Isolation m_isolation = Isolation.READ_COMMITTED;

    /**
     * <tt>true</tt> if this transaction is running in "auto-commit" mode.
     */
    private final boolean m_fAutoCommit;

    /**
     * <tt>true</tt> if this transaction is eager.
     */
    private boolean m_fEager;

    /**
     * The ServiceContext to which this transaction belongs.
     */
    private ServiceContext m_context;

    /**
     * The number of seconds before this transaction times out.
     */
    private int m_nTimeout = 300;

    /**
     * The set of transaction state listeners.
     */
    private Set<TransactionStateListener> m_setStateListeners = new HashSet<>();

    /**
     * Guards state transitions against concurrent threads.
     */
    private final Lock m_lock = new ReentrantLock();
    }
