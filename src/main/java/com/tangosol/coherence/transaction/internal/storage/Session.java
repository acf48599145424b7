package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.coherence.transaction.internal.Transcript;
import com.tangosol.coherence.transaction.internal.TranscriptImpl;
import com.tangosol.coherence.transaction.internal.operation.Operation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
* The Session class is responsible for maintaining all state for any
* one client side request.
*/
public class Session
    {
    /**
    * Return minimum monotonic read version
    */
    public long getMinimumMonotonicReadVersion()
        {
        return m_lMinMonotonicReadVersion;
        }

    /**
    * Set minimum monotonic read version
    *
    * @param lMinMonotonicReadVersion the minimum monotonic version
    */
    public void setMinimumMonotonicReadVersion(long lMinMonotonicReadVersion)
        {
        m_lMinMonotonicReadVersion = lMinMonotonicReadVersion;
        }

    /**
    * Add an operation to this session.
    * 
    * @param op the operation to add to the session
    */
    public void queueOperation(Operation op)
        {
        // Only the first mutating operation of a session, seen while no table is yet recorded as
        // modified, bumps the active count and stamps the start time. Later mutations find a
        // non-empty table set and skip this, so each session is counted once.
        if (op.isMutating() && getModifiedTables().isEmpty())
            {
            String sServiceName = op.getServiceName();
            LocalMemberState lms = LocalMemberState.getMemberState(sServiceName);
            JmxMemberStats stats = lms.getJmxStats();
            stats.incrementActiveCount();
            // The stamp must be set before the operation is queued. Otherwise getActiveMillis
            // would keep returning 0 for a session that is already mutating.
            setTimestamp(System.currentTimeMillis());
            }
        // Every operation is queued, mutating or not, so hasWorkBeenDone also sees read-only work.
        m_transcriptPending.addOperation(op);
        }

    /**
    * Record the synthetic keys that have been modified in a table by this
    * transaction.
    *
    * @param sTable    table that was updated
    * @param setSynKeys original keys that have been updated
    */
    public void recordSyntheticKeys(String sTable, Set<XidSyntheticKey> setSynKeys)
        {
        // A null set is ignored and leaves no entry. An empty set still creates an entry for the
        // table, which then counts as modified and makes hasMutations true.
        if (setSynKeys != null)
            {
            Set<XidSyntheticKey> keys = m_mapSyntheticKeys.get(sTable);
            if (keys == null)
                {
                keys = new HashSet<XidSyntheticKey>();
                m_mapSyntheticKeys.put(sTable, keys);
                }
            // The keys accumulate per table across calls; duplicates collapse in the set.
            keys.addAll(setSynKeys);
            }
        }

    /**
    * Return the modified tables that have been recorded as part of the 
    * Session.  This set includes the tables with recorded synthetic keys
    * and the tables modified by pending operations.
    *
    * @return  the set of modified tables in this session.
    */
    public Set<String> getModifiedTables()
        {
        // A new set is built on each call, so callers may change it without touching session
        // state.
        Set<String> setTables = new HashSet<String>(getSyntheticKeyMap().keySet());
        setTables.addAll(m_transcriptPending.getModifiedTables());
        return setTables;
        }

    /**
    * Does this Session have any mutations which need to be processed by
    * version management.
    *
    * @return true if the Session has previously mutated data
    */
    public boolean hasMutations()
        {
        // Only recorded synthetic keys count here. Pending mutating operations that have not been
        // recorded make getModifiedTables non-empty but leave this false.
        return getSyntheticKeyMap().size() > 0;
        }

    /**
    * Return true if work has been done in this session.
    *
    * @return true if there are any pending or flushed operations
    */
    public boolean hasWorkBeenDone()
        {
        return m_transcriptPending.getOperations().size() > 0
                || getFlushedTranscript().getOperations().size() > 0;
        }

    /**
    * This data map stores information about modified synthetic keys
    * which need to be committed.
    *
    * @return the key map between tables and synthetic keys
    */
    public Map<String, Set<XidSyntheticKey>> getSyntheticKeyMap()
        {
        return m_mapSyntheticKeys;
        }

    /**
    * Returns the currently flushed operations contained in this
    * session context.
    *
    * @return the current transcript containing flushed operations
    */
    public Transcript getFlushedTranscript()
        {
        return m_transcriptFlushed;
        }

    /**
    * Adds the operations contained in the pending transcript to the 
    * flushed transcript and returns the pending transcript stored
    * in this session.
    */
    public Transcript flushPendingTranscript()
        {
        Transcript t = m_transcriptPending;
        // replace rather than clear, so the returned transcript stays intact
        m_transcriptPending = new TranscriptImpl();
        // The flushed transcript keeps every operation flushed so far. The returned pending
        // transcript holds only the operations queued since the last flush.
        m_transcriptFlushed.addOperations(t.getOperations());
        return t;
        }

    /**
    * This method is used to track updates to the read version
    *
    * @param lVersion the read version that this session uses
    */
    public void setReadVersion(long lVersion)
        {
        m_lReadVersion = lVersion;        
        }
    
    /**
    * This method is used to fetch the read version of a given Session object.
    * 
    * @return the read version
    */
    public long getReadVersion()
        {
        return m_lReadVersion;
        }

    /**
    * This method is used to set the commit version of a session.  The
    * commit version never decreases; the greater of the current and the
    * supplied version is kept.
    *
    * @param lVersion the commit version
    */
    public void setCommitVersion(long lVersion)
        {
        // With the initial value of -1, any non-negative version replaces it. For example, the
        // sequence 5, 3 leaves 5.
        m_lCommitVersion = Math.max(m_lCommitVersion, lVersion);
        }
    
    /**
    * Fetch the commit version of a Session object.
    *
    * @return this Session's current commit version
    */
    public long getCommitVersion()
        {
        return m_lCommitVersion;
        }

    /**
    * This method is used to track updates to the timestamp
    *
    * @param lTimestamp the timestamp of the session
    */
    public void setTimestamp(long lTimestamp)
        {
        m_lTimestamp = lTimestamp;
        }
    
    /**
    * This method is used to fetch the timestamp of a given Session object.
    *
    * @return the timestamp of the session
    */
    public long getTimestamp()
        {
        return m_lTimestamp;
        }

    /**
    * This method is used to calculate the number of milliseconds that a 
    * Session has been active.
    *
    * @return the active time of the session, or 0 if no timestamp is set
    */
    public long getActiveMillis()
        {
        long lTimeStamp = getTimestamp();
        // A timestamp of 0 means no mutating operation has been queued yet. The timestamp is read
        // a second time here, so it may differ from lTimeStamp if another thread changes it in
        // between.
        return lTimeStamp == 0L 
               ? 0L
               : System.currentTimeMillis() - getTimestamp();
        }    

    /**
    * This contains state information that is passed back and forth to the
    * client.
    *
    * @return the client data of the session
    */
    public Map<String, Map<?,?>> getClientData()
        {
        return m_mapClientData;
        }

    // ----- data memebers ------------------------------------------------

    /**
    * The minimum monotonic read version - a session specific value.
    */
    private long m_lMinMonotonicReadVersion;

    /**
    * The time stamp of the initial mutating operation of the current Session object.
    */
    private long m_lTimestamp;

    /**
    * This keeps track of all flushed operations in the current Session.
    */
    private Transcript m_transcriptFlushed = new TranscriptImpl();

    /**
    * This keeps track of all non-flushed operations in the current Session.
    */
    private Transcript m_transcriptPending = new TranscriptImpl();

    /**
    * The current read version, which the Session is operating under.
    */
    private long m_lReadVersion = -1;

    /**
    * The current commit version.
    */
    private long m_lCommitVersion = -1;

    /**
    * This data map stores information about modified synthetic keys
    * and table names which need to be committed.
    */
    protected Map<String, Set<XidSyntheticKey>> m_mapSyntheticKeys =
         new ConcurrentHashMap<String, Set<XidSyntheticKey>>();

    /**
    * This map stores all of the state which is round-tripped between
    * the client and the servers.
    */
    private Map<String, Map<?,?>> m_mapClientData = new HashMap<String, Map<?,?>>();
    }
