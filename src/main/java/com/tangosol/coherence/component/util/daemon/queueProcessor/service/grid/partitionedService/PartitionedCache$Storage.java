/*
 * Holds one named cache's data on a storage member of a partitioned cache service: the primary
 * backing map (the resource map), an optional backup map, a per-partition key index, leases,
 * listener registrations, triggers and indexes. Client operations (get, put, remove, invoke,
 * invokeAll, query, clear) obtain an EntryStatus and BinaryEntry per key from the service's
 * resource coordinator, and the post* methods then write the change into the resource map. The
 * primary listener feeds the resulting backing-map events to onBackingMapEvent, which queues them
 * on the coordinator's event fabric or defers them while the partition is locked for transfer;
 * prepareDispatch later turns an event into MapEvent messages for listening members. Partition
 * methods (movePartition, releasePartition, the insert*Transfer methods) shift data, leases and
 * key listeners between primary and backup maps. setCacheName builds the maps once, on the service
 * thread, after construction; invalidate tears them down.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.Util;
import com.tangosol.coherence.component.net.Lease;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.MemberSet;
import com.tangosol.coherence.component.net.message.MapEventMessage;
import com.tangosol.coherence.component.net.message.SimpleResponse;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$Response;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$PartitionControl;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$TransferControl$TransferIterator;
import com.tangosol.io.WriteBuffer;
import com.tangosol.net.BackingMapManager;
import com.tangosol.net.DefaultConfigurableCacheFactory;
import com.tangosol.net.cache.CacheEvent;
import com.tangosol.net.cache.CacheMap;
import com.tangosol.net.cache.ConfigurableCacheMap;
import com.tangosol.net.cache.ReadWriteBackingMap;
import com.tangosol.net.management.Registry;
import com.tangosol.net.partition.PartitionAwareBackingMap;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.net.partition.PartitionSplittingBackingMap;
import com.tangosol.run.component.EventDeathException;
import com.tangosol.util.AtomicCounter;
import com.tangosol.util.Base;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryWriteBuffer;
import com.tangosol.util.ClassHelper;
import com.tangosol.util.Converter;
import com.tangosol.util.ConverterCollections;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.Filter;
import com.tangosol.util.ImmutableArrayList;
import com.tangosol.util.ImmutableMultiList;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.InvocableMapHelper;
import com.tangosol.util.ListMap;
import com.tangosol.util.LiteSet;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapEventTransformer;
import com.tangosol.util.MapIndex;
import com.tangosol.util.MapListener;
import com.tangosol.util.MapTrigger;
import com.tangosol.util.NullImplementation;
import com.tangosol.util.ObservableMap;
import com.tangosol.util.SafeHashMap;
import com.tangosol.util.SafeHashSet;
import com.tangosol.util.SafeLinkedList;
import com.tangosol.util.SegmentedConcurrentMap;
import com.tangosol.util.SegmentedHashMap;
import com.tangosol.util.SimpleMapIndex;
import com.tangosol.util.SubSet;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.WrapperException;
import com.tangosol.util.WrapperObservableMap;
import com.tangosol.util.comparator.EntryComparator;
import com.tangosol.util.comparator.SafeComparator;
import com.tangosol.util.extractor.IndexAwareExtractor;
import com.tangosol.util.filter.AlwaysFilter;
import com.tangosol.util.filter.IndexAwareFilter;
import com.tangosol.util.filter.LimitFilter;
import com.tangosol.util.internal.BMEventFabric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class PartitionedCache$Storage
        extends Util {
    /**
     * Event type marker with no event.
     */
    public static final int EVENT_NONE = 0;
    /**
     * Levels returned by getListenerType, ordered from none to heavy; postPut and postRemove may
     * skip reading the old value only at LITE or NONE.
     */
    public static final int LISTEN_CONDITIONAL = 2;
    public static final int LISTEN_HEAVY = 3;
    public static final int LISTEN_LITE = 1;
    public static final int LISTEN_NONE = 0;
    /**
     * Query kinds passed to query: KEYS yields keys, ENTRIES, INVOKE and AGGREGATE yield read-only
     * BinaryEntry objects, and the kind decides whether values are loaded before the entry is
     * built.
     */
    public static final int QUERY_AGGREGATE = 4;
    public static final int QUERY_ENTRIES = 2;
    public static final int QUERY_INVOKE = 3;
    public static final int QUERY_KEYS = 1;
    /**
     * Child component classes by name, filled by __initStatic and used by _newChild to build
     * BackingManager, DeferredEvent, PrimaryListener and the others.
     */
    private static ListMap __mapChildren;
    /**
     * Shared marker instance stored as a put or remove result when the old value was not read but
     * the entry is known to have existed.
     */
    public static final Binary BINARY_EXISTS;
    /**
     * Backup-side key listeners: binary key to a map of member to Boolean lite flag, created
     * lazily by ensureBackupKeyListenerMap.
     */
    private transient Map __m_BackupKeyListenerMap;
    /**
     * Leases for keys held as backup, keyed by resource key; created in onInit only when the
     * service has backups.
     */
    private Map __m_BackupLeaseMap;
    private Map __m_BackupMap;
    /**
     * Created as an empty SafeHashSet in __init.
     */
    private Set __m_BackupResendKeys;
    /**
     * Id copied into every event message built by prepareEventMessage.
     */
    private long __m_CacheId;
    private String __m_CacheName;
    /**
     * Backup listeners keyed by identity, created lazily by getConfiguredBackupListeners.
     */
    private transient Map __m_ConfiguredBackupListeners;
    /**
     * Converts a key from object form to internal Binary; set in onInit from the backing map
     * context and used when a transformer rewrites an event key.
     */
    private transient Converter __m_ConverterKeyDown;
    /**
     * Converts internal values to object form; used as both key and value converter for events
     * built in createConverterEvent.
     */
    private transient Converter __m_ConverterUp;
    /**
     * Converts object values to internal Binary, for processor results and transformed event
     * values.
     */
    private transient Converter __m_ConverterValueDown;
    /**
     * Created as a ConcurrentHashMap in __init.
     */
    private ConcurrentMap __m_EntryStatusMap;
    /**
     * Member to a map of filter to Set of Long filter ids; built by addListener, pruned by
     * removeListener and validateListeners, read by prepareDispatch.
     */
    private Map __m_FilterIdMap;
    /**
     * Extractor to the comparator used by its index (null when unordered); always created just
     * before the index map in ensureIndexMap.
     */
    private Map __m_IndexExtractorMap;
    /**
     * Extractor to MapIndex; volatile so the double-checked creation in ensureIndexMap publishes a
     * fully built map to other threads.
     */
    private volatile Map __m_IndexMap;
    /**
     * Primary key listeners: binary key to a map of member to Boolean lite flag; entries are
     * removed once their member map is empty.
     */
    private Map __m_KeyListenerMap;
    /**
     * Leases on primary keys, keyed by resource key; lock and unlock keep at most one lease per
     * key.
     */
    private Map __m_LeaseMap;
    /**
     * True while at least one filter listener was registered as non-lite; addListener sets it and
     * removeListener recomputes it.
     */
    private transient boolean __m_ListenerHeavy;
    /**
     * Filter listeners: filter to a map of member to Boolean lite flag; a null filter key matches
     * every event in prepareDispatch.
     */
    private transient Map __m_ListenerMap;
    /**
     * Per-partition key mirror used when the resource map is not partition-aware; each partition
     * map holds key to key and is maintained by updateKeyIndex.
     */
    private PartitionAwareBackingMap __m_PartitionedKeyIndex;
    /**
     * Lock requests waiting on a held lease; every read or change synchronizes on the list itself.
     */
    private List __m_PendingLockRequest;
    /**
     * Set from isPutAllOptimized when the backup map is built; when true single puts into the
     * backup map go through putAll.
     */
    private boolean __m_PreferPutAllBackup;
    /**
     * Set from isPutAllOptimized when the resource map is built; when true, puts that need no old
     * value go through putAll.
     */
    private boolean __m_PreferPutAllPrimary;
    private transient MapListener __m_PrimaryListener;
    /**
     * Created as a SegmentedConcurrentMap in __init.
     */
    private com.tangosol.util.ConcurrentMap __m_ResourceControlMap;
    /**
     * Primary backing map: an unmodifiable empty map after onInit, the manager's map after
     * setCacheName, and EMPTY_MAP after invalidate.
     */
    private Map __m_ResourceMap;
    /**
     * Count of event messages built by prepareEventMessage since the last resetStats.
     */
    private long __m_StatsEventsDispatched;
    /**
     * Incremented for synthetic deletes seen on the primary owner in doBackingMapEvent.
     */
    private transient AtomicCounter __m_StatsEvictions;
    /**
     * Incremented per insert event and per entry moved in, decremented per entry moved or released
     * out.
     */
    private transient AtomicCounter __m_StatsInserts;
    private long __m_StatsListenerRegistrations;
    private transient AtomicCounter __m_StatsRemoves;
    /**
     * Single reusable entry created lazily by getTempBinaryEntry and reset for each event that
     * only updates indexes.
     */
    private transient PartitionedCache$Storage$BinaryEntry __m_TempBinaryEntry;
    /**
     * Null while no trigger is registered, so processTriggers can skip work with a single null
     * check.
     */
    private transient Set __m_TriggerSet;
    /**
     * True from __init until invalidate.
     */
    private boolean __m_Valid;

    /**
     * Builds and initialises a detached instance with no name or parent.
     */
    public PartitionedCache$Storage() {
        this(null, null, true);
    }

    /**
     * The superclass is always told not to initialise, so __init runs here at most once and only
     * when fInit is true.
     */
    public PartitionedCache$Storage(String sName, Component compParent, boolean fInit) {
        super(sName, compParent, false);
        if (fInit) {
            __init();
        }
    }

    /**
     * Registers the child component classes by the names _newChild is called with in this class.
     */
    private static void __initStatic() {
        PartitionedCache$Storage.__mapChildren = new ListMap();
        PartitionedCache$Storage.__mapChildren.put("BackingManager", PartitionedCache$Storage$BackingManager.get_CLASS());
        PartitionedCache$Storage.__mapChildren.put("BinaryEntry", PartitionedCache$Storage$BinaryEntry.get_CLASS());
        PartitionedCache$Storage.__mapChildren.put("DeferredEvent", PartitionedCache$Storage$DeferredEvent.get_CLASS());
        PartitionedCache$Storage.__mapChildren.put("EntryStatus", PartitionedCache$Storage$EntryStatus.get_CLASS());
        PartitionedCache$Storage.__mapChildren.put("PrimaryListener", PartitionedCache$Storage$PrimaryListener.get_CLASS());
    }

    /**
     * Creates the partition map only when absent, so repeated calls for the same partition are
     * harmless.
     */
    public static void ensurePartition(PartitionAwareBackingMap map, int nPartition) {
        if (map.getPartitionMap(nPartition) == null) {
            map.createPartition(nPartition);
        }
    }

    public static Component get_Instance() {
        return new PartitionedCache$Storage();
    }

    /**
     * The parent component is the owning service; getService casts it to PartitionedCache.
     */
    private final Component get_Module() {
        return this.get_Parent();
    }

    /**
     * Rethrows without wrapping: an Error as itself, any other throwable cast to RuntimeException.
     */
    protected static void rethrow(Throwable e) {
        if (e instanceof Error) {
            throw (Error) e;
        }
        throw (RuntimeException) e;
    }

    /**
     * Records the member under the key with its lite flag in the primary or backup listener map; a
     * repeat registration for the same member overwrites the flag, and only primary registrations
     * count toward the statistic.
     */
    public void addKeyListener(Member member, Binary binKey, boolean fLite, boolean fPrimary) {
        this.addProxyMember(fPrimary ? this.ensureKeyListenerMap() : this.ensureBackupKeyListenerMap(), binKey, member, fLite);
        if (fPrimary) {
            this.setStatsListenerRegistrations(this.getStatsListenerRegistrations() + 1L);
        }
    }

    public boolean containsValue(Binary binValue) {
        return this.getResourceMap().containsValue(binValue);
    }

    public Map getBackupKeyListenerMap() {
        return this.__m_BackupKeyListenerMap;
    }

    public Map getBackupLeaseMap() {
        return this.__m_BackupLeaseMap;
    }

    public Map getBackupMap() {
        return this.__m_BackupMap;
    }

    public Set getBackupResendKeys() {
        return this.__m_BackupResendKeys;
    }

    public long getCacheId() {
        return this.__m_CacheId;
    }

    public String getCacheName() {
        return this.__m_CacheName;
    }

    public Converter getConverterKeyDown() {
        return this.__m_ConverterKeyDown;
    }

    public Converter getConverterUp() {
        return this.__m_ConverterUp;
    }

    public Converter getConverterValueDown() {
        return this.__m_ConverterValueDown;
    }

    public ConcurrentMap getEntryStatusMap() {
        return this.__m_EntryStatusMap;
    }

    public Map getFilterIdMap() {
        return this.__m_FilterIdMap;
    }

    public Map getIndexExtractorMap() {
        return this.__m_IndexExtractorMap;
    }

    public Map getIndexMap() {
        return this.__m_IndexMap;
    }

    public Map getKeyListenerMap() {
        return this.__m_KeyListenerMap;
    }

    public Map getLeaseMap() {
        return this.__m_LeaseMap;
    }

    public Map getListenerMap() {
        return this.__m_ListenerMap;
    }

    public PartitionAwareBackingMap getPartitionedKeyIndex() {
        return this.__m_PartitionedKeyIndex;
    }

    public List getPendingLockRequest() {
        return this.__m_PendingLockRequest;
    }

    public MapListener getPrimaryListener() {
        return this.__m_PrimaryListener;
    }

    public com.tangosol.util.ConcurrentMap getResourceControlMap() {
        return this.__m_ResourceControlMap;
    }

    /**
     * Every per-key operation here goes through this coordinator for its EntryStatus, locks and
     * event queues.
     */
    public PartitionedCache$ResourceCoordinator getResourceCoordinator() {
        return this.getService().getResourceCoordinator();
    }

    public Map getResourceMap() {
        return this.__m_ResourceMap;
    }

    public PartitionedCache getService() {
        return (PartitionedCache) this.get_Module();
    }

    public long getStatsEventsDispatched() {
        return this.__m_StatsEventsDispatched;
    }

    public AtomicCounter getStatsEvictions() {
        return this.__m_StatsEvictions;
    }

    public AtomicCounter getStatsInserts() {
        return this.__m_StatsInserts;
    }

    public long getStatsListenerRegistrations() {
        return this.__m_StatsListenerRegistrations;
    }

    public AtomicCounter getStatsRemoves() {
        return this.__m_StatsRemoves;
    }

    public Set getTriggerSet() {
        return this.__m_TriggerSet;
    }

    protected Map get_ChildClasses() {
        return PartitionedCache$Storage.__mapChildren;
    }

    /**
     * Wraps an event for later replay; fReapply is true only for events handed to the transfer
     * control while an outgoing transfer is still in progress.
     */
    protected PartitionedCache$Storage$DeferredEvent instantiateDeferredEvent(MapEvent evt,
            boolean fReapply) {
        PartitionedCache$Storage$DeferredEvent deferrer = (PartitionedCache$Storage$DeferredEvent) this._newChild("DeferredEvent");
        deferrer.setEvent(evt);
        deferrer.setReapply(fReapply);
        return deferrer;
    }

    /**
     * Keeps the listener so invalidate can later remove it from the resource map.
     */
    protected MapListener instantiatePrimaryListener() {
        PartitionedCache$Storage$PrimaryListener listener = (PartitionedCache$Storage$PrimaryListener) this._newChild("PrimaryListener");
        this.setPrimaryListener(listener);
        return listener;
    }

    public boolean isListenerHeavy() {
        return this.__m_ListenerHeavy;
    }

    public boolean isPreferPutAllBackup() {
        return this.__m_PreferPutAllBackup;
    }

    public boolean isPreferPutAllPrimary() {
        return this.__m_PreferPutAllPrimary;
    }

    public boolean isValid() {
        return this.__m_Valid;
    }

    /**
     * Builds one MapEvent message addressed to a member set; lite callers pass null values. The
     * dispatch counter grows with every message built, whether or not it is sent.
     */
    protected PartitionedCache$MapEvent prepareEventMessage(MemberSet setMembers, int nEventType,
            Binary binKey, Binary binValueOld, Binary binValueNew, long[] alFilterId) {
        PartitionedCache service = this.getService();
        PartitionedCache$MapEvent evt = (PartitionedCache$MapEvent) service.instantiateMessage("MapEvent");
        evt.setEventSUID(service.getSUID());
        evt.setToMemberSet(setMembers);
        evt.setCacheId(this.getCacheId());
        evt.setEventType(nEventType);
        evt.setKey(binKey);
        evt.setOldValue(binValueOld);
        evt.setNewValue(binValueNew);
        evt.setFilterId(alFilterId);
        // Plain non-atomic increment of the dispatch counter.
        this.setStatsEventsDispatched(this.getStatsEventsDispatched() + 1L);
        return evt;
    }

    /**
     * Uses the plain getter rather than the ensure method, so removing from an absent map creates
     * nothing.
     */
    public void removeKeyListener(Member member, Binary binKey, boolean fPrimary) {
        this.removeProxyMember(fPrimary ? this.getKeyListenerMap() : this.getBackupKeyListenerMap(), binKey, member);
    }

    /**
     * Resets only the two long counters; the insert, remove and eviction atomic counters keep
     * their values.
     */
    public void resetStats() {
        this.setStatsEventsDispatched(0L);
        this.setStatsListenerRegistrations(0L);
    }

    protected void setBackupKeyListenerMap(Map pBackupKeyListenerMap) {
        this.__m_BackupKeyListenerMap = pBackupKeyListenerMap;
    }

    protected void setBackupLeaseMap(Map pBackupLeaseMap) {
        this.__m_BackupLeaseMap = pBackupLeaseMap;
    }

    protected void setBackupMap(Map pBackupMap) {
        this.__m_BackupMap = pBackupMap;
    }

    protected void setBackupResendKeys(Set pResendKeys) {
        this.__m_BackupResendKeys = pResendKeys;
    }

    public void setCacheId(long pCacheId) {
        this.__m_CacheId = pCacheId;
    }

    protected void setConfiguredBackupListeners(Map pListeners) {
        this.__m_ConfiguredBackupListeners = pListeners;
    }

    protected void setConverterKeyDown(Converter pConverterKeyDown) {
        this.__m_ConverterKeyDown = pConverterKeyDown;
    }

    protected void setConverterUp(Converter pConverterUp) {
        this.__m_ConverterUp = pConverterUp;
    }

    protected void setConverterValueDown(Converter pConverterValueDown) {
        this.__m_ConverterValueDown = pConverterValueDown;
    }

    public void setEntryStatusMap(ConcurrentMap pEntryStatusMap) {
        this.__m_EntryStatusMap = pEntryStatusMap;
    }

    protected void setFilterIdMap(Map pFilterIdMap) {
        this.__m_FilterIdMap = pFilterIdMap;
    }

    protected void setIndexExtractorMap(Map pIndexExtractorMap) {
        this.__m_IndexExtractorMap = pIndexExtractorMap;
    }

    protected void setIndexMap(Map pIndexMap) {
        this.__m_IndexMap = pIndexMap;
    }

    protected void setKeyListenerMap(Map pKeyListenerMap) {
        this.__m_KeyListenerMap = pKeyListenerMap;
    }

    protected void setLeaseMap(Map pLeaseMap) {
        this.__m_LeaseMap = pLeaseMap;
    }

    protected void setListenerHeavy(boolean pListenerHeavy) {
        this.__m_ListenerHeavy = pListenerHeavy;
    }

    protected void setListenerMap(Map pListenerMap) {
        this.__m_ListenerMap = pListenerMap;
    }

    protected void setPartitionedKeyIndex(PartitionAwareBackingMap pPartitionedKeyIndex) {
        this.__m_PartitionedKeyIndex = pPartitionedKeyIndex;
    }

    protected void setPendingLockRequest(List pPendingLockRequest) {
        this.__m_PendingLockRequest = pPendingLockRequest;
    }

    protected void setPreferPutAllBackup(boolean pPreferPutAllBackup) {
        this.__m_PreferPutAllBackup = pPreferPutAllBackup;
    }

    protected void setPreferPutAllPrimary(boolean pPreferPutAllPrimary) {
        this.__m_PreferPutAllPrimary = pPreferPutAllPrimary;
    }

    protected void setPrimaryListener(MapListener pPrimaryListener) {
        this.__m_PrimaryListener = pPrimaryListener;
    }

    public void setResourceControlMap(com.tangosol.util.ConcurrentMap pResourceControlMap) {
        this.__m_ResourceControlMap = pResourceControlMap;
    }

    protected void setResourceMap(Map pResourceMap) {
        this.__m_ResourceMap = pResourceMap;
    }

    protected void setStatsEventsDispatched(long pStatsEventsDispatched) {
        this.__m_StatsEventsDispatched = pStatsEventsDispatched;
    }

    protected void setStatsEvictions(AtomicCounter pStatsEvictions) {
        this.__m_StatsEvictions = pStatsEvictions;
    }

    protected void setStatsInserts(AtomicCounter pStatsInserts) {
        this.__m_StatsInserts = pStatsInserts;
    }

    protected void setStatsListenerRegistrations(long pStatsListenerRegistrations) {
        this.__m_StatsListenerRegistrations = pStatsListenerRegistrations;
    }

    protected void setStatsRemoves(AtomicCounter pStatsRemoves) {
        this.__m_StatsRemoves = pStatsRemoves;
    }

    protected void setTempBinaryEntry(PartitionedCache$Storage$BinaryEntry pTempBinaryEntry) {
        this.__m_TempBinaryEntry = pTempBinaryEntry;
    }

    protected void setTriggerSet(Set pTriggerSet) {
        this.__m_TriggerSet = pTriggerSet;
    }

    protected void setValid(boolean fValid) {
        this.__m_Valid = fValid;
    }

    /**
     * Size of the primary data only; backup entries are not counted.
     */
    public int size() {
        return this.getResourceMap().size();
    }

    /**
     * Renders the component name with cache name and id, for example "Storage (CacheName=orders,
     * CacheId=7)" for a component named Storage.
     */
    public String toString() {
        return new StringBuffer(String.valueOf(this.get_Name())).append(" (CacheName=").append(this.getCacheName()).
                append(", CacheId=").append(this.getCacheId()).append(')').toString();
    }

    /**
     * Creates the concurrent structures, marks the storage valid and attaches the ProxyStorage
     * child that createConverterEvent uses as event source; set_Constructed comes last because
     * setCacheName does nothing until it is set.
     */
    public void __init() {
        this.__initPrivate();
        try {
            this.setBackupResendKeys(new SafeHashSet());
            this.setEntryStatusMap(new ConcurrentHashMap());
            this.setLeaseMap(new SegmentedHashMap());
            this.setPendingLockRequest(new SafeLinkedList());
            this.setResourceControlMap(new SegmentedConcurrentMap());
            this.setValid(true);
        } catch (Exception e) {
            throw new WrapperException(e);
        }
        PartitionedCache$Storage$ProxyStorage proxy = new PartitionedCache$Storage$ProxyStorage("ProxyStorage", this, true);

        this._addChild(proxy, "ProxyStorage");

        this.set_Constructed(true);
    }

    protected void __initPrivate() {
        super.__initPrivate();
    }

    /**
     * Returns null for an empty set so messages carry no filter id array; otherwise fills the
     * array in the set's iteration order, e.g. a set of 5 and 9 gives a two-element array of those
     * values in that order.
     */
    protected static long[] toLongArray(Set setLong) {
        int cIds = setLong.size();
        if (cIds == 0) {
            return null;
        }
        long[] alFilterId = new long[cIds];
        int i = 0;
        for (Iterator iter = setLong.iterator(); iter.hasNext();) {
            alFilterId[i] = ((Long) iter.next()).longValue();
            i++;
        }
        return alFilterId;
    }

    public boolean containsKey(Binary binKey) {
        return this.getResourceMap().containsKey(binKey);
    }

    /**
     * Looks in the partition-aware resource map or else the key index; returns null when that
     * partition's map does not exist, otherwise a live key-set view.
     */
    public Set getPartitionKeys(int iPartition) {
        PartitionAwareBackingMap keyMap = this.getPartitionKeyMap(iPartition);
        Map map = keyMap.getPartitionMap(iPartition);
        return map == null ? null : map.keySet();
    }

    /**
     * Creates the single shared entry on first use and links it as a child; later callers get the
     * same instance and must reset it before use.
     */
    public PartitionedCache$Storage$BinaryEntry getTempBinaryEntry() {
        PartitionedCache$Storage$BinaryEntry entry = this.__m_TempBinaryEntry;
        if (entry == null) {
            entry = new PartitionedCache$Storage$BinaryEntry();

            this._linkChild(entry);

            this.setTempBinaryEntry(entry);
        }
        return entry;
    }

    /**
     * Checks only primary filter and key listener maps; backup key listeners never count.
     */
    public boolean hasListeners() {
        Map mapListeners = this.getListenerMap();
        Map mapKeyListeners = this.getKeyListenerMap();

        return mapListeners != null && !mapListeners.isEmpty() ||
                mapKeyListeners != null && !mapKeyListeners.isEmpty();
    }

    /**
     * Runs the processor against the entry held by the key's status, stores the converted result
     * on the status, then lets postInvoke write back any change.
     */
    public PartitionedCache$Storage$EntryStatus invoke(Binary binKey, InvocableMap.EntryProcessor agent) {
        PartitionedCache$ResourceCoordinator resourceCoord = this.getResourceCoordinator();
        PartitionedCache$Storage$EntryStatus status = resourceCoord.ensureStatus(this, binKey);
        PartitionedCache$Storage$BinaryEntry binEntry = status.ensureBinaryEntry(this, binKey, null);

        Object oResult = agent.process(binEntry);

        // The processor's object result is converted to Binary before the status keeps it.
        status.setResult((Binary) this.getConverterValueDown().convert(oResult));
        this.postInvoke(binEntry);

        return status;
    }

    /**
     * True only when the index map exists and holds at least one index.
     */
    public boolean isIndexed() {
        Map mapIndex = this.getIndexMap();
        return mapIndex != null && !mapIndex.isEmpty();
    }

    /**
     * Removes the member's registration and drops the key once its member map is empty, so map
     * size stays a count of keys with live listeners, which getListenerType and prepareDispatch
     * rely on.
     */
    protected void removeProxyMember(Map map, Object anyKey, Member member) {
        if (map != null) {
            Map mapMembers = (Map) map.get(anyKey);
            if (mapMembers != null) {
                mapMembers.remove(member);
                if (mapMembers.isEmpty()) {
                    map.remove(anyKey);
                }
            }
        }
    }

    /**
     * Sets the trigger set back to null when the last trigger goes, keeping processTriggers' null
     * check valid.
     */
    public void removeTrigger(MapTrigger trigger) {
        Set setTriggers = this.getTriggerSet();
        if (setTriggers != null) {
            setTriggers.remove(trigger);
            if (setTriggers.isEmpty()) {
                this.setTriggerSet(null);
            }
        }
    }

    /**
     * Folds event holders that are each null, a single MapEvent message or a List of them; e.g. A
     * with B gives a new list [A, B], and [A, B] with C appends C to the existing old list, which
     * is returned.
     */
    public static Object accumulateMapEvents(Object oEvtHolderOld, Object oEvtHolderNew) {
        if (oEvtHolderOld == null) {
            return oEvtHolderNew;
        } else if (oEvtHolderNew == null) {
            return oEvtHolderOld;
        } else {
            List listEvents;
            if (oEvtHolderOld instanceof PartitionedCache$MapEvent) {
                listEvents = new LinkedList();
                listEvents.add(oEvtHolderOld);
            } else {
                listEvents = (List) oEvtHolderOld;
            }

            if (oEvtHolderNew instanceof PartitionedCache$MapEvent) {
                listEvents.add(oEvtHolderNew);
            } else {
                listEvents.addAll((List) oEvtHolderNew);
            }

            return listEvents;
        }
    }

    /**
     * Snapshots the keys of every partition in the mask: an empty array for zero partitions, a
     * direct copy for one, and for several a flattened array sized by the total; e.g. partitions 3
     * and 7 holding 2 and 5 keys give one 7-element array.
     */
    private static Object[] extractPartitionedKeys(PartitionAwareBackingMap keyMap, PartitionSet partMask) {
        int cPartitions = partMask.cardinality();

        if (cPartitions == 1) {
            return keyMap.getPartitionMap(partMask.next(0)).keySet().toArray();
        } else if (cPartitions == 0) {
            return ClassHelper.VOID;
        } else {
            Object[][] aaoKeys = new Object[cPartitions][];
            int cTotal = 0;
            int i = 0;
            // Walks set bits in ascending order; next returns a negative value once no partition
            // remains.
            for (int iPartition = partMask.next(0); iPartition >= 0; iPartition = partMask.next(iPartition + 1)) {
                Object[] ao = keyMap.getPartitionMap(iPartition).keySet().toArray();
                aaoKeys[i] = ao;
                cTotal += ao.length;
                i++;
            }
            return ImmutableMultiList.flatten(aaoKeys, cTotal, null);
        }
    }

    /**
     * Loads this class by its binary name, converting the slash form to dots; a missing class
     * becomes NoClassDefFoundError.
     */
    public static Class get_CLASS() {
        Class clz;
        try {
            clz = Class.forName("com/tangosol/coherence/component/util/daemon/queueProcessor/service/grid/partitionedService/PartitionedCache$Storage".replace('/', '.'));
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return clz;
    }

    /**
     * Tells query whether an aggregate must load values first, because entries may vanish: a
     * configurable map counts when high units are positive and below Integer.MAX_VALUE or expiry
     * is positive, e.g. 0 units and 0 expiry give false; any other observable map gives true, a
     * plain map false.
     */
    public static boolean isPotentiallyEvicting(Map mapBacking) {
        if (mapBacking instanceof ConfigurableCacheMap) {
            ConfigurableCacheMap cache = (ConfigurableCacheMap) mapBacking;

            int cHighUnits = cache.getHighUnits();
            long cExpiryMillis = cache.getExpiryDelay();

            return  (cHighUnits > 0 && cHighUnits < Integer.MAX_VALUE) || cExpiryMillis > 0L;
        }

        return mapBacking instanceof ObservableMap;
    }

    /**
     * Creates the key's member map on first use; putting the same member again replaces its proxy
     * value, here the Boolean lite flag.
     */
    protected void addProxyMember(Map map, Object anyKey, Member member, Object oProxy) {
        Map mapMembers = (Map) map.get(anyKey);

        if (mapMembers == null) {
            mapMembers = new SafeHashMap();
            map.put(anyKey, mapMembers);
        }
        mapMembers.put(member, oProxy);
    }

    /**
     * Creates the trigger set on first add; a trigger already present is not added twice.
     */
    public void addTrigger(MapTrigger trigger) {
        Set set = this.getTriggerSet();
        if (set == null) {
            set = new SafeHashSet();
            this.setTriggerSet(set);
        }
        set.add(trigger);
    }

    /**
     * Picks the partition-aware resource map, else the key index, else a full scan. A snapshot
     * copies keys into arrays; otherwise the result is a live view over the partition maps that
     * can change while iterated.
     */
    protected Set collectKeySet(PartitionSet partMask, boolean fSnapshot) {
        Map mapPrime = this.getResourceMap();
        PartitionAwareBackingMap mapKeys;
        if (mapPrime instanceof PartitionAwareBackingMap) {
            mapKeys = (PartitionAwareBackingMap) mapPrime;
        } else {
            mapKeys = this.getPartitionedKeyIndex();
        }

        // The full-scan fallback always returns a fresh HashSet, whatever fSnapshot says.
        return mapKeys != null ? fSnapshot ? extractPartitionedKeySet(mapKeys, partMask) :
                mapKeys.getPartitionMap(partMask).keySet() :
                extractKeysDirect(mapPrime, partMask);
    }

    /**
     * Same source order as collectKeySet, but always returns an array snapshot that query can
     * compact in place.
     */
    protected Object[] collectKeys(PartitionSet partMask) {
        Map mapPrime = this.getResourceMap();

        if (mapPrime instanceof PartitionAwareBackingMap) {
            return extractPartitionedKeys((PartitionAwareBackingMap) mapPrime, partMask);
        } else {
            PartitionAwareBackingMap mapKeyIndex = this.getPartitionedKeyIndex();
            return mapKeyIndex != null ?
                    extractPartitionedKeys(mapKeyIndex, partMask) :
                    extractKeysDirect(mapPrime, partMask).toArray();
        }
    }

    /**
     * Double-checked creation under this object's monitor, so concurrent callers share a single
     * map.
     */
    protected Map ensureBackupKeyListenerMap() {
        Map map = this.getBackupKeyListenerMap();
        if (map == null) {
            synchronized (this) {
                map = this.getBackupKeyListenerMap();
                if (map == null) {
                    map = new SafeHashMap();
                    this.setBackupKeyListenerMap(map);
                }
            }
        }
        return map;
    }

    protected Map ensureKeyListenerMap() {
        Map map = this.getKeyListenerMap();
        if (map == null) {
            synchronized (this) {
                map = this.getKeyListenerMap();
                if (map == null) {
                    map = new SafeHashMap();
                    this.setKeyListenerMap(map);
                }
            }
        }
        return map;
    }

    protected Map ensureListenerMap() {
        Map map = this.getListenerMap();
        if (map == null) {
            synchronized (this) {
                map = this.getListenerMap();
                if (map == null) {
                    map = new SafeHashMap();
                    this.setListenerMap(map);
                }
            }
        }
        return map;
    }

    /**
     * Created lazily and keyed by identity, so listeners that are equal but distinct stay separate
     * entries.
     */
    public Map getConfiguredBackupListeners() {
        Map mapListeners = this.__m_ConfiguredBackupListeners;
        if (mapListeners == null) {
            mapListeners = new IdentityHashMap();
            this.setConfiguredBackupListeners(mapListeners);
        }
        return mapListeners;
    }

    /**
     * Decides how much of an event listeners need: the heavy flag wins, then any filter listener
     * forces CONDITIONAL because filters may test values, then the key's own listeners give LITE
     * unless one member is non-lite; e.g. members A lite and B non-lite yield HEAVY, and no entry
     * for the key yields NONE.
     */
    protected int getListenerType(Binary binKey) {
        if (this.isListenerHeavy()) {
            return LISTEN_HEAVY;
        }

        Map mapFilters = this.getListenerMap();
        if (mapFilters != null && !mapFilters.isEmpty()) {
            return LISTEN_CONDITIONAL;
        }

        Map mapKeys = this.getKeyListenerMap();
        int cKeys = mapKeys == null ? 0 : mapKeys.size();

        if (cKeys > 0) {
            Map mapMembers = (Map) mapKeys.get(binKey);
            if (mapMembers != null) {
                int iType = LISTEN_LITE;
                for (Iterator iter = mapMembers.values().iterator(); iter.hasNext();) {
                    Boolean fLite = (Boolean) iter.next();
                    if (!fLite) {
                        iType = LISTEN_HEAVY;
                        break;
                    }
                }
                return iType;
            }
        }
        return LISTEN_NONE;
    }

    /**
     * Returns the partition-aware resource map or else the key index, which may be null; the
     * partition number does not affect the choice.
     */
    public PartitionAwareBackingMap getPartitionKeyMap(int iPartition) {
        Map mapResource = this.getResourceMap();
        if (!(mapResource instanceof PartitionAwareBackingMap)) {
            mapResource = this.getPartitionedKeyIndex();
        }

        return (PartitionAwareBackingMap) mapResource;
    }

    /**
     * Creates partition maps for the partitions this member owns in store iStore, where 0 is
     * primary and 1 upward are backups; for the primary store it also adds partitions whose
     * primary is being transferred in, so arriving data has a map.
     */
    protected void initializePartitions(PartitionAwareBackingMap mapPartitioned, int iStore) {
        PartitionedCache service = (PartitionedCache) this.getService();
        Member memberThis = service.getThisMember();

        PartitionSet partitions = service.calculatePartitionSet(memberThis, iStore);

        // Only transfers with backup index 0, i.e. primary transfers, are added here.
        if (iStore == 0 && service.isTransferInProgress()) {
            PartitionedService$TransferControl$TransferIterator iter = (PartitionedService$TransferControl$TransferIterator) service.getTransferControl().iterateTransfersInProgress();
            while (iter.hasNext()) {
                iter.next();
                if (iter.getBackup() == 0) {
                    partitions.add(iter.getPartition());
                }
            }
        }

        for (int iPartition = partitions.next(0); iPartition >= 0; iPartition = partitions.next(iPartition + 1)) {
            mapPartitioned.createPartition(iPartition);
        }
    }

    /**
     * Replaces any lease already stored under the same key.
     */
    public void insertLeaseTransfer(Lease[] aLease, boolean fPrimary) {
        Map map = fPrimary ? this.getLeaseMap() : this.getBackupLeaseMap();
        for (int i = 0, c = aLease.length; i < c; i++) {
            Lease lease = aLease[i];
            map.put(lease.getResourceKey(), lease);
        }
    }

    /**
     * Copies each key's whole member map as it arrived, replacing any existing registrations for
     * that key.
     */
    public void insertListenerTransfer(Map.Entry[] aEntry, boolean fPrimary) {
        Map map = fPrimary ? this.ensureKeyListenerMap() : this.ensureBackupKeyListenerMap();
        for (int i = 0, c = aEntry.length; i < c; i++) {
            Map.Entry entry = aEntry[i];
            map.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Stores each entry with its decoded expiry and counts it as an insert, then processes the
     * queued changes once for the whole batch.
     */
    public void insertPrimaryTransfer(Map.Entry[] aEntry) {
        for (int i = 0, c = aEntry.length; i < c; i++) {
            Map.Entry entry = aEntry[i];
            this.putPrimaryResource((Binary) entry.getKey(), (Binary) entry.getValue());
            this.getStatsInserts().increment();
        }

        this.getService().processChanges();
    }

    /**
     * Builds a standalone entry linked to this storage; read-only entries are used by queries and
     * index builds.
     */
    public PartitionedCache$Storage$BinaryEntry instantiateBinaryEntry(Binary binKey, Binary binValue,
            boolean fReadOnly) {
        PartitionedCache$Storage$BinaryEntry entry = new PartitionedCache$Storage$BinaryEntry();
        entry.setBinaryKey(binKey);
        entry.setBinaryValue(binValue);
        if (fReadOnly) {
            entry.ensureReadOnly();
        }
        this._linkChild(entry);
        return entry;
    }

    /**
     * Grants the lease when the key is free or already held by the same member id and thread id,
     * which makes locking reentrant; the stored lease is replaced by the new one. Any other holder
     * gives false with no change.
     */
    public boolean lock(Lease lease) {
        Map mapLease = this.getLeaseMap();
        Object binKey = lease.getResourceKey();
        Lease leaseCurrent = (Lease) mapLease.get(binKey);
        if (leaseCurrent == null
                || leaseCurrent.getHolderId() == lease.getHolderId()
                && leaseCurrent.getHolderThreadId() == lease.getHolderThreadId()) {
            mapLease.put(binKey, lease);
            return true;
        }
        return false;
    }

    /**
     * Handles an event from the primary map. Entering the partition with a zero wait either
     * succeeds and, when unlocked, processes the event directly, or falls through to queue it. The
     * loop repeats only when the lock type seen under the partition monitor matches no queueing
     * case.
     */
    public void onBackingMapEvent(MapEvent evt) {
        Binary binKey = (Binary) evt.getKey();

        PartitionedCache service = this.getService();
        int iPartition = service.getKeyPartition(binKey);

        PartitionedCache$PartitionControl ctrlPartition =
                (PartitionedCache$PartitionControl) service.getPartitionControl(iPartition);
        PartitionedCache$TransferControl ctrlTransfer =
                (PartitionedCache$TransferControl) service.getTransferControl();

        while (true) {
            if (ctrlPartition.enter(0L)) {
                try {
                    if (!ctrlPartition.isLocked()) {
                        this.doBackingMapEvent(evt);
                        return;
                    }

                    int nLockState = ctrlPartition.getLockType();
                    int nEvtType = evt.getId();
                    // During an incoming primary transfer an insert, or after an outgoing transfer
                    // was sent a delete, only refreshes indexes and the key index; such events are
                    // not counted or queued.
                    if ((nLockState == PartitionedService$PartitionControl.LOCK_PRIMARY_XFER_IN &&
                            nEvtType == MapEvent.ENTRY_INSERTED) ||
                            (nLockState == PartitionedService$PartitionControl.LOCK_PRIMARY_XFER_OUT &&
                            ctrlPartition.getTransferState() == PartitionedService$PartitionControl.XFER_SENT &&
                            nEvtType == MapEvent.ENTRY_DELETED)) {
                        // The shared temp entry carries new and old values read-only so each index
                        // can remove the old and add the new value.
                        if (this.isIndexed()) {
                            PartitionedCache$Storage$BinaryEntry binEntry = this.getTempBinaryEntry();
                            binEntry.reset(binKey,
                                    (Binary) evt.getNewValue(), null);
                            binEntry.updateOriginalBinaryValue((Binary) evt.getOldValue());
                            binEntry.ensureReadOnly();

                            this.updateIndex(evt, binEntry);
                        }
                        this.updateKeyIndex(evt);
                        return;
                    }
                } finally {
                    ctrlPartition.exit();
                }
            }

            // Lock state is read again under the partition monitor because it may have changed
            // since the enter attempt.
            synchronized (ctrlPartition) {
                switch (ctrlPartition.getLockType()) {
                    // Lock types 1 and 2 replay the event when the partition is unlocked, without
                    // reapply.
                    case 1:
                    case 2:
                        ctrlPartition.addUnlockAction(this.instantiateDeferredEvent(evt, false));
                        break;

                    // For lock type 3, a sent transfer replays on unlock; otherwise the event goes
                    // to the transfer control marked for reapply.
                    case 3:
                        if (ctrlPartition.getTransferState() == PartitionedService$PartitionControl.XFER_SENT) {
                            ctrlPartition.addUnlockAction(this.instantiateDeferredEvent(evt, false));
                        } else {
                            ctrlTransfer.addEvent(this.instantiateDeferredEvent(evt, true));
                        }
                        break;

                    default:
                        // the lock state has changed; try again
                        continue;
                }
            }
            return;
        }
    }

    /**
     * Makes sure a partition map exists before data arrives: in the partition-aware primary or
     * backup map, or in the key index when the primary map is not partition-aware. A plain backup
     * map needs nothing.
     */
    public void preparePartition(int iPartition, boolean fPrimary) {
        Map map = fPrimary ? this.getResourceMap() : this.getBackupMap();
        if (map instanceof PartitionAwareBackingMap) {
            ensurePartition((PartitionAwareBackingMap) map, iPartition);
        } else if (fPrimary) {
            PartitionAwareBackingMap mapKeyIndex = this.getPartitionedKeyIndex();
            if (mapKeyIndex != null) {
                ensurePartition(mapKeyIndex, iPartition);
            }
        }
    }

    /**
     * Expiry needs a CacheMap backing map, so any positive cMillis on another map type fails
     * before the status is touched; zero and negative values pass.
     */
    public PartitionedCache$Storage$EntryStatus put(Binary binKey, Binary binValueNew, long cMillis, boolean fBlind) {
        Map mapResource = this.getResourceMap();
        if (cMillis > 0L && !(mapResource instanceof CacheMap)) {
            throw new UnsupportedOperationException("Class \"" +
                    mapResource.getClass().getName() + "\" does not implement CacheMap interface");
        }

        PartitionedCache$ResourceCoordinator resourceCoord = this.getResourceCoordinator();
        PartitionedCache$Storage$EntryStatus status = resourceCoord.ensureStatus(this, binKey);
        PartitionedCache$Storage$BinaryEntry binEntry = status.ensureBinaryEntry(this, binKey, null);

        // The new value goes into the entry first so triggers in postPut see it.
        binEntry.updateBinaryValue(binValueNew);

        this.postPut(binEntry, status, cMillis, fBlind);

        return status;
    }

    /**
     * Uses getStatus rather than ensureStatus, so the key's status is expected to exist already.
     */
    public PartitionedCache$Storage$EntryStatus remove(Binary binKey, boolean fBlind) {
        PartitionedCache$ResourceCoordinator resourceCoord = this.getResourceCoordinator();
        PartitionedCache$Storage$EntryStatus status = resourceCoord.getStatus(this, binKey);
        PartitionedCache$Storage$BinaryEntry binEntry = status.ensureBinaryEntry(this, binKey, null);

        Map mapResource = this.getResourceMap();

        // Marks the entry removed without touching the map; postRemove performs the real removal.
        binEntry.remove(false);

        this.postRemove(binEntry, status, fBlind);

        return status;
    }

    /**
     * An index-aware extractor removes its own index from the map; any other is removed by key.
     * The comparator record goes in both cases.
     */
    public void removeIndex(ValueExtractor extractor) {
        Map mapIndex = this.getIndexMap();
        if (mapIndex != null) {
            if (extractor instanceof IndexAwareExtractor) {
                ((IndexAwareExtractor) extractor).destroyIndex(mapIndex);
            } else {
                mapIndex.remove(extractor);
            }
            this.getIndexExtractorMap().remove(extractor);
        }
    }

    /**
     * Lists each index's string form on its own line, or "No indexes" when none exist.
     */
    public String reportIndexes() {
        Map mapIndex = this.getIndexMap();
        return  mapIndex == null || mapIndex.isEmpty() ?
                "No indexes" :
                Base.toDelimitedString(mapIndex.values().iterator(), "\n");
    }

    /**
     * Like extractPartitionedKeys but returns an immutable set view; several partitions are kept
     * as separate arrays inside a multi-list rather than copied into one.
     */
    private static Set extractPartitionedKeySet(PartitionAwareBackingMap keyMap, PartitionSet partMask) {
        int cPartitions = partMask.cardinality();

        if (cPartitions == 1) {
            return new ImmutableArrayList(keyMap.getPartitionMap(partMask.next(0)).keySet().toArray());
        } else if (cPartitions == 0) {
            return NullImplementation.getSet();
        } else {
            Object[][] aaoKeys = new Object[cPartitions][];

            int i = 0;
            for (int iPartition = partMask.next(0); iPartition >= 0; iPartition = partMask.next(iPartition + 1)) {
                aaoKeys[i] = keyMap.getPartitionMap(iPartition).keySet().toArray();
                i++;
            }
            return new ImmutableMultiList(aaoKeys);
        }
    }

    /**
     * Reads the absolute cluster-time expiry stored as a decoration and turns it into remaining
     * millis, at least 1; e.g. expiry 10500 at time 10000 gives 500, at time 11000 gives 1. No
     * decoration, or a read failure, gives EXPIRY_DEFAULT.
     */
    protected long decodeExpiry(Binary binValue) {
        Binary binExpiry = ExternalizableHelper.getDecoration(binValue, ExternalizableHelper.DECO_EXPIRY);

        long cMillis = CacheMap.EXPIRY_DEFAULT;
        try {
            if (binExpiry != null) {
                long ldtTime = this.getService().getClusterTime();
                long ldtExpiry = binExpiry.getBufferInput().readLong();
                // EXPIRY_NEVER is passed through unchanged instead of being treated as a time.
                if (ldtExpiry == CacheMap.EXPIRY_NEVER) {
                    cMillis = ldtExpiry;
                } else {
                    cMillis = Math.max(ldtExpiry - ldtTime, 1L);
                }
            }
        } catch (Exception e) {
        }
        return cMillis;
    }

    /**
     * The extractor map is created before the index map is published, so any thread that sees the
     * index map also finds the extractor map that addIndex and removeIndex use.
     */
    public Map ensureIndexMap() {
        Map mapIndex = this.getIndexMap();
        if (mapIndex == null) {
            synchronized (this) {
                mapIndex = this.getIndexMap();
                if (mapIndex == null) {
                    this.setIndexExtractorMap(new HashMap());
                    mapIndex = new SafeHashMap();

                    this.setIndexMap(mapIndex);
                }
            }
        }
        return mapIndex;
    }

    /**
     * With put-all preferred, entries are first gathered into a HashMap sized to the batch and
     * written with one putAll; otherwise each entry is put straight into the backup map.
     */
    public void insertBackupTransfer(Map.Entry[] aEntry) {
        boolean fPutAll = this.isPreferPutAllBackup();
        int cEntries = aEntry.length;
        Map map = fPutAll ? new HashMap(cEntries) : this.getBackupMap();

        for (int i = 0; i < cEntries; i++) {
            Map.Entry entry = aEntry[i];
            map.put(entry.getKey(), entry.getValue());
        }

        if (fPutAll) {
            this.getBackupMap().putAll(map);
        }
    }

    /**
     * Runs every trigger in the set's iteration order against the same entry, so a later trigger
     * sees changes an earlier one made.
     */
    protected void processTriggers(PartitionedCache$Storage$BinaryEntry binEntry) {
        Set setTriggers = this.getTriggerSet();
        if (setTriggers != null) {
            for (Iterator iterTrigger = setTriggers.iterator(); iterTrigger.hasNext();) {
                MapTrigger trigger = (MapTrigger) iterTrigger.next();
                trigger.process(binEntry);
            }
        }
    }

    /**
     * Entries with a decoded expiry need CacheMap.put with a delay; a map that cannot take one
     * stores the entry without its expiry and traces.
     */
    protected void putPrimaryResource(Binary binKey, Binary binValue) {
        // The expiry is decoded from the value's decoration before choosing between put with
        // delay, putAll and plain put.
        Map map = this.getResourceMap();
        boolean fPutAll = this.isPreferPutAllPrimary();
        long cExpiry = this.decodeExpiry(binValue);
        if (cExpiry != CacheMap.EXPIRY_DEFAULT) {
            if (map instanceof CacheMap) {
                ((CacheMap) map).put(binKey, binValue, cExpiry);
            } else {
                Component._trace("Dropping an entry expiry attribute due to incompatible " +
                        "backing map configuration (cache=" + this.getCacheName() + ')', 1);
                map.put(binKey, binValue);
            }
        } else if (fPutAll) {
            map.putAll(Collections.singletonMap(binKey, binValue));
        } else {
            map.put(binKey, binValue);
        }
    }

    /**
     * Removes every key of the map that hashes to the partition. A concurrent modification
     * restarts the scan from the top; keys already removed are gone, so the extra passes only
     * finish the job.
     */
    protected void releaseData(int iPartition, Map map, String sDescr) {
        Iterator iter;
        PartitionedCache service = this.getService();

        // this usually takes one pass, but if concurrent modification occurs
        // we can tolerate this condition
        while (true) {
            try {
                for (iter = map.keySet().iterator(); iter.hasNext();) {
                    Binary binKey = (Binary) iter.next();
                    if (service.getKeyPartition(binKey) == iPartition) {
                        iter.remove();
                    }
                }
                break;
            } catch (ConcurrentModificationException e) {
                Component._trace("Failed to release " + sDescr + ": " + e + "; trying again", 2);
            }
        }
    }

    /**
     * Removes the member's registration for the filter, then clears its filter id and prunes the
     * emptied per-filter and per-member maps upward. The heavy flag is recomputed only when it is
     * currently set.
     */
    public void removeListener(Member member, Filter filter, long lFilterId) {
        Map mapListeners = this.getListenerMap();
        this.removeProxyMember(mapListeners, filter, member);

        Map mapFilterId = this.getFilterIdMap();
        if (mapFilterId != null) {
            Map mapMemberFilterId = (Map) mapFilterId.get(member);
            if (mapMemberFilterId != null) {
                Set setFilterId = (Set) mapMemberFilterId.get(filter);
                if (setFilterId != null) {
                    setFilterId.remove(new Long(lFilterId));
                    if (setFilterId.isEmpty()) {
                        mapMemberFilterId.remove(filter);
                        if (mapMemberFilterId.isEmpty()) {
                            mapFilterId.remove(member);
                        }
                    }
                }
            }
        }

        // Rescans every filter's members; the flag stays true only if some registration is still
        // non-lite.
        if (mapListeners != null && isListenerHeavy()) {
            boolean fHeavy = false;
            for (Iterator iterFilter = mapListeners.values().iterator(); iterFilter.hasNext();) {
                Map mapMembers = (Map) iterFilter.next();
                for (Iterator iter = mapMembers.values().iterator(); iter.hasNext();) {
                    Boolean fLite = (Boolean) iter.next();
                    if (!fLite) {
                        fHeavy = true;
                        break;
                    }
                }
            }
            this.setListenerHeavy(fHeavy);
        }
    }

    /**
     * Wraps the keys in a converting view so the string shows object-form keys.
     */
    public String reportKeys(Set setKeys) {
        PartitionedCache$BackingMapContext ctx = this.getService().getBackingMapContext();
        Converter conv = ctx.getKeyFromInternalConverter();

        return String.valueOf(ConverterCollections.getSet(setKeys, conv, NullImplementation.getConverter()));
    }

    /**
     * Maps key to itself on insert and drops it on delete; updates leave the key set as it is and
     * are ignored.
     */
    public void updateKeyIndex(MapEvent event) {
        PartitionAwareBackingMap mapKeyIndex = this.getPartitionedKeyIndex();
        if (mapKeyIndex != null) {
            Binary binKey = (Binary) event.getKey();

            switch (event.getId()) {
                case MapEvent.ENTRY_INSERTED:
                    mapKeyIndex.put(binKey, binKey);
                    break;

                case MapEvent.ENTRY_DELETED:
                    mapKeyIndex.remove(binKey);
                    break;
            }
        }
    }

    /**
     * Registers the member for the filter with the lite flag as its value, then records the filter
     * id under member and filter; the same filter may collect several ids. A non-lite registration
     * turns on the heavy flag.
     */
    public void addListener(Member member, Filter filter, long lFilterId, boolean fLite) {
        this.addProxyMember(this.ensureListenerMap(), filter, member, fLite);

        Map mapFilterId = this.getFilterIdMap();
        if (mapFilterId == null) {
            mapFilterId = new SafeHashMap();
            this.setFilterIdMap(mapFilterId);
        }

        Map mapMemberFilterId = (Map) mapFilterId.get(member);
        if (mapMemberFilterId == null) {
            mapMemberFilterId = new SafeHashMap();
            (mapFilterId).put(member, mapMemberFilterId);
        }

        Set setFilterId = (Set) mapMemberFilterId.get(filter);
        if (setFilterId == null) {
            setFilterId = new SafeHashSet();
            mapMemberFilterId.put(filter, setFilterId);
        }

        setFilterId.add(new Long(lFilterId));

        if (!fLite) {
            this.setListenerHeavy(true);
        }

        this.setStatsListenerRegistrations(this.getStatsListenerRegistrations() + 1L);
    }

    /**
     * Takes a key snapshot first so removals cannot disturb iteration, removes each key from the
     * primary map, and returns each key's status for the caller.
     */
    public Map clear(PartitionSet partMask) {
        PartitionedCache$ResourceCoordinator coord = this.getResourceCoordinator();
        Map mapResource = this.getResourceMap();
        Map mapStatus = new HashMap();

        Set setKeys = this.collectKeySet(partMask, true);
        for (Iterator iter = setKeys.iterator(); iter.hasNext();) {
            Binary binKey = (Binary) iter.next();
            mapResource.remove(binKey);
            PartitionedCache$Storage$EntryStatus status = coord.getStatus(this, binKey);
            mapStatus.put(binKey, status);
        }
        return mapStatus;
    }

    /**
     * Sorts entries by the limit filter's comparator wrapped to compare entries, then pages with a
     * clone, leaving the caller's filter comparator untouched.
     */
    protected Object[] extractBinaryEntries(Object[] aEntry, LimitFilter filterLimit) {
        Comparator comparator = new EntryComparator(filterLimit.getComparator(), EntryComparator.CMP_ENTRY);
        Arrays.sort(aEntry, comparator);

        LimitFilter filterLimit1 = (LimitFilter) filterLimit.clone();
        filterLimit1.setComparator(comparator);
        return filterLimit1.extractPage(aEntry);
    }

    /**
     * Collects requests for keys in the partition while holding the list's monitor and fires them
     * after releasing it, since a fired request may add itself back to the list.
     * EventDeathException from a request is swallowed so the others still run.
     */
    protected void firePendingLocks(int iPartition) {
        PartitionedCache service = this.getService();
        List listFire = null;
        List listPending = this.getPendingLockRequest();

        synchronized (listPending) {
            if (!listPending.isEmpty()) {
                listFire = new ArrayList(listPending.size());

                for (Iterator iter = listPending.iterator(); iter.hasNext();) {
                    PartitionedCache$LockRequest msgLock = (PartitionedCache$LockRequest) iter.next();
                    if (service.getKeyPartition(msgLock.getKey()) == iPartition) {
                        iter.remove();
                        listFire.add(msgLock);
                    }
                }
            }
        }

        if (listFire != null && !listFire.isEmpty()) {
            for (Iterator iter = listFire.iterator(); iter.hasNext();) {
                PartitionedCache$LockRequest msgLock = (PartitionedCache$LockRequest) iter.next();
                try {
                    msgLock.onReceived();
                } catch (EventDeathException e) {
                }
            }
        }
    }

    /**
     * Fires every waiting request for the key; on the service thread the request runs directly,
     * elsewhere it is handed to the service's onLockRequest.
     */
    public void firePendingLocks(Binary binKey) {
        List listFire = null;
        List listPending = this.getPendingLockRequest();
        synchronized (listPending) {
            if (!listPending.isEmpty()) {
                listFire = new ArrayList(listPending.size());

                for (Iterator iter = listPending.iterator(); iter.hasNext();) {
                    PartitionedCache$LockRequest msgLock = (PartitionedCache$LockRequest) iter.next();
                    if (msgLock.getKey().equals(binKey)) {
                        iter.remove();
                        listFire.add(msgLock);
                    }
                }
            }
        }

        if (listFire != null && !listFire.isEmpty()) {
            PartitionedCache service = this.getService();
            for (Iterator iter = listFire.iterator(); iter.hasNext();) {
                PartitionedCache$LockRequest msgLock = (PartitionedCache$LockRequest) iter.next();
                try {
                    if (Thread.currentThread() == service.getThread()) {
                        msgLock.onReceived();
                    } else {
                        service.onLockRequest(msgLock);
                    }
                } catch (EventDeathException e) {
                }
            }
        }
    }

    /**
     * For a partition-aware backup map destroys each partition this member holds as backup;
     * otherwise returns the map through a backing manager of the backup type. The field then
     * becomes EMPTY_MAP.
     */
    protected void invalidateBackupMap() {
        Map mapBackup = this.getBackupMap();

        if (mapBackup instanceof PartitionAwareBackingMap) {
            PartitionAwareBackingMap mapPartitioned = (PartitionAwareBackingMap) mapBackup;
            PartitionSet partitions = ((PartitionedCache) this.getService()).collectOwnedPartitions(false);
            for (int iPartition = partitions.next(0); iPartition >= 0; iPartition = partitions.next(iPartition + 1)) {
                mapPartitioned.destroyPartition(iPartition);
            }
        } else {
            PartitionedCache$Storage$BackingManager mgr =
                    (PartitionedCache$Storage$BackingManager) this._newChild("BackingManager");

            mgr.setType(this.getService().getBackupType());
            mgr.releaseBackingMap(this.getCacheName(), mapBackup);
        }
        this.setBackupMap(Collections.EMPTY_MAP);
    }

    /**
     * Moves each entry of the partition from one map to another, removing it from the source; a
     * concurrent modification restarts the scan, and already moved entries are no longer in the
     * source.
     */
    protected void moveData(int iPartition, Map mapFrom, Map mapTo, String sDescr) {
        Iterator iter;
        PartitionedCache service = this.getService();

        // this usually takes one pass, but if concurrent modification occurs
        // we can tolerate this condition
        while (true) {
            try {
                for (iter = mapFrom.entrySet().iterator(); iter.hasNext();) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    Binary binKey = (Binary) entry.getKey();
                    if (service.getKeyPartition(binKey) == iPartition) {
                        mapTo.put(binKey, entry.getValue());
                        iter.remove();
                    }
                }
                break;
            } catch (ConcurrentModificationException e) {
                Component._trace("Failed to move " + sDescr + ": " + e + "; trying again", 2);
            }
        }
    }

    /**
     * For a partition-aware backup map the partition's own map is emptied whole and then
     * destroyed; for a plain map only keys that hash to the partition are removed.
     */
    protected void releaseBackupResources(int iPartition) {
        PartitionedCache service = this.getService();

        Map map = this.getBackupMap();
        PartitionAwareBackingMap mapPartitioned = null;
        if (map instanceof PartitionAwareBackingMap) {
            mapPartitioned = (PartitionAwareBackingMap) map;
            map = mapPartitioned.getPartitionMap(iPartition);
        }

        for (Iterator iter = map.keySet().iterator(); iter.hasNext();) {
            Binary binKey = (Binary) iter.next();
            if (mapPartitioned != null || service.getKeyPartition(binKey) == iPartition) {
                iter.remove();
            }
        }

        if (mapPartitioned != null) {
            mapPartitioned.destroyPartition(iPartition);
        }
    }

    /**
     * Removal failures are traced and reported as null, so the caller treats the entry as absent
     * and moves nothing.
     */
    protected Binary removeSafe(Binary binKey) {
        Binary binValue;
        try {
            binValue = (Binary) this.getResourceMap().remove(binKey);
        } catch (Throwable e) {
            Component._trace("Failed remove during transfer: key=" + binKey + " " + e, 1);
            binValue = null;
        }
        return binValue;
    }

    /**
     * Null names fail the assertion. Before construction finishes the call changes nothing;
     * afterwards it must run on the service thread, a second call with a different name throws,
     * and the first call builds the primary map, the backup map when backups are configured, and
     * registers a management bean.
     */
    public void setCacheName(String sName) {
        Component._assert(sName != null);

        if (this.is_Constructed()) {
            PartitionedCache service = (PartitionedCache) this.getService();
            Component._assert(Thread.currentThread() == service.getThread());

            String sNameOld = this.getCacheName();
            if (sNameOld != null) {
                if (!sNameOld.equals(sName)) {
                    throw new IllegalStateException("Attempt to modify the CacheName: "
                            + this + " to " + sName);
                }
            } else {
                // Maps are built before the name field is set, so the name is not recorded if
                // instantiateResourceMap throws.
                this.instantiateResourceMap(sName);
                if (service.getBackupCount() > 0) {
                    this.instantiateBackupMap(sName);
                }
                this.__m_CacheName = (sName);

                Registry registry = service.getCluster().getManagement();
                if (registry != null) {
                    String sBean = Registry.STORAGE_MANAGER_TYPE + ",service=" + service.getServiceName()
                            + ",cache=" + sName;
                    registry.register(registry.ensureGlobalName(sBean), this);
                }
            }
        }
    }

    /**
     * A lease held by another holder makes this fail: the unlocking holder's own pending lock
     * requests for the key are answered with RETRY and false is returned. Otherwise the lease is
     * removed, even when none existed, and true is returned.
     */
    public boolean unlock(Lease lease) {
        Map mapLease = this.getLeaseMap();
        Object binKey = lease.getResourceKey();
        Lease leaseCurrent = (Lease) mapLease.get(binKey);
        if (leaseCurrent != null
                && (leaseCurrent.getHolderId() != lease.getHolderId()
                || leaseCurrent.getHolderThreadId() != lease.getHolderThreadId())) {
            List listPending = this.getPendingLockRequest();

            synchronized (listPending) {
                PartitionedCache service = this.getService();
                for (Iterator iter = listPending.iterator(); iter.hasNext();) {
                    PartitionedCache$LockRequest msgRequest = (PartitionedCache$LockRequest) iter.next();
                    if (msgRequest.getKey().equals(binKey)
                            && msgRequest.getLeaseHolderId() == lease.getHolderId()
                            && msgRequest.getLeaseThreadId() == lease.getHolderThreadId()) {
                        iter.remove();

                        Grid$Response response =
                                (Grid$Response) service.instantiateMessage("Response");

                        response.respondTo(msgRequest);
                        response.setResult(SimpleResponse.RESULT_RETRY);
                        service.post(response);
                    }
                }
            }
            return false;
        }

        mapLease.remove(binKey);
        return true;
    }

    /**
     * Returns a snapshot of one partition's keys from the partition-aware map or key index; when
     * neither has the partition map, an empty primary map gives an empty set and a non-empty one
     * is scanned in full.
     */
    public Set collectKeySet(int iPartition) {
        Map mapPrime = this.getResourceMap();

        Map mapPartition = null;
        if (mapPrime instanceof PartitionAwareBackingMap) {
            mapPartition = ((PartitionAwareBackingMap) mapPrime).getPartitionMap(iPartition);
        } else {
            PartitionAwareBackingMap mapKeyIndex = this.getPartitionedKeyIndex();
            if (mapKeyIndex != null) {
                mapPartition = mapKeyIndex.getPartitionMap(iPartition);
            }
        }

        Set set;
        if (mapPartition == null) {
            if (mapPrime.isEmpty()) {
                set = NullImplementation.getSet();
            } else {
                Component._trace("Collecting keys for partition " + iPartition + ": "
                        + this.getCacheName(), 4);

                // A one-partition mask lets the full scan reuse extractKeysDirect.
                PartitionSet partMask = new PartitionSet(this.getService().getPartitionCount());
                partMask.add(iPartition);
                set = extractKeysDirect(mapPrime, partMask);
            }
        } else {
            set = new ImmutableArrayList(mapPartition.keySet().toArray());
        }
        return set;
    }

    /**
     * Builds an object-form event over the proxy map; the type keeps only masked type bits and the
     * synthetic flag is taken from its own bit. Values already converted on the entry are reused
     * when their binary form matches, so they are not converted twice.
     */
    protected ConverterCollections.ConverterMapEvent createConverterEvent(int nEventType, Binary binKey,
            Binary binValueOld, Binary binValueNew, PartitionedCache$Storage$BinaryEntry binEntry) {
        Converter conv = this.getConverterUp();

        PartitionedCache$Storage$ProxyStorage mapProxy = (PartitionedCache$Storage$ProxyStorage) this._findChild("ProxyStorage");
        CacheEvent evtProxy = new CacheEvent(mapProxy, nEventType & MapEventMessage.EVT_TYPE_MASK,
                binKey, binValueOld, binValueNew, (nEventType & MapEventMessage.EVT_SYNTHETIC) != 0);

        ConverterCollections.ConverterMapEvent evt = (ConverterCollections.ConverterMapEvent)
                ConverterCollections.getMapEvent(mapProxy, evtProxy, conv, conv, binEntry.getContext());

        if (binEntry != null) {
            if (binEntry.isValueConverted()) {
                if (Base.equals(binValueOld, binEntry.getBinaryValue())) {
                    evt.setOldValue(binEntry.getValue());
                }
                if (Base.equals(binValueNew, binEntry.getBinaryValue())) {
                    evt.setNewValue(binEntry.getValue());
                }
            }
        }
        return evt;
    }

    /**
     * Keeps every key whose partition is in the mask; on concurrent modification the scan restarts
     * and keys found earlier stay in the set, where duplicates merge.
     */
    protected Set extractKeysDirect(Map map, PartitionSet partMask) {
        PartitionedCache service = (PartitionedCache) this.getService();
        Set setKeys = new HashSet();

        // this usually takes one pass, but if concurrent modification occurs
        // we can tolerate this condition
        while (true) {
            try {
                for (Iterator iter = map.keySet().iterator(); iter.hasNext();) {
                    Binary binKey = (Binary) iter.next();
                    if (partMask.contains(service.getKeyPartition(binKey))) {
                        setKeys.add(binKey);
                    }
                }
                break;
            } catch (ConcurrentModificationException e) {
            }
        }
        return setKeys;
    }

    /**
     * Moving to primary puts data in place before leases and key listeners move; moving to backup
     * moves leases, fires waiting lock requests, moves listeners, and moves data last.
     */
    public void movePartition(int iPartition, boolean fToBackup) {
        Map mapFrom;
        Map mapTo;

        if (!fToBackup) {
            this.moveResourcesToPrimary(iPartition);
        }

        mapFrom = fToBackup ? this.getLeaseMap() : this.getBackupLeaseMap();
        mapTo = fToBackup ? this.getBackupLeaseMap() : this.getLeaseMap();
        this.moveData(iPartition, mapFrom, mapTo, "locks");

        if (fToBackup) {
            this.firePendingLocks(iPartition);
        }

        mapFrom = fToBackup ? this.getKeyListenerMap() : this.getBackupKeyListenerMap();
        if (mapFrom != null && !mapFrom.isEmpty()) {
            mapTo = fToBackup ? this.ensureBackupKeyListenerMap() : this.ensureKeyListenerMap();
            this.moveData(iPartition, mapFrom, mapTo, "listeners");
        }

        if (fToBackup) {
            this.moveResourcesToBackup(iPartition);
        }
    }

    /**
     * Removes each key under a per-key transfer lock and processes the resulting change at once,
     * then destroys the partition in the partition-aware map or key index.
     */
    protected void releasePrimaryResources(int iPartition) {
        PartitionedCache service = this.getService();

        Map mapPrime = this.getResourceMap();
        Set setKeys = this.collectKeySet(iPartition);
        PartitionedCache$ResourceCoordinator coordinator = this.getResourceCoordinator();

        for (Iterator iter = setKeys.iterator(); iter.hasNext();) {
            Binary binKey = (Binary) iter.next();
            coordinator.lockForTransfer(this, binKey);
            try {
                mapPrime.remove(binKey);
                service.processChanges();

                // Both counters are decremented after processChanges, offsetting the remove
                // counted in doBackingMapEvent for this non-synthetic delete and taking the entry
                // off the insert count.
                this.getStatsInserts().decrement();
                this.getStatsRemoves().decrement();
            } finally {
                coordinator.unlock(this, binKey);
            }
        }

        PartitionAwareBackingMap mapKeyIndex = this.getPartitionedKeyIndex();
        if (mapPrime instanceof PartitionAwareBackingMap) {
            ((PartitionAwareBackingMap) mapPrime).destroyPartition(iPartition);
        } else if (mapKeyIndex != null) {
            mapKeyIndex.destroyPartition(iPartition);
        }
    }

    /**
     * Finds partitions present in the primary or backup map that this member does not own; with
     * fFix it also deletes them. Returns the set found, or null when there is none.
     */
    public PartitionSet validatePartitionedContent(boolean fPrimary, boolean fFix) {
        PartitionedCache service = this.getService();
        Map map = fPrimary ? this.getResourceMap() : this.getBackupMap();
        PartitionSet partsInvalid = service.collectOwnedPartitions(fPrimary);
        // Inverting the owned set gives every partition not owned, e.g. owning 0 and 1 of 4 leaves
        // 2 and 3 as candidates.
        partsInvalid.invert();

        if (map instanceof PartitionAwareBackingMap) {
            PartitionAwareBackingMap mapPartitioned = (PartitionAwareBackingMap) map;
            for (int iPartition = partsInvalid.next(0); iPartition >= 0; iPartition = partsInvalid.next(iPartition + 1)) {
                // For a partitioned map only existing partition maps are real; partitions that
                // have no map are dropped from the set, and the others are destroyed when fixing.
                if (mapPartitioned.getPartitionMap(iPartition) == null) {
                    partsInvalid.remove(iPartition);
                } else if (fFix) {
                    mapPartitioned.destroyPartition(iPartition);
                }
            }
        } else {
            // For a plain map the candidates are narrowed to partitions that actually hold keys.
            PartitionSet partsTemp = new PartitionSet(partsInvalid.getPartitionCount());
            for (Iterator iter = map.keySet().iterator(); iter.hasNext();) {
                Binary binKey = (Binary) iter.next();
                int iPartition = service.getKeyPartition(binKey);
                if (partsInvalid.contains(iPartition)) {
                    partsTemp.add(iPartition);
                    if (fFix) {
                        iter.remove();
                    }
                }
            }
            partsInvalid = partsTemp;
        }

        if (!partsInvalid.isEmpty()) {
            PartitionAwareBackingMap mapKeyIndex;
            // When fixing, matching key-index partitions are destroyed as well so the index stays
            // in step with the data.
            if (fFix && (mapKeyIndex = this.getPartitionedKeyIndex()) != null) {
                for (int iPartition = partsInvalid.next(0); iPartition >= 0; iPartition = partsInvalid.next(iPartition + 1)) {
                    if (mapKeyIndex.getPartitionMap(iPartition) != null) {
                        mapKeyIndex.destroyPartition(iPartition);
                    }
                }
            }

            Component._trace("Discovered non-owned " + (fPrimary ? "primary" : "backup") +
                    " " + partsInvalid, 1);
        } else {
            partsInvalid = null;
        }
        return partsInvalid;
    }

    /**
     * On the partition's primary owner, counts the event and spins until the key's status is
     * active, then adds the event to the coordinator's fabric under both the thread queue and the
     * status queue. On any other member an insert or update is traced and its key removed from the
     * map; deletes are ignored.
     */
    public void doBackingMapEvent(MapEvent evt) {
        PartitionedCache service = this.getService();
        Binary binKey = (Binary) evt.getKey();
        int iPartition = service.getKeyPartition(binKey);
        int nOwner = service.getPartitionAssignments()[iPartition][0];
        int nMemberThis = service.getThisMember().getId();
        int nEvent = evt.getId();

        if (nOwner == nMemberThis) {
            PartitionedCache$ResourceCoordinator coordinator = this.getResourceCoordinator();
            BMEventFabric.EventQueue queueByThd = coordinator.getEventQueue();

            switch (nEvent) {
                case MapEvent.ENTRY_INSERTED:
                    this.getStatsInserts().increment();
                    break;

                case MapEvent.ENTRY_DELETED:
                    // A synthetic delete counts as an eviction and any other delete as a remove.
                    if (evt instanceof CacheEvent && ((CacheEvent) evt).isSynthetic()) {
                        this.getStatsEvictions().increment();
                    } else {
                        this.getStatsRemoves().increment();
                    }
                    break;
            }
            // The status is fetched again on each pass because an inactive one may be replaced;
            // the loop only exits once an active status accepts the event.
            while (true) {
                PartitionedCache$Storage$EntryStatus status = coordinator.ensureStatus(this, binKey);
                synchronized (status) {
                    if (status.isActive()) {
                        BMEventFabric fabric = coordinator.getEventFabric();
                        BMEventFabric.EventHolder holder = BMEventFabric.
                                createEventHolder(status, evt, coordinator.getIdCounter().increment());
                        fabric.add(holder, queueByThd, status.getEventQueue());
                        break;
                    }
                }
            }
        } else if (nEvent != MapEvent.ENTRY_DELETED) {
            Component._trace("An entry was inserted into the backing map for the "
                    + "partitioned cache \"" + this.getCacheName()
                    + "\" that is not owned by this member; the entry will be removed.\n" + evt + '\n' +
                    Component.get_StackTrace(), 1);
            try {
                // Errors while removing the stray key are swallowed.
                evt.getMap().keySet().remove(binKey);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads the value straight from the primary map into the status; null when absent.
     */
    public PartitionedCache$Storage$EntryStatus get(Binary binKey) {
        PartitionedCache$ResourceCoordinator resourceCoord = this.getResourceCoordinator();
        PartitionedCache$Storage$EntryStatus status = resourceCoord.ensureStatus(this, binKey);
        status.setResult((Binary) this.getResourceMap().get(binKey));
        return status;
    }

    /**
     * Uses an evicting backup map when the primary is read-write backed and the optimistic backup
     * count is below the backup count; otherwise the backing manager builds a backup-type map,
     * split into partitions for every backup store from 1 to the backup count when partitioned.
     */
    protected void instantiateBackupMap(String sCacheName) {
        PartitionedCache service = (PartitionedCache) this.getService();
        Map mapBackup = null;

        if (this.getResourceMap() instanceof ReadWriteBackingMap
                && service.getBackupCountOpt() < service.getBackupCount()) {
            mapBackup = new ReadWriteBackingMap.EvictingBackupMap();
        }

        if (mapBackup == null) {
            PartitionedCache$Storage$BackingManager mgr =
                    (PartitionedCache$Storage$BackingManager) this._newChild("BackingManager");

            mgr.setCacheName(sCacheName);
            mgr.setType(service.getBackupType());

            if (mgr.isPartitioned()) {
                PartitionSplittingBackingMap mapPartitioned =
                        new PartitionSplittingBackingMap(mgr, sCacheName + "$Backup");
                mapPartitioned.setStrict(service.isStrictPartitioning());

                for (int iStore = 1; iStore <= service.getBackupCount(); iStore++) {
                    this.initializePartitions(mapPartitioned, iStore);
                }

                mapBackup = mapPartitioned;
            } else {
                mapBackup = mgr.instantiateBackingMap(sCacheName);
            }
        }

        // Entries already held in the interim backup map from onInit are copied into the new map,
        // then cleared; a NullPointerException during the copy is swallowed.
        Map mapOld = this.getBackupMap();
        if (!mapOld.isEmpty()) {
            try {
                Component._trace("Transferring " + mapOld.size() + " to backup for: " + sCacheName, 5);
                mapBackup.putAll(mapOld);
            } catch (NullPointerException e) {
            }
            mapOld.clear();
        }

        this.setPreferPutAllBackup(DefaultConfigurableCacheFactory.isPutAllOptimized(mapBackup));
        this.setBackupMap(mapBackup);
    }

    /**
     * Detaches the primary listener, drops listener registrations, releases the primary map to the
     * manager and unregisters its bean, tears down backups when configured, then clears leases,
     * indexes and filter ids and marks the storage invalid.
     */
    public void invalidate() {
        PartitionedCache service = (PartitionedCache) this.getService();
        Map mapPrime = this.getResourceMap();

        MapListener listener = this.getPrimaryListener();
        if (listener != null) {
            ((ObservableMap) mapPrime).removeMapListener(listener);
        }

        this.setListenerMap(null);
        this.setKeyListenerMap(null);

        String sName = this.getCacheName();
        BackingMapManager manager = service.getBackingMapManager();
        if (sName != null) {
            if (manager != null) {
                try {
                    // A manager failure is traced so teardown still continues.
                    manager.releaseBackingMap(sName, mapPrime);
                } catch (RuntimeException e) {
                    Component._trace("BackingMapManager " + manager.getClass().getName()
                            + ": failed to release a cache: " + sName, 1);
                    Component._trace(e);
                }
            }

            Registry registry = service.getCluster().getManagement();
            if (registry != null) {
                String sBean = Registry.STORAGE_MANAGER_TYPE
                        + ",service=" + service.getServiceName()
                        + ",cache=" + sName;

                registry.unregister(registry.ensureGlobalName(sBean));
            }
        }

        if (service.getBackupCount() > 0) {
            this.setBackupKeyListenerMap(null);
            this.invalidateBackupMap();
        }

        this.getLeaseMap().clear();
        this.setResourceMap(Collections.EMPTY_MAP);
        this.setIndexMap(null);
        this.setFilterIdMap(null);
        this.setValid(false);
    }

    /**
     * Moves each key of the partition from primary to backup, counting each moved entry out of
     * inserts, then processes the queued changes before destroying the primary-side partition map.
     */
    protected void moveResourcesToBackup(int iPartition) {
        PartitionedCache service = this.getService();
        Map mapPrime = this.getResourceMap();
        Map mapBackup = this.getBackupMap();
        boolean fPutAll = this.isPreferPutAllBackup();

        Set setKeys = this.collectKeySet(iPartition);

        // The backup partition map is created before entries are written into it.
        if (mapBackup instanceof PartitionAwareBackingMap) {
            ensurePartition((PartitionAwareBackingMap) mapBackup, iPartition);
        }

        for (Iterator iter = setKeys.iterator(); iter.hasNext();) {
            Binary binKey = (Binary) iter.next();
            Binary binValue = this.removeSafe(binKey);

            if (binValue != null) {
                if (fPutAll) {
                    mapBackup.putAll(Collections.singletonMap(binKey, binValue));
                } else {
                    mapBackup.put(binKey, binValue);
                }
                this.getStatsInserts().decrement();
            }
        }

        service.processChanges();

        if (mapPrime instanceof PartitionAwareBackingMap) {
            ((PartitionAwareBackingMap) mapPrime).destroyPartition(iPartition);
        } else {
            PartitionAwareBackingMap mapKeyIndex = this.getPartitionedKeyIndex();
            if (mapKeyIndex != null) {
                mapKeyIndex.destroyPartition(iPartition);
            }
        }
    }

    /**
     * Creates the primary and key-index partitions first, then moves matching backup entries with
     * putPrimaryResource so expiry decorations apply, removes them from the backup, processes
     * changes, and destroys the backup partition.
     */
    protected void moveResourcesToPrimary(int iPartition) {
        PartitionedCache service = this.getService();

        Map mapFrom = this.getBackupMap();
        PartitionAwareBackingMap mapPartitioned = null;
        if (mapFrom instanceof PartitionAwareBackingMap) {
            mapPartitioned = (PartitionAwareBackingMap) mapFrom;
            mapFrom = mapPartitioned.getPartitionMap(iPartition);
        }

        Map mapTo = this.getResourceMap();
        if (mapTo instanceof PartitionAwareBackingMap) {
            ensurePartition((PartitionAwareBackingMap) mapTo, iPartition);
        }

        PartitionAwareBackingMap mapKeyIndex = this.getPartitionedKeyIndex();
        if (mapKeyIndex != null) {
            ensurePartition(mapKeyIndex, iPartition);
        }

        for (Iterator iter = mapFrom.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            Binary binKey = (Binary) entry.getKey();
            if (mapPartitioned != null || service.getKeyPartition(binKey) == iPartition) {
                this.putPrimaryResource(binKey, (Binary) entry.getValue());
                this.getStatsInserts().increment();
                iter.remove();
            }
        }

        service.processChanges();

        if (mapPartitioned != null) {
            mapPartitioned.destroyPartition(iPartition);
        }
    }

    /**
     * Sets up an interim backup map and backup lease map when backups exist, the converters, an
     * empty unmodifiable primary map and the atomic counters, all before the superclass's onInit.
     */
    public void onInit() {
        PartitionedCache service = (PartitionedCache) this.getService();

        if (service.getBackupCount() > 0) {
            this.setBackupMap(new SegmentedHashMap());
            this.setBackupLeaseMap(new SafeHashMap());
        }

        PartitionedCache$BackingMapContext ctx = service.getBackingMapContext();
        this.setConverterUp(ctx.getValueFromInternalConverter());
        this.setConverterKeyDown(ctx.getKeyToInternalConverter());
        this.setConverterValueDown(ctx.getValueToInternalConverter());
        this.setResourceMap(Collections.unmodifiableMap(NullImplementation.getMap()));

        this.setStatsInserts(AtomicCounter.newAtomicCounter());
        this.setStatsRemoves(AtomicCounter.newAtomicCounter());
        this.setStatsEvictions(AtomicCounter.newAtomicCounter());

        super.onInit();
    }

    /**
     * Releases the partition's key listeners and leases from primary or backup side; for primary,
     * waiting lock requests are fired before the data goes, then the data is released.
     */
    public void releasePartition(int iPartition, boolean fPrimary) {
        Map map = fPrimary ? this.getKeyListenerMap() : this.getBackupKeyListenerMap();
        if (map != null && !map.isEmpty()) {
            this.releaseData(iPartition, map, "listeners");
        }

        map = fPrimary ? this.getLeaseMap() : this.getBackupLeaseMap();
        this.releaseData(iPartition, map, "locks");

        if (fPrimary) {
            this.firePendingLocks(iPartition);
        }

        if (fPrimary) {
            this.releasePrimaryResources(iPartition);
        } else {
            this.releaseBackupResources(iPartition);
        }
    }

    /**
     * Applies the event to every index by its type. An index that throws is traced and removed
     * through the iterator so later queries stop using it.
     */
    public void updateIndex(MapEvent event, PartitionedCache$Storage$BinaryEntry binEntry) {
        Map mapIndex = this.getIndexMap();
        if (mapIndex != null && !mapIndex.isEmpty()) {
            for (Iterator iter = mapIndex.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entryIndex = (Map.Entry) iter.next();

                try {
                    MapIndex index = (MapIndex) entryIndex.getValue();
                    switch (event.getId()) {
                        case MapEvent.ENTRY_INSERTED:
                            index.insert(binEntry);
                            break;

                        case MapEvent.ENTRY_UPDATED:
                            index.update(binEntry);
                            break;

                        case MapEvent.ENTRY_DELETED:
                            index.delete(binEntry);
                            break;
                    }
                } catch (RuntimeException e) {
                    Component._trace("Exception occured during index update: "
                            + binEntry.getKey() + "; removing the index...", 1);
                    Component._trace(e);
                    iter.remove();
                }
            }
        }
    }

    /**
     * Drops registrations from members no longer in the service in all three listener maps,
     * removing keys whose member maps empty; each map retries its scan on concurrent modification.
     * Filter ids of departed members are dropped too.
     */
    public void validateListeners() {
        PartitionedCache service = this.getService();
        MemberSet setMembers = service.getServiceMemberSet();
        Map[] aMap = new Map[]{this.getListenerMap(), this.getKeyListenerMap(), this.getBackupKeyListenerMap()};

        // get rid of listeners from dead members
        for (int i = 0, c = aMap.length; i < c; i++) {
            // retry until no concurrent modification occurs
            for (Map map = aMap[i]; map != null;) {
                try {
                    for (Iterator iter = map.values().iterator(); iter.hasNext();) {
                        Map mapMembers = (Map) iter.next();
                        mapMembers.keySet().retainAll(setMembers);
                        if (mapMembers.isEmpty()) {
                            iter.remove();
                        }
                    }
                    break;
                } catch (ConcurrentModificationException eCME) {
                }
            }
        }

        // get rid of FilterId from dead members
        Map mapFilterId = this.getFilterIdMap();
        if (mapFilterId != null) {
            mapFilterId.keySet().retainAll(setMembers);
        }
    }

    /**
     * Stores an absolute cluster-time expiry as a decoration: a negative delay becomes
     * EXPIRY_NEVER, otherwise now plus the delay; e.g. at time 10000 a delay of 500 stores 10500,
     * which decodeExpiry turns back into a delay.
     */
    protected Binary encodeExpiry(Binary binValue, long cMillis) {
        WriteBuffer buf = new BinaryWriteBuffer(8, 8);
        try {
            WriteBuffer.BufferOutput out = buf.getBufferOutput();
            out.writeLong(cMillis < 0 ? CacheMap.EXPIRY_NEVER : this.getService().getClusterTime() + cMillis);
        } catch (IOException e) {
            throw new WrapperException(e);
        }
        return ExternalizableHelper.decorate(binValue, ExternalizableHelper.DECO_EXPIRY, buf.toBinary());
    }

    /**
     * Asks the manager for a map, clearing any leftover content; a null result or a thrown
     * exception leaves the existing map. The map is wrapped if not observable, gets the primary
     * listener, and has partitions created for owned partitions, or a partitioned key index is
     * built beside it.
     */
    protected void instantiateResourceMap(String sCacheName) {
        PartitionedCache service = (PartitionedCache) this.getService();
        Map mapResource = this.getResourceMap();
        BackingMapManager manager = service.getBackingMapManager();

        if (manager != null) {
            Map mapNew = null;
            try {
                mapNew = manager.instantiateBackingMap(sCacheName);
                if (mapNew == null) {
                    Component._trace("BackingMapManager " + manager.getClass().getName()
                            + ": returned \"null\" for a cache: " + sCacheName, 1);
                } else if (!mapNew.isEmpty()) {
                    mapNew.clear();
                }
            } catch (RuntimeException e) {
                Component._trace("BackingMapManager " + manager.getClass().getName()
                        + ": failed to instantiate a cache: " + sCacheName, 1);
                Component._trace(e);
            }

            if (mapNew != null) {
                if (!(mapNew instanceof ObservableMap)) {
                    mapNew = new WrapperObservableMap(mapNew);
                }
                ((ObservableMap) mapNew).addMapListener(this.instantiatePrimaryListener());

                this.setPreferPutAllPrimary(DefaultConfigurableCacheFactory.isPutAllOptimized(mapNew));

                mapResource = mapNew;
                this.setResourceMap(mapNew);
            }
        }

        if (mapResource instanceof PartitionAwareBackingMap) {
            this.initializePartitions((PartitionAwareBackingMap) mapResource, 0);
        } else {
            PartitionedCache$Storage$BackingManager mgr =
                    (PartitionedCache$Storage$BackingManager) this._newChild("BackingManager");

            mgr.setCacheName(sCacheName);
            mgr.setType(PartitionedCache$Storage$BackingManager.KEY_INDEX);

            PartitionSplittingBackingMap mapKeyIndex =
                    new PartitionSplittingBackingMap(mgr, sCacheName + "$KeyIndex");
            mapKeyIndex.setStrict(service.isStrictPartitioning());
            this.initializePartitions(mapKeyIndex, 0);
            this.setPartitionedKeyIndex(mapKeyIndex);
        }
    }

    /**
     * Gathers entries for slots iFromIndex to iToIndex, by key or as given entries, and runs the
     * processor once on the whole set. On success each entry's result is stored and changes
     * written; when processAll throws, only entries outside the set are written and the error is
     * rethrown. Every status reaches setStatus in any case.
     */
    public void invokeAll(Object[] aoKey, Object[] aStatus, int iFromIndex, int iToIndex,
            InvocableMap.EntryProcessor agent, Set setStatus, boolean fByKey) {
        PartitionedCache$ResourceCoordinator coordinator = this.getResourceCoordinator();
        Converter convDown = this.getConverterValueDown();
        HashSet setEntries = new HashSet();

        for (int i = iFromIndex; i < iToIndex; i++) {
            PartitionedCache$Storage$EntryStatus status;
            PartitionedCache$Storage$BinaryEntry entry;
            if (fByKey) {
                Binary binKey = (Binary) aoKey[i];
                status = coordinator.getStatus(this, binKey);
                entry = status.ensureBinaryEntry(this, binKey, null);
            } else {
                entry = (PartitionedCache$Storage$BinaryEntry) aoKey[i];
                status = coordinator.getStatus(this,
                        entry.getBinaryKey());
            }
            aStatus[i] = status;
            setEntries.add(entry);
        }

        try {
            Map mapResult = null;
            Throwable exception = null;

            try {
                mapResult = agent.processAll(setEntries);
            } catch (Throwable e) {
                exception = e;
            }

            for (int i = iFromIndex; i < iToIndex; i++) {
                PartitionedCache$Storage$EntryStatus status = (PartitionedCache$Storage$EntryStatus) aStatus[i];

                PartitionedCache$Storage$BinaryEntry entry = status.getBinaryEntry();

                // Equal entries merge in the HashSet, so an entry not found in it after a failure
                // is still written back.
                if (exception == null || !setEntries.contains(entry)) {
                    Object oKey = entry.getKey();
                    if (exception == null && mapResult != null && mapResult.containsKey(oKey)) {
                        status.setResult((Binary) convDown.convert(mapResult.get(oKey)));
                    }
                    this.postInvoke(status.getBinaryEntry());
                }
            }
            if (exception != null) {
                throw Base.ensureRuntimeException(exception);
            }
        } finally {
            for (int i = iFromIndex; i < iToIndex; i++) {
                setStatus.add((PartitionedCache$Storage$EntryStatus) aStatus[i]);
            }
        }
    }

    /**
     * Only a changed entry runs triggers, is frozen read-only, and is written: removed entries
     * through the key set, updates only when the binary value differs from the original.
     */
    protected void postInvoke(PartitionedCache$Storage$BinaryEntry entry) {
        if (entry.isValueChanged()) {
            this.processTriggers(entry);
            entry.ensureReadOnly();

            Binary binKey = entry.getBinaryKey();
            Map mapResource = this.getResourceMap();
            if (entry.isValueRemoved()) {
                mapResource.keySet().remove(binKey);
            } else {
                Binary binValueNew = entry.getBinaryValue();
                Binary binValueOld = entry.getOriginalBinaryValue();
                if (!Base.equals(binValueNew, binValueOld)) {
                    this.putPrimaryResource(binKey, binValueNew);
                }
            }
        }
    }

    /**
     * Like postInvoke but records the previous value as the status result. When the remove is
     * blind and nothing is indexed, the old value may be skipped unless listeners need it; HEAVY
     * and CONDITIONAL fall through to break after resetting the flag.
     */
    protected void postRemove(PartitionedCache$Storage$BinaryEntry entry, PartitionedCache$Storage$EntryStatus status,
            boolean fBlind) {
        if (entry.isValueChanged()) {
            this.processTriggers(entry);
            entry.ensureReadOnly();

            Binary binKey = entry.getBinaryKey();
            boolean fIgnoreOldValue = fBlind && !this.isIndexed();
            if (fIgnoreOldValue) {
                switch (this.getListenerType(binKey)) {
                    case LISTEN_HEAVY:
                    case LISTEN_CONDITIONAL:
                        fIgnoreOldValue = false;
                    case LISTEN_LITE:
                    case LISTEN_NONE:
                        break;
                    default:
                        throw new IllegalStateException();
                }
            }

            Binary binValueReturn = null;
            Map mapResource = this.getResourceMap();
            // Skipping the old value returns only the existence marker, e.g. a present key gives
            // BINARY_EXISTS and a missing one null.
            if (entry.isValueRemoved()) {
                binValueReturn = fIgnoreOldValue ? mapResource.keySet().remove(binKey) ?
                        BINARY_EXISTS :
                        null :
                        (Binary) mapResource.remove(binKey);
            } else if (entry.isValueUpdated()) {
                Binary binValueNew = entry.getBinaryValue();

                if (fIgnoreOldValue) {
                    binValueReturn = mapResource.containsKey(binKey) ?
                            BINARY_EXISTS : null;
                    mapResource.putAll(Collections.singletonMap(binKey, binValueNew));
                } else {
                    binValueReturn = (Binary) mapResource.put(binKey, binValueNew);
                }
            }
            status.setResult(binValueReturn);
        }
    }

    /**
     * Read failures during transfer are traced and reported as null.
     */
    public Binary getSafeValue(Binary binKey) {
        Binary binValue;
        try {
            binValue = (Binary) this.getResourceMap().get(binKey);
        } catch (Throwable e) {
            Component._trace("Failed load during transfer: key=" + binKey + " " + e, 1);
            binValue = null;
        }
        return binValue;
    }

    /**
     * Drops primary and backup leases held by members that left the service, retrying each scan on
     * concurrent modification, and drops their pending lock requests. Requests waiting on keys
     * freed from primary leases are then fired.
     */
    public void validateLocks() {
        PartitionedCache service = this.getService();
        MemberSet setMembers = service.getServiceMemberSet();
        Set setKeys = new LiteSet();
        Iterator iter;

        // get rid of locks from dead members, retrying on concurrent modification
        for (; ;) {
            try {
                for (iter = this.getLeaseMap().values().iterator(); iter.hasNext();) {
                    Lease lease = (Lease) iter.next();
                    if (!setMembers.contains(lease.getHolderId())) {
                        setKeys.add(lease.getResourceKey());
                        iter.remove();
                    }
                }
                break;
            } catch (ConcurrentModificationException eCME) {
            }
        }

        if (service.getBackupCount() > 0) {
            // retry until no concurrent modification occurs
            for (; ;) {
                try {
                    for (iter = this.getBackupLeaseMap().values().iterator(); iter.hasNext();) {
                        Lease lease = (Lease) iter.next();
                        if (!setMembers.contains(lease.getHolderId())) {
                            iter.remove();
                        }
                    }
                    break;
                } catch (ConcurrentModificationException eCME) {
                }
            }
        }

        // clean up pending lock requests
        List listPending = this.getPendingLockRequest();
        synchronized (listPending) {
            if (!listPending.isEmpty()) {
                for (iter = listPending.iterator(); iter.hasNext();) {
                    PartitionedCache$LockRequest msgLock = (PartitionedCache$LockRequest) iter.next();
                    if (!setMembers.contains(msgLock.getFromMember())) {
                        iter.remove();
                    }
                }
            }
        }

        for (iter = setKeys.iterator(); iter.hasNext();) {
            this.firePendingLocks((Binary) iter.next());
        }
    }

    /**
     * Builds an index once. A new index is filled from every primary entry; a concurrent
     * modification retries up to four attempts in total with a 5 ms sleep between them, and any
     * final failure removes the index and rethrows. An existing index is kept when ordering and
     * comparator match, otherwise the call throws.
     */
    public void addIndex(ValueExtractor extractor, boolean fOrdered, Comparator comparator) {
        Map mapIndex = this.ensureIndexMap();
        MapIndex index = (MapIndex) mapIndex.get(extractor);
        // An ordered index without a comparator uses SafeComparator; an unordered index gets null.
        Comparator comparator1 = fOrdered ? comparator == null ? SafeComparator.INSTANCE : comparator : null;

        if (index == null) {
            int cAttempts = 4;
            Throwable e;
            while (true) {
                try {
                    MapIndex index1;
                    if (extractor instanceof IndexAwareExtractor) {
                        index1 = ((IndexAwareExtractor) extractor).createIndex(fOrdered, comparator1, mapIndex);
                        // A null index from an index-aware extractor ends the call without
                        // recording a comparator.
                        if (index1 == null) {
                            return;
                        }
                    } else {
                        index1 = new SimpleMapIndex(extractor, fOrdered, comparator1);
                        mapIndex.put(extractor, index1);
                    }

                    // One read-only entry is reset per primary entry while filling the index.
                    PartitionedCache$Storage$BinaryEntry entryTemp = this.instantiateBinaryEntry(null, null, true);

                    for (Iterator iter = this.getResourceMap().entrySet().iterator(); iter.hasNext();) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        entryTemp.reset((Binary) entry.getKey());
                        entryTemp.setBinaryValue((Binary) entry.getValue());
                        index1.insert(entryTemp);
                    }
                    this.getIndexExtractorMap().put(extractor, comparator1);
                    return;
                } catch (ConcurrentModificationException eConcurrent) {
                    if (--cAttempts > 0) {
                        try {
                            Thread.sleep(5);
                            continue;
                        } catch (Throwable eSleep) {
                            e = eSleep;
                            break;
                        }
                    }
                    e = eConcurrent;
                    break;
                } catch (Throwable eFailure) {
                    e = eFailure;
                    break;
                }
            }

            Component._trace("Exception occured during index rebuild: " + Component.getStackTrace(e), 1);
            this.removeIndex(extractor);
            // The failed index is removed before rethrowing so no half-built index stays in use.
            rethrow(e);
        } else if (!(index.isOrdered() ^ fOrdered) && Base.equals(comparator1, index.getComparator())) {
        } else {
            throw new IllegalArgumentException("Index for " + extractor + " already exists;" +
                    " remove the index and add it with the new settings");
        }
    }

    /**
     * Collects candidate keys for the partitions, narrows them with indexes when the filter
     * supports that, evaluates any remaining filter per entry, compacts results to the front of
     * the same array, and pages them for a LimitFilter. Keys without a value are skipped whenever
     * values are read.
     */
    public Object[] query(Filter filter, int nQueryType, PartitionSet partMask) {
        Object[] aoResult;
        PartitionedCache service = (PartitionedCache) this.getService();
        Map mapPrime = this.getResourceMap();
        Filter filterOrig = filter;
        int cResults = 0;

        aoResult = null;

        // An always-true filter is dropped so matches are taken without evaluating anything.
        if (AlwaysFilter.INSTANCE.equals(filter)) {
            filter = null;
        }

        if (filter instanceof IndexAwareFilter) {
            IndexAwareFilter filterIx = (IndexAwareFilter) filter;
            // applyIndex removes non-matching keys from the SubSet and returns the part of the
            // filter indexes could not resolve, or null.
            Set setKeys = new SubSet(this.collectKeySet(partMask, false));

            try {
                filter = filterIx.applyIndex(this.ensureIndexMap(), setKeys);
                aoResult = setKeys.toArray();
            } catch (ConcurrentModificationException e) {
                Component._trace("Excessive concurrent updates while querying " + this.getCacheName() + ":\n"
                        + Component.getStackTrace(e) + "\nIgnoring exception and running snapshot-based query", 5);

                // Retries once over a snapshot so concurrent updates cannot break the index pass
                // again.
                setKeys = new SubSet(this.collectKeySet(partMask, true));
                filter = filterIx.applyIndex(this.ensureIndexMap(), setKeys);
                aoResult = setKeys.toArray();
            } catch (Throwable e) {
                Component._trace("Exception occured during query processing: " + Component.getStackTrace(e), 1);
                rethrow(e);
            }
        } else {
            aoResult = this.collectKeys(partMask);
        }

        if (filter == null) {
            boolean fInit;

            // Keys need no values, so every candidate key counts as a result.
            if (nQueryType == QUERY_KEYS) {
                cResults = aoResult.length;
            } else {
                switch (nQueryType) {
                    case QUERY_AGGREGATE:
                        // Aggregates load values first only when entries may be evicted; invokes
                        // never do; entry queries always do.
                        fInit = isPotentiallyEvicting(mapPrime);
                        break;

                    case QUERY_INVOKE:
                        fInit = false;
                        break;

                    default:
                        fInit = true;
                        break;
                }

                for (int i = 0, c = aoResult.length; i < c; i++) {
                    Binary binKey = (Binary) aoResult[i];
                    Binary binValue = null;
                    // Without loading, entries are built with null values; with loading, a key
                    // whose value is gone is skipped.
                    if (!fInit || (binValue = (Binary) mapPrime.get(binKey)) != null) {
                        PartitionedCache$Storage$BinaryEntry entry = this.instantiateBinaryEntry(binKey, binValue, true);
                        entry.disableKeyConversion();
                        // cResults never exceeds i, so results overwrite only slots already read.
                        aoResult[cResults] = entry;
                        cResults++;
                    }
                }
            }
        } else {
            // For a LimitFilter whose order does not matter, scanning stops after enough matches
            // for the requested page; e.g. page 2 with size 10 and no integer top anchor gives a
            // limit of 30, and an integer anchor of 40 gives 50.
            int cLimit = 0;
            int cHits = 0;
            if (filterOrig instanceof LimitFilter) {
                LimitFilter filterLimit = (LimitFilter) filterOrig;
                if (nQueryType == QUERY_KEYS || filterLimit.getComparator() == null) {
                    Object oAnchorTop = filterLimit.getTopAnchor();
                    int cPageSize = filterLimit.getPageSize();

                    cLimit = ((oAnchorTop instanceof Integer) ?
                            ((Integer) oAnchorTop).intValue() :
                            filterLimit.getPage() * cPageSize) + cPageSize;
                }
            }

            if (nQueryType == QUERY_KEYS) {
                // One entry is reused for every key because only the key is kept as a result.
                PartitionedCache$Storage$BinaryEntry entryTest = this.instantiateBinaryEntry(null, null, true);
                entryTest.disableKeyConversion();

                for (int i = 0, c = aoResult.length; i < c; i++) {
                    Binary binKey = (Binary) aoResult[i];
                    Binary binValue = (Binary) mapPrime.get(binKey);

                    if (binValue != null) {
                        entryTest.reset(binKey);
                        entryTest.setBinaryValue(binValue);

                        if (InvocableMapHelper.evaluateEntry(filter, entryTest)) {
                            aoResult[cResults] = binKey;
                            cResults++;

                            if (cLimit > 0 && ++cHits >= cLimit) {
                                break;
                            }
                        }
                    }
                }
            } else {
                for (int i = 0, c = aoResult.length; i < c; i++) {
                    Binary binKey = (Binary) aoResult[i];
                    Binary binValue = (Binary) mapPrime.get(binKey);

                    if (binValue != null) {
                        PartitionedCache$Storage$BinaryEntry entry = this.instantiateBinaryEntry(binKey, binValue, true);
                        entry.disableKeyConversion();

                        if (InvocableMapHelper.evaluateEntry(filter, entry)) {
                            aoResult[cResults] = entry;
                            cResults++;

                            if (cLimit > 0 && ++cHits >= cLimit) {
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Trims to the matches, stores the match count as the filter's cookie, then extracts the
        // page; sorted entry queries are ordered by the comparator first.
        if (filterOrig instanceof LimitFilter) {
            if (cResults < aoResult.length) {
                Object[] ao = new Object[cResults];
                System.arraycopy(aoResult, 0, ao, 0, cResults);
                aoResult = ao;
            }
            LimitFilter filterLimit = (LimitFilter) filterOrig;
            int cAvailable = aoResult.length;
            filterLimit.setCookie(Base.makeInteger(cAvailable));

            if (nQueryType == QUERY_KEYS || filterLimit.getComparator() == null) {
                aoResult = filterLimit.extractPage(aoResult);
            } else {
                aoResult = this.extractBinaryEntries(aoResult, filterLimit);
            }
        } else {
            // Clears the unused tail so callers see results followed by nulls.
            Arrays.fill(aoResult, cResults, aoResult.length, null);
        }
        return aoResult;
    }

    /**
     * Runs triggers, freezes the entry, then writes it: removal if a trigger removed it, otherwise
     * a put with the expiry encoded into the value, a putAll when the old value can be skipped and
     * put-all is preferred, or a plain put. The previous value is stored as the status result.
     */
    protected void postPut(PartitionedCache$Storage$BinaryEntry entry, PartitionedCache$Storage$EntryStatus status,
            long cExpiry, boolean fBlind) {
        this.processTriggers(entry);
        entry.ensureReadOnly();

        Binary binKey = entry.getBinaryKey();
        // Same rule as postRemove: a blind put into an unindexed cache may skip the old value
        // unless heavy or conditional listeners need it.
        boolean fIgnoreOldValue = fBlind && !this.isIndexed();
        if (fIgnoreOldValue) {
            switch (this.getListenerType(binKey)) {
                case LISTEN_HEAVY:
                case LISTEN_CONDITIONAL:
                    fIgnoreOldValue = false;
                case LISTEN_LITE:
                case LISTEN_NONE:
                    break;
                default:
                    throw new IllegalStateException();
            }
        }

        Binary binValueReturn = null;
        Map mapResource = this.getResourceMap();
        if (entry.isValueRemoved()) {
            if (fIgnoreOldValue) {
                mapResource.keySet().remove(binKey);
            } else {
                binValueReturn = (Binary) mapResource.remove(binKey);
            }
        } else {
            Binary binValueNew = entry.getBinaryValue();
            // A non-default expiry means put has already checked that the map is a CacheMap.
            if (cExpiry != CacheMap.EXPIRY_DEFAULT) {
                binValueNew = encodeExpiry(binValueNew, cExpiry);
                binValueReturn = (Binary)((CacheMap) mapResource).put(binKey, binValueNew, cExpiry);
            } else if (fIgnoreOldValue && isPreferPutAllPrimary()) {
                mapResource.putAll(Collections.singletonMap(binKey, binValueNew));
            } else {
                binValueReturn = (Binary) mapResource.put(binKey, binValueNew);
            }
        }
        status.setResult(binValueReturn);
    }

    /**
     * Works out which members must hear of the event and returns one message, a list of messages,
     * or null. Key listeners and plain filter matches share lite and standard sets; a filter that
     * transforms the event gets its own messages with the rewritten key and values.
     */
    public Object prepareDispatch(MapEvent event, PartitionedCache$Storage$BinaryEntry binEntry,
            boolean fSynthetic) {
        Object oEvtHolder = null;
        Map mapListeners = this.getListenerMap();
        Map mapKeyListeners = this.getKeyListenerMap();
        int cFilters = mapListeners == null ? 0 : mapListeners.size();
        int cKeys = mapKeyListeners == null ? 0 : mapKeyListeners.size();

        if (cFilters == 0 && cKeys == 0) {
            return oEvtHolder;
        }

        // The synthetic flag travels as an extra bit on the event type.
        int nEventType = event.getId() | (fSynthetic ? MapEventMessage.EVT_SYNTHETIC : 0);
        Binary binKey = (Binary) event.getKey();
        Binary binValueOld = (Binary) event.getOldValue();
        Binary binValueNew = (Binary) event.getNewValue();

        PartitionedCache service = this.getService();
        MemberSet setStd = new MemberSet();
        MemberSet setLite = new MemberSet();

        if (cKeys > 0) {
            Map mapMembers = (Map) mapKeyListeners.get(binKey);
            if (mapMembers != null) {
                for (Iterator iter = mapMembers.entrySet().iterator(); iter.hasNext();) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    Member member = (Member) entry.getKey();
                    Boolean fLite = (Boolean) entry.getValue();
                    if (fLite) {
                        setLite.add(member);
                    } else {
                        setStd.add(member);
                    }
                }
            }
        }

        long[] alFilterId = null;
        if (cFilters > 0) {
            Map mapFilterId = this.getFilterIdMap();
            Set setIds = new HashSet();
            // The converted event is built once, on the first filter that needs it, and shared by
            // all filters.
            ConverterCollections.ConverterMapEvent evtConv = null;

            for (Iterator iterFilter = mapListeners.entrySet().iterator(); iterFilter.hasNext();) {
                Map.Entry entry = (Map.Entry) iterFilter.next();
                Filter filter = (Filter) entry.getKey();
                Map mapMembers = (Map) entry.getValue();

                if (filter != null) {
                    if (evtConv == null) {
                        evtConv = this.createConverterEvent(nEventType, binKey, binValueOld, binValueNew, binEntry);
                    }

                    // A filter that throws is traced and removed so it is not tried again on later
                    // events.
                    try {
                        if (!filter.evaluate(evtConv)) {
                            continue;
                        }
                    } catch (RuntimeException e) {
                        Component._trace("Exception occured during filter evaluation: " + filter +
                                "; removing the filter...", 1);
                        Component._trace(e);
                        iterFilter.remove();
                        continue;
                    }
                }

                boolean fTransformed = false;
                Binary binKeyTrans = binKey;
                Binary binValueOldTrans = binValueOld;
                Binary binValueNewTrans = binValueNew;

                if (filter instanceof MapEventTransformer) {
                    try {
                        // reset the event
                        evtConv.clearConverted();

                        MapEvent evtTrans = ((MapEventTransformer) filter).transform(evtConv);
                        if (evtTrans == null) {
                            continue;
                        }

                        // A new event from the transformer, or any field it converted, means
                        // binary forms must be rebuilt through the down converters.
                        boolean fNew = evtTrans != evtConv;
                        if (fNew || evtConv.isKeyConverted()) {
                            binKeyTrans = (Binary) this.getConverterKeyDown().convert(evtTrans.getKey());
                            fTransformed = true;
                        }
                        if (fNew || evtConv.isOldValueConverted()) {
                            binValueOldTrans = (Binary) this.getConverterValueDown().convert(evtTrans.getOldValue());
                            fTransformed = true;
                        }
                        if (fNew || evtConv.isNewValueConverted()) {
                            binValueNewTrans = (Binary) this.getConverterValueDown().convert(evtTrans.getNewValue());
                            fTransformed = true;
                        }
                    } catch (RuntimeException e) {
                        Component._trace("Exception occured during event transformation: " + filter +
                                "; removing the filter...", 1);
                        Component._trace(e);
                        iterFilter.remove();
                        continue;
                    }
                }

                // Transformed events collect members and ids in fresh sets; otherwise they join
                // the shared sets.
                MemberSet setStdTrans = fTransformed ? new MemberSet() : setStd;
                MemberSet setLiteTrans = fTransformed ? new MemberSet() : setLite;
                Set setIdsTrans = fTransformed ? new HashSet() : setIds;

                for (Iterator iter = mapMembers.entrySet().iterator(); iter.hasNext();) {
                    Map.Entry entryMember = (Map.Entry) iter.next();
                    Member member = (Member) entryMember.getKey();
                    Boolean fLite = (Boolean) entryMember.getValue();
                    // Members only count when they hold filter ids for this filter; a non-lite
                    // registration moves a member from the lite set to the standard set.
                    Map mapMemberFilterId = (Map) mapFilterId.get(member);
                    Set setFilterId = mapMemberFilterId == null ? null : (Set) mapMemberFilterId.get(filter);
                    if (setFilterId != null) {
                        setIdsTrans.addAll(setFilterId);
                        if (fLite) {
                            if (!setStdTrans.contains(member)) {
                                setLiteTrans.add(member);
                            }
                        } else {
                            setStdTrans.add(member);
                            setLiteTrans.remove(member);
                        }
                    }
                }

                if (fTransformed) {
                    long[] alFilterIdTrans = PartitionedCache$Storage.toLongArray(setIdsTrans);

                    // Lite members receive only the key, standard members old and new values as
                    // well.
                    if (!setLiteTrans.isEmpty()) {
                        oEvtHolder = accumulateMapEvents(oEvtHolder,
                                this.prepareEventMessage(setLiteTrans, nEventType, binKeyTrans, null, null, alFilterIdTrans));
                    }

                    if (!setStdTrans.isEmpty()) {
                        oEvtHolder = accumulateMapEvents(oEvtHolder,
                                this.prepareEventMessage(setStdTrans, nEventType, binKeyTrans,
                                        binValueOldTrans, binValueNewTrans, alFilterIdTrans));
                    }

                    // reset the event
                    evtConv.clearConverted();
                }
            }
            // Ids of every untransformed matching filter ride on both the key-listener and filter
            // messages.
            alFilterId = PartitionedCache$Storage.toLongArray(setIds);
        }

        if (!setLite.isEmpty()) {
            oEvtHolder = accumulateMapEvents(oEvtHolder,
                    this.prepareEventMessage(setLite, nEventType, binKey, null, null, alFilterId));
        }

        if (!setStd.isEmpty()) {
            oEvtHolder = accumulateMapEvents(oEvtHolder,
                    this.prepareEventMessage(setStd, nEventType, binKey, binValueOld, binValueNew, alFilterId));
        }
        return oEvtHolder;
    }

    static {
        try {
            BINARY_EXISTS = new Binary();
        } catch (Exception e) {
            throw new WrapperException(e);
        }
        PartitionedCache$Storage.__initStatic();
    }
}
