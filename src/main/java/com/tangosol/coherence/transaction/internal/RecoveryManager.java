/*
 * Recovers the transactions left in flight when a remote cluster member leaves a transactional
 * service. A member-left event makes initiateRecovery hand a RecoveryHandler to the service
 * context's thread pool. There the handler competes for the departed member through a
 * put-if-absent on the recovery table, then collects the departed member and any members it was
 * itself recovering. For each block id they own, it gathers locked xids per logical table and
 * commits or rolls back each xid, based on the versions table. RecoveryFilter and XidExtractor are
 * serializable helpers that the cache queries use.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.Schema;
import com.tangosol.coherence.transaction.internal.storage.Session;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.Member;
import com.tangosol.net.MemberEvent;
import com.tangosol.net.NamedCache;
import com.tangosol.net.Service;
import com.tangosol.util.Base;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.extractor.IdentityExtractor;
import com.tangosol.util.extractor.KeyExtractor;
import com.tangosol.util.filter.EqualsFilter;
import com.tangosol.util.filter.ExtractorFilter;
import com.tangosol.util.filter.NotFilter;
import com.tangosol.util.filter.PresentFilter;
import com.tangosol.util.processor.ConditionalPut;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RecoveryManager {
    public RecoveryManager() {
    }

    /**
     * Local-member events and events that arrive while the cluster is not running are ignored.
     * Recovery only starts when a ServiceContext is registered under the event's service name.
     */
    public void initiateRecovery(MemberEvent evt) {
        if (!evt.isLocal() && (CacheFactory.getCluster().isRunning())) {
            ServiceContext context = ServiceContext.getContext(evt.getService().getInfo().getServiceName());

            if (context != null) {
                CacheFactory.log(String.format("%s %s", "RecoveryManager - Member Left:",
                        evt.getMember().toString()), 3);
                // The handler, including its two-second sleep, runs on the context's pool thread
                // rather than on the thread that delivered the event.
                context.getThreadPool().execute(new RecoveryHandler(evt, context));
            }
        }
    }

    /**
     * Recovers one departed member. The event and context are set once in the constructor and then
     * read on the pool thread.
     */
    private class RecoveryHandler
            implements Runnable {
        private volatile MemberEvent m_event;
        private volatile ServiceContext m_context;

        private RecoveryHandler(MemberEvent evt, ServiceContext context) {
            m_event = evt;
            m_context = context;
        }

        public void run() {
            // wait briefly before attempting recovery
            try {
                Thread.sleep(2000);

                // Every surviving member may run this for the same departure, but only the one
                // whose put-if-absent succeeds goes on to recover.
                if (attemptToTakeOwnership()) {
                    CacheFactory.log(String.format("%s %s", "Took recovery ownership of member:",
                            m_event.getMember().toString()), 3);

                    Member member = m_event.getMember();
                    XidManager xidmgr = m_context.getXidManager();
                    // The result includes the departed member plus, transitively, every member
                    // whose recovery it had claimed and not yet released.
                    Set<Member> setMembers = getMembersToRecover(member);

                    for (Member m : setMembers) {
                        // get xid blockids for given member
                        Set setBlocks = xidmgr.getBlockIds(m);

                        // Members that have no block ids get no recovery work and keep their
                        // recovery-table entry.
                        if (setBlocks != null) recoverMember(m, setBlocks);
                    }
                }
            }
            catch (Exception e) {
                // Any failure ends the whole pass. Members not yet recovered keep their
                // recovery-table entries, because only recoverMember removes them.
                CacheFactory.log("An exception occurred during recovery: " + e, 2);
                Base.log(e);
            }
        }

        /**
         * Claims ownership by putting the local member as the value under the departed member's
         * key, but only if no entry exists yet. Any exception counts as not owning.
         */
        private boolean attemptToTakeOwnership() {
            boolean fSuccess;

            try {
                Schema schema = m_context.getSchema();
                Member member = m_event.getMember();
                ConditionalPut processor = new ConditionalPut(new NotFilter(PresentFilter.INSTANCE),
                        schema.getLocalMember(), true);
                // ConditionalPut returns null when its put happened. If another member already
                // holds the entry, the filter fails and the existing owner is returned instead, so
                // the result is false.
                fSuccess = schema.getRecoveryTable().invoke(member, processor) == null;
            }
            catch (Exception e) {
                CacheFactory.log(String.format("%s %s : %s", "An exception occurred attempting to take recovery ownership of",
                        m_event.getMember().toString(), e.toString()), 2);
                fSuccess = false;
            }

            return fSuccess;
        }

        /**
         * Transactions are completed before the recovery-table entry is removed. If completion
         * throws, the entry stays claimed.
         */
        private void recoverMember(Member member, Set setBlocks) {
            CacheFactory.log(String.format("%s %s", "Recovering member:", member.toString()),
                    CacheFactory.LOG_DEBUG);

            Map<String, Map<Long, Set<XidSyntheticKey>>> mapVals = getXidsNeedingRecovery(setBlocks);

            completeTransactions(mapVals);

            // release ownership of given member
            m_context.getSchema().getRecoveryTable().remove(member);
        }

        /**
         * Example: A leaves while it owned recovery of B, and B owned C. The table holds B→A and
         * C→B, so recovering A yields {A, B, C}.
         */
        private Set<Member> getMembersToRecover(Member member) {
            Set<Member> set = new HashSet<Member>();

            set.add(member);

            Set<Member> setMembers = getRecoveryOwnership(member);

            // recurse in case we took over responsibility for other failures
            for (Member m : setMembers) {
                set.addAll(getMembersToRecover(m));
            }

            return set;
        }

        /**
         * Finds keys whose value equals the given member, that is, departed members that this
         * member had claimed for recovery.
         */
        private Set<Member> getRecoveryOwnership(Member member) {
            return (Set<Member>) m_context.getSchema().getRecoveryTable().keySet(
                    new EqualsFilter(IdentityExtractor.INSTANCE, member));
        }

        /**
         * Queries the values table of every logical table and keeps only tables that have at least
         * one locked xid. The result maps table name to xid to the locked synthetic keys.
         */
        private Map<String, Map<Long, Set<XidSyntheticKey>>> getXidsNeedingRecovery(Set setBlocks) {
            Service service = m_event.getService();
            String sService = service.getInfo().getServiceName();
            XidManager xidmgr = m_context.getXidManager();
            Schema schema = m_context.getSchema();
            Set<String> setTables = schema.getLogicalTableNames();
            Map<String, Map<Long, Set<XidSyntheticKey>>> mapVals = new HashMap<String, Map<Long, Set<XidSyntheticKey>>>();

            for (String sTable : setTables) {
                TableInfo tbl = new TableInfoImpl(sTable, sService);
                InvocableMap.EntryAggregator agg = xidmgr.getLockedXidsAggregator(tbl);

                NamedCache cache = schema.getValuesTableByName(sTable);
                Filter filter = new RecoveryFilter(sService, setBlocks);
                // The filter narrows entries to keys with a matching block id and a local
                // dependency. The aggregator from XidManager then groups them into an xid-to-keys
                // map.
                Map<Long, Set<XidSyntheticKey>> mapKeys = (Map<Long, Set<XidSyntheticKey>>) cache.aggregate(filter, agg);

                if (mapKeys != null && !mapKeys.isEmpty()) mapVals.put(sTable, mapKeys);
            }

            return mapVals;
        }

        private void completeTransactions(Map<String, Map<Long, Set<XidSyntheticKey>>> mapTableKeys) {
            Service service = m_event.getService();
            String sService = service.getInfo().getServiceName();

            for (Map.Entry<String, Map<Long, Set<XidSyntheticKey>>> oEntry : mapTableKeys.entrySet()) {
                Map<Long, Set<XidSyntheticKey>> mapKeys = oEntry.getValue();
                String sTable = oEntry.getKey();

                for (Map.Entry<Long, Set<XidSyntheticKey>> entry : mapKeys.entrySet())
                    completeTransaction(sService, sTable, entry);
            }
        }

        /**
         * Rebuilds a recovery transaction from the xid's locked keys and finishes it one way or
         * the other. The JMX recovered count is incremented either way.
         */
        private void completeTransaction(String sService,
                                         String sTable,
                                         Map.Entry<Long, Set<XidSyntheticKey>> entry) {
            long lXid = entry.getKey();
            Set<XidSyntheticKey> setKeys = entry.getValue();
            SimpleXid xid = new SimpleXid(lXid);

            Set<Map.Entry<XidSyntheticKey, Long>> setResults = determineEndState(sService, sTable, lXid);
            Session session = new Session();
            session.recordSyntheticKeys(sTable, setKeys);

            Transaction tx = new TransactionImpl(xid, session, true, true, m_context);

            // No versions-table entry for the xid means no commit version was recorded, so the
            // transaction is rolled back.
            if (setResults == null || setResults.isEmpty()) tx.rollback();
            else {
                // Only the first matching entry's value is used as the commit version.
                Map.Entry<XidSyntheticKey, Long> versionEntry = setResults.iterator().next();
                tx.setCommitVersion(versionEntry.getValue());
                tx.commit();
            }

            LocalMemberState.getMemberState(sService).getJmxStats().incrementRecoveredCount();
        }

        /**
         * Selects versions-table entries whose key, read through XidExtractor, has an xid id equal
         * to lXid.
         */
        private Set<Map.Entry<XidSyntheticKey, Long>> determineEndState(String sService,
                                                                        String sTable,
                                                                        long lXid) {
            ServiceContext ctx = ServiceContext.getContext(sService);
            Schema sch = ctx.getSchema();
            NamedCache versions = sch.getVersionsTableByName(sTable);

            XidExtractor xidExtractor = new XidExtractor();
            KeyExtractor keyExtractor = new KeyExtractor(xidExtractor);
            EqualsFilter filter = new EqualsFilter(keyExtractor, lXid);

            return (Set<Map.Entry<XidSyntheticKey, Long>>) versions.entrySet(filter);
        }
    }

    /**
     * Selects values-table entries whose XidSyntheticKey carries an xid in one of the given blocks
     * and that a partition on the evaluating member still depends on.
     */
    public static class RecoveryFilter
            extends ExtractorFilter {
        private Collection m_setBlocks;
        private String m_sService;

        /**
         * The set is created here so that readExternal has a collection to read the block ids
         * into.
         */
        public RecoveryFilter() {
            m_setBlocks = new HashSet();
        }

        public RecoveryFilter(String sService, Set setBlocks) {
            // KeyExtractor with IdentityExtractor hands the entry key itself to evaluateExtracted.
            super(new KeyExtractor(IdentityExtractor.INSTANCE));
            m_sService = sService;
            m_setBlocks = new HashSet(setBlocks);
        }

        /**
         * The cheap block-id set check runs first. The partition dependency lookup through
         * LocalMemberState happens only for xids in a listed block.
         */
        public boolean evaluateExtracted(Object oKey) {
            XidSyntheticKey key = (XidSyntheticKey) oKey;
            SimpleXid xid = (SimpleXid) key.getXid();

            // quick lookup to see if we need to consider the xid
            // for recovery
            if (!m_setBlocks.contains(xid.getBlockId())) return false;

            SyntheticKey synKey = new SyntheticKey(key.getKey());

            // determine if there is a local dependency on the transaction
            return LocalMemberState.getMemberState(m_sService).
                    getLocalPartitionState(synKey.getPartition()).
                    getDependencyManager().containsDependency(xid);
        }

        /**
         * The service name and then the block ids follow the superclass state. readExternal must
         * read them in this same order.
         */
        public void writeExternal(DataOutput out) throws IOException {
            super.writeExternal(out);
            writeObject(out, m_sService);
            writeCollection(out, m_setBlocks);
        }

        public void readExternal(DataInput in) throws IOException {
            super.readExternal(in);
            m_sService = (String) readObject(in);
            // The blocks are read into the set created by the constructor.
            readCollection(in, m_setBlocks, null);
        }

        /**
         * In POF, index 1 holds the service name and index 2 holds the block ids.
         */
        public void writeExternal(PofWriter out) throws IOException {
            super.writeExternal(out);
            out.writeString(1, m_sService);
            out.writeCollection(2, m_setBlocks);
        }

        public void readExternal(PofReader in) throws IOException {
            super.readExternal(in);
            m_sService = in.readString(1);
            in.readCollection(2, m_setBlocks);
        }
    }

    /**
     * Utility extractor to pull out xid values from keys.
     */
    public static class XidExtractor
            implements ValueExtractor, ExternalizableLite, PortableObject {
        /**
         * Returns the xid id of an XidSyntheticKey, or null for any other key or a key without an
         * xid.
         */
        public Object extract(Object oKey) {
            TransactionId xid = null;

            if (oKey instanceof XidSyntheticKey)
                xid = ((XidSyntheticKey) oKey).getXid();

            return (xid == null) ? null : xid.getId();
        }

        /**
         * The extractor has no fields, so its serialized form is empty.
         */
        public void readExternal(DataInput in) throws IOException {
        }

        public void writeExternal(DataOutput out) throws IOException {
        }

        public void readExternal(PofReader in) throws IOException {
        }

        public void writeExternal(PofWriter out) throws IOException {
        }
    }
}
