package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.internal.storage.FixedPartitionKey;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.LocalPartitionState;
import com.tangosol.coherence.transaction.internal.storage.PartitionIdentity;
import com.tangosol.coherence.transaction.internal.storage.Schema;
import com.tangosol.coherence.transaction.internal.storage.VersionDependencyManager;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.Member;
import com.tangosol.net.MemberEvent;
import com.tangosol.net.MemberListener;
import com.tangosol.net.NamedCache;
import com.tangosol.net.PartitionedService;
import com.tangosol.net.Service;
import com.tangosol.util.Base;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapListener;
import com.tangosol.util.aggregator.AbstractAggregator;
import com.tangosol.util.extractor.IdentityExtractor;
import com.tangosol.util.extractor.KeyExtractor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
* Manages bookkeeping activities needed by the transaction service in a cluster.
*
* The VersionManager manages the fetching of the partition versions by members and the determining the consistent read
* version for the cluster.
*/
public class VersionManager
        implements Runnable, MemberListener
    {
    /**
    * {@inheritDoc}
    */
    public void memberJoined(MemberEvent evt)
        {
        // Initialization runs on every join event, not only the local one, because the first event
        // seen may come from another member; the double-checked guard inside makes repeat calls
        // cheap.
        ensureInitialized(evt.getService());

        Member newMember = evt.getMember();
        // Only the local member joining starts the loop, so each member runs at most one version
        // manager thread for this service.
        if (newMember.equals(m_localMember))
            {
            // The check and the start happen under the monitor so two concurrent join events
            // cannot both see "not running" and submit the runnable twice.
            synchronized (this)
                {
                if (!isRunning())
                    {
                    start();
                    }
                }
            }
        }

    /**
    * {@inheritDoc}
    */
    public void memberLeft(MemberEvent evt)
        {
        Member leftMember = evt.getMember();
        if (leftMember.equals(m_localMember))
            {
            // Clearing the run flag ends the loop after its current pass; it also clears the
            // listener flag so a later restart registers the listener again.
            stop();
            // This interrupts the thread delivering the event, which is not necessarily the
            // version manager thread; the loop also checks the run flag it has just cleared.
            Thread.currentThread().interrupt();
            }
        }

    /**
    * {@inheritDoc}
    */
    public void memberLeaving(MemberEvent evt)
        {
        }

    /**
    * {@inheritDoc}
    */
    public void run()
        {
        CacheFactory.log("Started version manager", CacheFactory.LOG_INFO);

        // The consistent read version is kept locally across passes so it can only move forward;
        // -1 makes the first senior pass read the published value from the cache.
        SessionManager sessionManager = m_serviceContext.getSessionManager();
        // note lCRVersion starts as -1 which means it has not been initialized!
        long lCRVersion = -1;

        while (shouldThreadContinue())
            {
            try
                {
                // Until some member is ownership enabled there is no storage to aggregate over or
                // to listen on, so the pass does nothing but sleep.
                if (hasOwnershipEnabledMembers())
                    {
                    // register the map listener in the first iteration we see ownership enabled members
                    ensureListenerRegistered();
                    // Only the owner of the "KEY" entry aggregates and publishes, so a single
                    // member writes the versions at a time; ownership can move, and the new owner
                    // reloads its start value from the cache only if its local value is still -1.
                    if (isVersionSenior())
                        {
                        lCRVersion = aggregateConsistentReadVersion(lCRVersion);
                        }

                    // Session management runs on every member on each pass, whether or not it is
                    // senior.
                    sessionManager.doSessionManagement();
                    }
                }
            catch (Exception e)
                {
                // Any failure is logged and the loop carries on, so one bad pass such as a
                // repartition mid-aggregation does not stop version publishing.
                CacheFactory.log("Transaction Version Manager caught exception: " + e,
                  CacheFactory.LOG_WARN);
                Base.log(e);
                }

            // The pause of about 500 ms between passes bounds how quickly a new consistent read
            // version can be published.
            sleep();
            }

        // Cleared only after the loop exits, so isRunning stays true until the thread has really
        // finished.
        m_fStarted = false;
        }

    /**
    * Determines if the version manager should be the senior version manager responsible for aggregating the
    * version information for the cluster and publishing them back to the version cache.
    *
    * @return true iff this member owns the version key.
    */
    private boolean isVersionSenior()
        {
        // Seniority follows partition ownership of the fixed "KEY" entry rather than member age,
        // so it moves with repartitioning.
        return m_localMember.equals(m_service.getKeyOwner("KEY"));
        }

    /**
    * Determine if the thread should continue running the main loop.
    *
    * @return iff the main thread loop should continue.
    */
    private boolean shouldThreadContinue()
        {
        // Any one of these ends the loop: a stop signal, an interrupt of this thread, or the
        // cluster no longer running.
        return m_fRun && !Thread.currentThread().isInterrupted() && CacheFactory.getCluster().isRunning();
        }

    /**
    * Register a map listener with the version manager table to receive notification of version
    * changes to the versions table.
    */
    private void ensureListenerRegistered()
        {
        // This flag is not synchronized; it is only read and set from the version manager thread,
        // apart from the reset in stop.
        if (!m_fListenerRegistered)
            {
            VersionListener versionListener = new VersionListener(m_serviceContext.getServiceName());
            // Listening on the single "KEY" entry with full events (lite is false) gives the
            // listener the new long[] value, which every member copies into its local state.
            m_schema.getVersionManagerTable().addMapListener(versionListener, "KEY", false);
            m_fListenerRegistered = true;
            }
        }

    /**
    * Start the thread used by the version manager.
    */
    private void start()
        {
        // Set before submitting the runnable so a second join event arriving under the same lock
        // sees it as running.
        m_fStarted = true;
        m_fRun     = true;
        m_serviceContext.getThreadPool().execute(this);
        }

    /**
    * Signal the thread to stop running.
    */
    private void stop()
        {
        m_fRun             = false;
        m_fListenerRegistered = false;
        }

    /**
    * Aggregate the CR versions for the cluster.
    *
    * @param lCRVersion  the current CR version for the cluster
    *
    * @return  the new CR version.
    */
    private long aggregateConsistentReadVersion(long lCRVersion)
        {
        NamedCache versionCache = m_schema.getVersionManagerTable();

        lCRVersion = ensureVersionInitialized(lCRVersion, versionCache);

        // The result is {minimum last stable version, maximum current write version} across the
        // selected partition keys; see VersionAggregator.
        long[] laVersion = (long[]) versionCache.aggregate(getVersionAggregationKeys(), new VersionAggregator(m_serviceContext.getServiceName()));

        // The consistent read version never moves backwards: if a partition reports a lower stable
        // version, for example 7 when the value held is 9, index 0 is overwritten with 9 before
        // publishing.
        if (lCRVersion < laVersion[0])
            {
            // the "latest stable version" aggregated has advanced beyond our local variable
            lCRVersion = laVersion[0];
            }
        else
            {
            // otherwise it has not moved, so keep the current CR version
            laVersion[0] = lCRVersion;
            }

        // Publishing to "KEY" fires the VersionListener on every member, including this one, which
        // updates the local read and write versions.
        versionCache.put("KEY", laVersion);

        return lCRVersion;
        }

    /**
    * Fetch the list of the synthetic keys that will be used in aggregating the version table.
    *
    * @return The set of keys used to aggregate.
    */
    private Set<FixedPartitionKey> getVersionAggregationKeys()
        {
        // Partition keys are computed once and cached; a later change in partition count would not
        // be picked up.
        if (m_setPartitions == null)
            {
            // grab all the valid partition keys once
            m_setPartitions = m_schema.getPartitionSetKeys();
            }

        return m_setPartitions;
        }

    /**
    * Ensure the version manager is initialized prior to reading the table.
    *
    * @param lCRVersion    the current CR version
    * @param versionCache  the version cache
    *
    * @return  the current CR version for the cluster.
    */
    private long ensureVersionInitialized(long lCRVersion, NamedCache versionCache)
        {
        // Only the first senior pass reads the cache; after that the local value is authoritative.
        // An absent entry starts the version at 0.
        if (lCRVersion == -1)
            {
            Object oVersions = versionCache.get("KEY");
            if (oVersions == null)
                {
                lCRVersion = 0;
                }
            else
                {
                // Index 0 of the published array is the consistent read version and index 1 the
                // current write version.
                lCRVersion = ((long[])oVersions)[0];
                }
            }
        return lCRVersion;
        }


    /**
    * Determine if there are ownership enabled members in the cluster yet
    *
    * @return true if there are ownership enabled members
    */
    private boolean hasOwnershipEnabledMembers()
        {
        Set setOEMembers = m_service.getOwnershipEnabledMembers();

        // A null or empty set means no storage-enabled members yet.
        return setOEMembers != null && setOEMembers.size() > 0;
        }

    /**
    * Determine if the version manager is running.
    *
    * @return true iff the thread is running
    */
    public boolean isRunning()
        {
        return m_fStarted;
        }

    /**
    * Sleep for a moment.
    */
    private void sleep()
        {
        try
            {
            Thread.sleep(500);
            }
        catch (InterruptedException e)
            {
            // The interrupt is consumed here and only logged, so the loop's isInterrupted check
            // will not see it; the run flag or cluster state has to end the loop.
            CacheFactory.log("VersionManager sleep interrupted", CacheFactory.LOG_INFO);
            }
        }

    /**
    * Ensure that the version manager is initialized.
    *
    * @param service   the service on which this member has joined
    */
    private void ensureInitialized(Service service)
        {
        if (m_localMember == null)
            {
            synchronized (this)
                {
                // This is double-checked locking on the volatile member field; it is assigned
                // last, after service, context and schema are set, so a non-null member means the
                // rest are ready.
                if (m_localMember == null)
                    {
                    m_service        = (PartitionedService) service;
                    m_serviceContext = ServiceContext.getContext(m_service.getInfo().getServiceName());
                    // If no context exists yet for the service, the member stays null and
                    // initialization is tried again on the next event.
                    if (m_serviceContext != null)
                        {
                        m_schema      = m_serviceContext.getSchema();
                        m_localMember = m_schema.getLocalMember();
                        }
                    }
                }
            }
        }

    // ------------------------ inner class: version listener ----------------

    /**
    * Version change map listener.
    */
    private static class VersionListener
            implements MapListener
        {
        /**
        * Construct the version listener.
        */
        public VersionListener(String sService)
            {
            // The member state is looked up once by service name and kept for the listener's
            // lifetime.
            m_lms  = LocalMemberState.getMemberState(sService);
            }

        /**
        * Invoked when an entry is deleted.
        *
        * @param evt  The map event
        */
        public void entryDeleted(MapEvent evt)
            {
            }

        /**
        * Invoked when an entry is inserted.
        *
        * @param evt  the map event
        */
        public void entryInserted(MapEvent evt)
            {
            updateLocalMemberState(evt);
            }

        /**
        * Invoked when an entry is updated.
        *
        * @param evt  the map event
        */
        public void entryUpdated(MapEvent evt)
            {
            updateLocalMemberState(evt);
            }

        /**
        * Update the local member state with the current read and write values.
        *
        * @param evt  the event with the updated pair of values.
        */
        private void updateLocalMemberState(MapEvent evt)
            {
            // The published value is always a two-element long[]: index 0 is the consistent read
            // version, index 1 the current write version.
            long[] laVersions = (long[]) evt.getNewValue();
            m_lms.setConsistentReadVersion(laVersions[0]);
            m_lms.setCurrentWriteVersion(laVersions[1]);
            }

        // ---- data members ----------------------------------------------------

        /**
        * The local member state that is updated with the versions.
        */
        private LocalMemberState m_lms;
         }


    /**
    * Aggregator that fetches the version information from all the local members.
    */
    public static class VersionAggregator extends AbstractAggregator
            implements ExternalizableLite, PortableObject
        {
        /**
        * Construct the aggregator.
        */
        public VersionAggregator()
            {
            }

        /**
        * Construct aggregator.
        *
        * @param sService  the service name for this aggregator
        */
        public VersionAggregator(String sService)
            {
            // Extracting the key itself makes process receive each partition key, not a cached
            // value.
            super(new KeyExtractor(IdentityExtractor.INSTANCE));
            m_sService = sService;
            }

        /**
        * Initialise the current aggregation, it doesn't actually aggregate anything here. Instead it processes
        * all the keys each represent the node state for the cluster.
        *
        * @param fFinal  determines if the initialisation is occurring on the final collation or not.
        *
        * @see  com.tangosol.util.aggregator.AbstractAggregator#init(boolean)
        */
        protected void init(boolean fFinal)
            {
            }

        /**
        * Aggregate the synthetic partition version number.
        * <p>
        * The min-max approach fetches all the versions and "collapses" them into a single min-max pair. Logically, the
        * minimum "stable" version and the maximum version are all that is needed. After all the process calls are
        * completed, the results are the min-max pair for the stable version and the in flight or max version for a node.
        *
        * @param oKey    the partition key to process
        * @param fFinal  true when the method is called on the final aggregation
        */
        @Override
        protected void process(Object oKey, boolean fFinal)
            {
            PartitionIdentity     key       = (PartitionIdentity) oKey;
            int                   iPartition  = key.getPartition();

            // Runs on the storage member that owns the key, so it reads that member's local
            // partition state; this ensures the state exists even for a partition that has seen no
            // transactions.
            LocalMemberState      lms      = LocalMemberState.getMemberState(m_sService);
            LocalPartitionState   lps      = lms.ensureLocalPartitionState(iPartition);
            VersionDependencyManager vdm      = lps.getDependencyManager();

            // The write version is member-wide, so it is the same for every partition this member
            // processes; only the stable version differs by partition.
            compareVersions(m_laVersions, vdm.getLastStableVersion(), lms.getCurrentWriteVersion());
            }

        /**
        * Aggregate the results from all the batches. Each partial result is a pair of the minimum stable version
        * and the maximum current version; these are collapsed into a single pair.
        *
        * @param collResults  collection of all results
        *
        * @see  com.tangosol.util.aggregator.AbstractAggregator#aggregateResults(Collection)
        */
        @Override
        public Object aggregateResults(Collection collResults)
            {
            // init is empty here, so this call has no effect; the collated result starts from its
            // own fresh array.
            init(true);

            // These starting values make any real result replace both slots; if there are no
            // results, {Long.MAX_VALUE, -1} is returned unchanged.
            long[] laAggregatedVersions = new long[] {Long.MAX_VALUE, -1L};
            // we have no stable version or current version yet have they have not been captured from the cluster
            for (Iterator iter = collResults.iterator(); iter.hasNext();)
                {
                long[] laVersions = (long[]) iter.next();
                // Each partial result is one member's {min stable, max write} pair, folded with
                // the same min/max rule as process.
                compareVersions(laAggregatedVersions, laVersions[0], laVersions[1]);
                }
            return laAggregatedVersions;
            }

        /**
        * Concrete aggregators will implement this method in order to calculate a final result. The result of the
        * aggregation will be exposed to external callers via each of the corresponding methods on the InvocableMap
        * API.
        *
        * @param fFinal  determines if the initialisation is occurring on the final collation or not.
        *
        * @return  the final result of the aggregation
        */
        @Override
        protected Object finalizeResult(boolean fFinal)
            {
            // The running array is returned as is; the field starts as {Long.MAX_VALUE, -1} and is
            // never reset because init does nothing.
            return m_laVersions;
            }

        /**
        * <p>Compare two pairs of versions from the supplied long[] to the lStableVersion and lCurrentVersion and update
        * the long[] with the correct values - the [0] is the smallest and the [1] is the largest.
        *
        * @param laVersions          update the the version in this long[] - must be a [2]
        * @param lStableVersion   new stable version for this node
        * @param lCurrentVersion  new in-flight version for this node
        */
        private void compareVersions(long[] laVersions, long lStableVersion, long lCurrentVersion)
            {
            // Index 0 keeps the smallest stable version seen and index 1 the largest write
            // version, for example pairs (5,9) and (3,7) fold to (3,9).
            if (lStableVersion < laVersions[0])
                {
                laVersions[0] = lStableVersion;
                }

            if (lCurrentVersion > laVersions[1])
                {
                laVersions[1] = lCurrentVersion;
                }
            }

        // ---- ExternalizableLite interface ----------------------------------

        /**
        * {@inheritDoc}
        */
        public void readExternal(DataInput in) throws IOException
            {
            super.readExternal(in);
            // The service name is written after the base aggregator state, and reads must follow
            // the same order.
            m_sService = (String) ExternalizableHelper.readObject(in);
            }

        /**
        * {@inheritDoc}
        */
        public void writeExternal(DataOutput out) throws IOException
            {
            super.writeExternal(out);
            ExternalizableHelper.writeObject(out, m_sService);
            }

        // ---- PortableObject interface --------------------------------------

        /**
        * {@inheritDoc}
        */
        public void readExternal(PofReader in) throws IOException
            {
            super.readExternal(in);
            // POF index 10 is chosen to stay clear of indexes the base aggregator may use.
            m_sService = in.readString(10);
            }

        /**
        * {@inheritDoc}
        */
        public void writeExternal(PofWriter out) throws IOException
            {
            super.writeExternal(out);
            out.writeString(10, m_sService);
            }

        // ---- data members --------------------------------------------------

        /**
        * Array for long's - persisted between invocations to aggregate the value from multiple entries
        */
        private long[] m_laVersions = new long[] {Long.MAX_VALUE, -1};

        /**
        * Name of the service for this aggregator.
        */
        private String m_sService;
         }

    // ----- data members

    /**
    * Flag indicating whether or not the version manager is running.
    */
    private volatile boolean m_fStarted = false;

    /**
    * Running flag, while true the thread loop continues.
    */
    private volatile boolean m_fRun = true;

    /**
    * The local member.
    */
    private volatile Member m_localMember;

    /**
    * The partitioned service.
    */
    private volatile PartitionedService m_service;

    /**
    * The represented service context.
    */
    private ServiceContext m_serviceContext;

    /**
    * The service schema scoped to this version manager.
    */
    private Schema m_schema;

    /**
    * Flag indicating whether or not the version listener is registered.
    */
    private volatile boolean m_fListenerRegistered;

    /**
    * The set of partition keys used to aggregate the version information.
    */
    private volatile Set<FixedPartitionKey> m_setPartitions = null;
    }
