package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Lease;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.coherence.component.util.daemon.QueueProcessor$Queue;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$Acknowledgement;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$ConfigRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$ConfigResponse;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$ConfigSync;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$ConfigUpdate;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$DaemonPool;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$DispatchEvent;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$DispatchNotification;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$EventDispatcher;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$Guard;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$MemberConfigListener;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$MemberConfigUpdate;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$MemberWelcome;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$MemberWelcomeRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyMemberJoined;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyMemberLeaving;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyMemberLeft;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyMessageReceipt;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyPollClosed;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyServiceAnnounced;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyServiceJoined;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyServiceJoining;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyServiceLeaving;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyServiceLeft;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyShutdown;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyStartup;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$PollArray;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$ProtocolContext;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$ServiceConfig;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$WrapperGuardable;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$PartitionControl;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;
import com.tangosol.net.BackingMapManager;
import com.tangosol.net.MemberEvent;
import com.tangosol.net.NamedCache;
import com.tangosol.net.cache.CacheEvent;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryWriteBuffer;
import com.tangosol.util.ListMap;
import com.tangosol.util.MapEvent;
import com.tangosol.util.SparseArray;
import com.tangosol.util.WrapperException;
import com.tangosol.util.internal.BMEventFabric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The distributed cache service: the caches' entries are split by key partition between the
 * service members (each partition has a primary owner and BackupCount backup owners; the senior
 * assigns them). A Storage child per cache holds this member's part; the requests run on the
 * service thread of the key's owner, which answers once the backups have the change. Each cache
 * that ensureCache gives is a client (CacheHandler child) that sends the requests.
 */
public class PartitionedCache
        extends    PartitionedService
        implements com.tangosol.net.DistributedCacheService
    {
    // ---- Fields declarations ----

    private static ListMap __mapChildren;

    // the manager of the backing maps (set before the start by the cache factory)
    private BackingMapManager __m_BackingMapManager;

    // cache name -> Storage (changed on the service thread only)
    private final Map __m_StorageMap = new java.util.concurrent.ConcurrentHashMap();

    // cache name -> client CacheHandler
    private final Map __m_CacheHandlerMap = new HashMap();

    // member id -> (cache name -> (key -> value or null)): backup changes not yet sent
    private final Map __m_PendingBackup = new HashMap();

    // member id -> (cache name -> list of collectConfig items): lease and key listener changes
    // not yet sent to a backup owner
    private final Map __m_PendingBackupConfig = new HashMap();

    // the partitions this member owns but whose data has not yet arrived -> the member that sends
    // it (0: the other members are asked for their copies)
    private final Map __m_PendingTransferIn = new java.util.concurrent.ConcurrentHashMap();

    // partition -> the assignment version of the copy that this member keeps (in the backup maps)
    // as a former owner, until the partition's new owners hold the data, or it holds them again
    private final Map __m_Retained = new HashMap();

    // partition -> the assignment version from which this member is a backup owner of a
    // partition whose copy it did not hold: the copy is whole once a refresh of that version or a
    // later one has come
    private final Map __m_BackupSince = new HashMap();

    // partition -> the assignment version of the last refresh of this member's backup
    private final Map __m_RefreshedAt = new HashMap();

    static
        {
        __initStatic();
        }

    // Default constructor
    public PartitionedCache()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public PartitionedCache(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    // Static initializer
    private static void __initStatic()
        {
        __mapChildren = new ListMap();
        __mapChildren.put("Acknowledgement", Grid$Acknowledgement.get_CLASS());
        __mapChildren.put("BackupRequest", PartitionedCache$BackupRequest.get_CLASS());
        __mapChildren.put("ConfigRequest", Grid$ConfigRequest.get_CLASS());
        __mapChildren.put("ConfigResponse", Grid$ConfigResponse.get_CLASS());
        __mapChildren.put("ConfigSync", Grid$ConfigSync.get_CLASS());
        __mapChildren.put("ConfigUpdate", Grid$ConfigUpdate.get_CLASS());
        __mapChildren.put("CopyRequest", PartitionedCache$CopyRequest.get_CLASS());
        __mapChildren.put("DispatchEvent", Grid$DispatchEvent.get_CLASS());
        __mapChildren.put("DispatchNotification", Grid$DispatchNotification.get_CLASS());
        __mapChildren.put("KeyRequest", PartitionedCache$KeyRequest.get_CLASS());
        __mapChildren.put("KeySetRequest", PartitionedCache$KeySetRequest.get_CLASS());
        __mapChildren.put("LockRequest", PartitionedCache$LockRequest.get_CLASS());
        __mapChildren.put("MapEvent", PartitionedCache$MapEvent.get_CLASS());
        __mapChildren.put("MemberConfigUpdate", Grid$MemberConfigUpdate.get_CLASS());
        __mapChildren.put("MemberWelcome", Grid$MemberWelcome.get_CLASS());
        __mapChildren.put("MemberWelcomeRequest", Grid$MemberWelcomeRequest.get_CLASS());
        __mapChildren.put("NotifyMemberJoined", Grid$NotifyMemberJoined.get_CLASS());
        __mapChildren.put("NotifyMemberLeaving", Grid$NotifyMemberLeaving.get_CLASS());
        __mapChildren.put("NotifyMemberLeft", Grid$NotifyMemberLeft.get_CLASS());
        __mapChildren.put("NotifyMessageReceipt", Grid$NotifyMessageReceipt.get_CLASS());
        __mapChildren.put("NotifyPollClosed", Grid$NotifyPollClosed.get_CLASS());
        __mapChildren.put("NotifyServiceAnnounced", Grid$NotifyServiceAnnounced.get_CLASS());
        __mapChildren.put("NotifyServiceJoined", Grid$NotifyServiceJoined.get_CLASS());
        __mapChildren.put("NotifyServiceJoining", Grid$NotifyServiceJoining.get_CLASS());
        __mapChildren.put("NotifyServiceLeaving", Grid$NotifyServiceLeaving.get_CLASS());
        __mapChildren.put("NotifyServiceLeft", Grid$NotifyServiceLeft.get_CLASS());
        __mapChildren.put("NotifyShutdown", Grid$NotifyShutdown.get_CLASS());
        __mapChildren.put("NotifyStartup", Grid$NotifyStartup.get_CLASS());
        __mapChildren.put("PartialRequest", PartitionedCache$PartialRequest.get_CLASS());
        __mapChildren.put("PartitionAssignment", PartitionedCache$PartitionAssignment.get_CLASS());
        __mapChildren.put("ProtocolContext", Grid$ProtocolContext.get_CLASS());
        __mapChildren.put("Queue", QueueProcessor$Queue.get_CLASS());
        __mapChildren.put("Response", PartitionedCache$Response.get_CLASS());
        __mapChildren.put("Storage", PartitionedCache$Storage.get_CLASS());
        __mapChildren.put("TransferRequest", PartitionedCache$TransferRequest.get_CLASS());
        __mapChildren.put("WrapperGuardable", Grid$WrapperGuardable.get_CLASS());
        }

    // Main initializer
    public void __init()
        {
        __initPrivate();

        try
            {
            setAcceptingClients(false);
            setDaemonState(0);
            setDefaultGuardRecovery(0.9F);
            setDefaultGuardTimeout(60000L);
            setMessageClassMap(new HashMap());
            setPendingRequestInfo(new SparseArray());
            setSerializerMap(new WeakHashMap());
            }
        catch (Exception e)
            {
            throw new WrapperException(e);
            }

        _addChild(new PartitionedCache$BackingMapContext("BackingMapContext", this, true), "BackingMapContext");
        _addChild(new Grid$DaemonPool("DaemonPool", this, true), "DaemonPool");
        _addChild(new Grid$EventDispatcher("EventDispatcher", this, true), "EventDispatcher");
        _addChild(new Grid$Guard("Guard", this, true), "Guard");
        _addChild(new Grid$MemberConfigListener("MemberConfigListener", this, true), "MemberConfigListener");
        _addChild(new Grid$PollArray("PollArray", this, true), "PollArray");
        _addChild(new PartitionedCache$ResourceCoordinator("ResourceCoordinator", this, true), "ResourceCoordinator");
        _addChild(new Grid$ServiceConfig("ServiceConfig", this, true), "ServiceConfig");
        _addChild(new PartitionedCache$TransferControl("TransferControl", this, true), "TransferControl");

        set_Constructed(true);
        }

    public static Component get_Instance()
        {
        return new PartitionedCache();
        }

    protected Map get_ChildClasses()
        {
        return __mapChildren;
        }

    public String getServiceType()
        {
        return "DistributedCache";
        }

    // ---- the children Storage uses ----

    public PartitionedCache$BackingMapContext getBackingMapContext()
        {
        return (PartitionedCache$BackingMapContext) _findChild("BackingMapContext");
        }

    public PartitionedCache$ResourceCoordinator getResourceCoordinator()
        {
        return (PartitionedCache$ResourceCoordinator) _findChild("ResourceCoordinator");
        }

    public PartitionedCache$TransferControl getTransferControl()
        {
        return (PartitionedCache$TransferControl) _findChild("TransferControl");
        }

    public PartitionedCache$PartitionControl getPartitionControl(int iPartition)
        {
        return (PartitionedCache$PartitionControl) super.getPartitionControl(iPartition);
        }

    protected PartitionedService$PartitionControl instantiatePartitionControl()
        {
        return new PartitionedCache$PartitionControl("PartitionControl", this, true);
        }

    public boolean isTransferInProgress()
        {
        return getTransferControl().isTransferInProgress();
        }

    public BackingMapManager getBackingMapManager()
        {
        return __m_BackingMapManager;
        }

    /**
     * Set the manager (before the start) and give it this service's context.
     */
    public void setBackingMapManager(BackingMapManager manager)
        {
        __m_BackingMapManager = manager;
        // Init only runs for a manager without a context, so a manager that is set again keeps its
        // first context.
        if (manager != null && manager.getContext() == null)
            {
            manager.init(getBackingMapContext());
            }
        }

    /**
     * The backups hold the same number of copies whatever the backing map.
     */
    public int getBackupCountOpt()
        {
        return getBackupCount();
        }

    /**
     * Backups are kept in plain maps on the heap (the BackingManager's type 0).
     */
    public int getBackupType()
        {
        return PartitionedCache$Storage$BackingManager.TYPE_HEAP;
        }

    /**
     * Keys of partitions that are not (yet) created are taken, not refused.
     */
    public boolean isStrictPartitioning()
        {
        return false;
        }

    /**
     * Run a lock request that waited on a key, on the service thread.
     */
    public void onLockRequest(PartitionedCache$LockRequest msgLock)
        {
        getQueue().add(msgLock);
        }

    // ---- CacheService ----

    /**
     * The client of the cache of that name (one per name until released); the cache's name and
     * id are known to every member of the service from then on.
     */
    public NamedCache ensureCache(String sName, ClassLoader loader)
        {
        // Null and empty names are refused before anything is registered.
        if (sName == null || sName.length() == 0)
            {
            throw new IllegalArgumentException("Invalid cache name: " + sName);
            }
        // The name is registered before the client exists, so the senior can number it (the cache
        // id) for every member.
        getServiceConfigMap().ensureNumber(sName);
        synchronized (__m_CacheHandlerMap)
            {
            PartitionedCache$CacheHandler cache = (PartitionedCache$CacheHandler) __m_CacheHandlerMap.get(sName);
            // A released or destroyed handler is replaced by a new one under the same name.
            if (cache == null || !cache.isActive())
                {
                cache = new PartitionedCache$CacheHandler(null, this, true);
                cache.setCacheName(sName);
                __m_CacheHandlerMap.put(sName, cache);
                }
            return cache;
            }
        }

    public void releaseCache(NamedCache cache)
        {
        synchronized (__m_CacheHandlerMap)
            {
            // Only the handler that the map still holds is removed; a newer one opened under the
            // same name stays.
            if (__m_CacheHandlerMap.get(cache.getCacheName()) == cache)
                {
                __m_CacheHandlerMap.remove(cache.getCacheName());
                }
            }
        ((PartitionedCache$CacheHandler) cache).invalidate();
        }

    /**
     * Release the cache, remove all its entries everywhere and its name from the service.
     */
    public void destroyCache(NamedCache cache)
        {
        // An inactive cache is not cleared, but its name is still removed from the service.
        if (cache.isActive())
            {
            cache.clear();
            }
        releaseCache(cache);
        getServiceConfigMap().remove(cache.getCacheName());
        }

    /**
     * The names of the caches of the service, wherever they were opened (the String keys of the
     * service config map).
     */
    public java.util.Enumeration getCacheNames()
        {
        List list = new ArrayList();
        for (Object oKey : getServiceConfigMap().keySet().toArray())
            {
            // Only String keys are cache names.
            if (oKey instanceof String)
                {
                list.add(oKey);
                }
            }
        return Collections.enumeration(list);
        }

    /**
     * The client of the cache with the given id, or null.
     */
    public PartitionedCache$CacheHandler getCacheHandler(long lCacheId)
        {
        synchronized (__m_CacheHandlerMap)
            {
            // An id of 0 (not yet known) matches no cache, because the loop never runs.
            for (Iterator iter = __m_CacheHandlerMap.values().iterator(); iter.hasNext() && lCacheId != 0L; )
                {
                PartitionedCache$CacheHandler cache = (PartitionedCache$CacheHandler) iter.next();
                if (getCacheId(cache.getCacheName()) == lCacheId)
                    {
                    return cache;
                    }
                }
            }
        return null;
        }

    /**
     * The id of a cache, the same on every member and no other cache's: the number that the
     * senior gave its name in the service config map (0 while this member does not know it).
     */
    public long getCacheId(String sName)
        {
        Object oId = getServiceConfigMap().get(sName);
        // 0 when this member does not know the name, or its value is not a Long.
        return oId instanceof Long ? ((Long) oId).longValue() : 0L;
        }

    // ---- storage (service thread) ----

    /**
     * The Storage of the cache, made (a child of this service) on first use.
     */
    public PartitionedCache$Storage ensureStorage(String sName)
        {
        PartitionedCache$Storage storage = (PartitionedCache$Storage) __m_StorageMap.get(sName);
        if (storage == null)
            {
            // A child of the service, made on the first use of the name.
            storage = (PartitionedCache$Storage) _newChild("Storage");
            _addChild(storage, "Storage:" + sName);
            storage.setCacheName(sName);
            __m_StorageMap.put(sName, storage);
            }
        // the id comes from the senior with the name (it may come after a first request)
        long lId = getCacheId(sName);
        if (lId != 0L)
            {
            storage.setCacheId(lId);
            }
        return storage;
        }

    public PartitionedCache$Storage getStorage(String sName)
        {
        return (PartitionedCache$Storage) __m_StorageMap.get(sName);
        }

    /**
     * The storages of all the caches known here.
     */
    public Collection getStorages()
        {
        // A copy, so callers can iterate while the service thread adds storages.
        return new ArrayList(__m_StorageMap.values());
        }

    /**
     * Whether this member may serve the partition as its primary owner now.
     */
    public boolean isPrimaryOwner(int iPartition)
        {
        Member memberThis = getThisMember();
        // A partition whose data has not arrived yet is not served, even though the assignment
        // names this member.
        return memberThis != null && getPartitionAssignments()[iPartition][0] == memberThis.getId()
            && !__m_PendingTransferIn.containsKey(Integer.valueOf(iPartition));
        }

    /**
     * The partitions of the request that this member serves now.
     */
    public PartitionSet ownedOf(int[] aiPartition)
        {
        PartitionSet parts = new PartitionSet(getPartitionCount());
        for (int i = 0; i < aiPartition.length; i++)
            {
            if (isPrimaryOwner(aiPartition[i]))
                {
                parts.add(aiPartition[i]);
                }
            }
        return parts;
        }

    /**
     * Drain the backing map events this thread raised: keep the indexes and key index up to
     * date, send the map events to the listening members and record the change for the backup
     * owners; then release the entry statuses.
     */
    public void processChanges()
        {
        PartitionedCache$ResourceCoordinator coord = getResourceCoordinator();
        BMEventFabric.EventQueue queue = coord.getEventQueue();
        Member memberThis = getThisMember();
        Set setStatus = new HashSet();

        BMEventFabric fabric = coord.getEventFabric();
        // Each removeFirst takes one event off the queue; the loop ends when the queue is empty.
        for (BMEventFabric.EventHolder holder = fabric.removeFirst(queue); holder != null;
             holder = fabric.removeFirst(queue))
            {
            PartitionedCache$Storage$EntryStatus status = (PartitionedCache$Storage$EntryStatus) holder.getStatus();
            PartitionedCache$Storage storage = status.getStorage();
            MapEvent evt         = holder.getEvent();
            Binary   binKey      = (Binary) evt.getKey();
            Binary   binValueOld = (Binary) evt.getOldValue();
            Binary   binValueNew = (Binary) evt.getNewValue();

            // Statuses are released only after every event is handled; the set releases a status
            // shared by several events once.
            setStatus.add(status);

            PartitionedCache$Storage$BinaryEntry entry = storage.instantiateBinaryEntry(binKey, binValueNew, true);
            // The entry carries both the old and new values, so index updates and dispatch see the
            // whole change.
            entry.updateOriginalBinaryValue(binValueOld);
            if (storage.isIndexed())
                {
                storage.updateIndex(evt, entry);
                }
            storage.updateKeyIndex(evt);

            boolean fSynthetic = evt instanceof CacheEvent && ((CacheEvent) evt).isSynthetic();
            Object  oEvt       = storage.prepareDispatch(evt, entry, fSynthetic);
            if (oEvt instanceof Message)
                {
                post((Message) oEvt);
                }
            else if (oEvt instanceof List)
                {
                for (Iterator iter = ((List) oEvt).iterator(); iter.hasNext(); )
                    {
                    post((Message) iter.next());
                    }
                }

            // Slot 0 is the primary owner; slots from 1 on are backup owners, and 0 in a slot
            // means none.
            int[] anOwner = getPartitionAssignments()[getKeyPartition(binKey)];
            for (int i = 1; i < anOwner.length; i++)
                {
                if (anOwner[i] != 0 && memberThis != null && anOwner[i] != memberThis.getId())
                    {
                    // A deletion is recorded as null; a key changed several times in one request
                    // keeps only its last value.
                    ensurePendingBackup(anOwner[i], storage.getCacheName()).put(binKey,
                        evt.getId() == MapEvent.ENTRY_DELETED ? null : binValueNew);
                    }
                }
            }

        for (Iterator iter = setStatus.iterator(); iter.hasNext(); )
            {
            PartitionedCache$Storage$EntryStatus status = (PartitionedCache$Storage$EntryStatus) iter.next();
            coord.releaseStatus(status);
            }
        }

    // the map of changes not yet sent to a backup owner for a cache
    private synchronized Map ensurePendingBackup(int nMember, String sCache)
        {
        // Synchronized with backupConfig and with the snapshot in completeRequest, so no change
        // falls between them.
        Map mapCaches = (Map) __m_PendingBackup.get(Integer.valueOf(nMember));
        if (mapCaches == null)
            {
            __m_PendingBackup.put(Integer.valueOf(nMember), mapCaches = new HashMap());
            }
        Map mapEntries = (Map) mapCaches.get(sCache);
        if (mapEntries == null)
            {
            mapCaches.put(sCache, mapEntries = new HashMap());
            }
        return mapEntries;
        }

    /**
     * Record for the backup owners of the key's partition a change of its lease or key listeners
     * (a "lock" or "key" item of collectConfig); it goes with the request's backups.
     */
    public synchronized void backupConfig(String sCache, Object[] aoItem)
        {
        int[] anOwner = getPartitionAssignments()[getKeyPartition((Binary) aoItem[1])];
        for (int i = 1; i < anOwner.length; i++)
            {
            if (anOwner[i] != 0 && anOwner[i] != getThisMember().getId())
                {
                // This makes an entry map even with no entry change, because completeRequest only
                // builds backup requests for members found in the pending backups.
                ensurePendingBackup(anOwner[i], sCache);
                Map mapCaches = (Map) __m_PendingBackupConfig.get(Integer.valueOf(anOwner[i]));
                if (mapCaches == null)
                    {
                    __m_PendingBackupConfig.put(Integer.valueOf(anOwner[i]), mapCaches = new HashMap());
                    }
                List list = (List) mapCaches.get(sCache);
                if (list == null)
                    {
                    mapCaches.put(sCache, list = new ArrayList());
                    }
                list.add(aoItem);
                }
            }
        }

    /**
     * End a request on the service thread: drain its changes, release every entry status and
     * send the backups; the response goes out once every backup owner has confirmed (at once
     * when there is nothing to back up).
     */
    public void completeRequest(Message msgResponse)
        {
        // Changes are drained before the statuses are released and before the pending maps are
        // taken.
        processChanges();
        for (Iterator iter = __m_StorageMap.values().iterator(); iter.hasNext(); )
            {
            getResourceCoordinator().releaseAll((PartitionedCache$Storage) iter.next());
            }

        Map mapPending;
        Map mapConfig;
        synchronized (this)
            {
            // Copied and cleared under the same lock, so changes recorded from here on go with the
            // next request.
            mapPending = new HashMap(__m_PendingBackup);
            mapConfig  = new HashMap(__m_PendingBackupConfig);
            __m_PendingBackup.clear();
            __m_PendingBackupConfig.clear();
            }

        List listBackup = new ArrayList();
        for (Iterator iter = mapPending.entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry entry  = (Map.Entry) iter.next();
            Member    member = getServiceMemberSet().getMember(((Integer) entry.getKey()).intValue());
            // A backup owner no longer in the service gets nothing, and its pending changes are
            // dropped.
            if (member != null)
                {
                PartitionedCache$BackupRequest msg = (PartitionedCache$BackupRequest) instantiateMessage("BackupRequest");
                msg.setToMember(member);
                msg.setCacheEntries((Map) entry.getValue());
                if (mapConfig.containsKey(entry.getKey()))
                    {
                    msg.setCacheConfig((Map) mapConfig.get(entry.getKey()));
                    }
                listBackup.add(msg);
                }
            }
        sendWithBackups(listBackup, msgResponse);
        }

    /**
     * Send the backup requests; the response (if any) is posted when the last one is answered.
     */
    protected void sendWithBackups(List listBackup, Message msgResponse)
        {
        // With nothing to back up, the response (if any) goes out at once.
        if (listBackup.isEmpty())
            {
            if (msgResponse != null)
                {
                post(msgResponse);
                }
            return;
            }

        // One shared one-element array, so every poll sees the same count of unanswered requests;
        // with two backup owners it starts at 2.
        int[] acRemaining = new int[] {listBackup.size()};
        for (Iterator iter = listBackup.iterator(); iter.hasNext(); )
            {
            PartitionedCache$BackupRequest msg = (PartitionedCache$BackupRequest) iter.next();
            ((PartitionedCache$BackupRequest$Poll) msg.ensureRequestPoll()).setResponse(msgResponse, acRemaining);
            post(msg);
            }
        }

    /**
     * A response with the given result code and value.
     */
    public PartitionedCache$Response instantiateResponse(Message msgRequest, int nResult, Object oValue)
        {
        PartitionedCache$Response msg = (PartitionedCache$Response) instantiateMessage("Response");
        msg.respondTo(msgRequest);
        msg.setResult(nResult);
        msg.setValue(oValue);
        return msg;
        }

    // ---- partition assignment (service thread) ----

    /**
     * The senior gives each partition its owners for the current service members and publishes
     * the assignment to the others.
     */
    protected void assignPartitions()
        {
        Member memberThis = getThisMember();
        // Only the senior assigns; the other members take its assignment.
        if (memberThis == null || getServiceOldestMember() != memberThis)
            {
            return;
            }

        int[][] aanOld   = getPartitionAssignments();
        int[][] aanNew   = calculateAssignment(aanOld, getServiceMemberSet().toIdArray(), getBackupCount());
        // Each assignment is numbered one above the last; members ignore any that is not newer
        // than their own.
        long    lVersion = getAssignmentVersion() + 1;

        // the data moves first, so that a member sees its new partitions with their data
        applyAssignment(lVersion, aanNew, aanOld);

        com.tangosol.coherence.component.net.MemberSet setOthers = getOthersMemberSet();
        // A lone senior has no one to tell.
        if (!setOthers.isEmpty())
            {
            PartitionedCache$PartitionAssignment msg =
                (PartitionedCache$PartitionAssignment) instantiateMessage("PartitionAssignment");
            msg.setToMemberSet(setOthers);
            msg.setVersion(lVersion);
            msg.setAssignments(aanNew);
            msg.setPrevious(aanOld);
            post(msg);
            }
        }

    /**
     * Take a newer assignment: hand the partitions this member no longer owns to their new
     * primary owner, promote the backups of the partitions it now owns, keep a copy of what it
     * no longer owns until the new owners hold it, and refresh the backups of the partitions
     * whose backup owner changed. A member that has no assignment yet compares with aanPrev, the
     * one the new was made from, so that it waits for the data of every partition it takes but
     * those whose backup the primary owner sent it as of aanPrev. A
     * partition whose data source is gone, or had no whole copy, is asked of the other members.
     */
    public void applyAssignment(long lVersion, int[][] aanNew, int[][] aanPrev)
        {
        // Stale or repeated versions are ignored, so an assignment that comes both by
        // PartitionAssignment and by TransferRequest is applied once.
        if (lVersion <= getAssignmentVersion())
            {
            return;
            }

        // Version 0: this member has never taken an assignment.
        boolean fFirst = getAssignmentVersion() == 0L;
        int[][] aanOld = fFirst && aanPrev != null ? aanPrev : getPartitionAssignments();
        int     nThis  = getThisMember().getId();
        // Set before the loop, so that isPrimaryOwner and refreshBackups below see the new owners.
        setPartitionAssignments(aanNew);
        setAssignmentVersion(lVersion);

        Map  mapTransfer = new HashMap();   // member id -> TransferRequest
        List listRefresh = new ArrayList(); // partitions whose backups are sent again
        List listAsk     = new ArrayList(); // partitions whose copies the other members are asked for
        // This may include 0 from empty slots; getDataSource skips 0.
        Set  setNamed    = new HashSet();   // the members the new assignment names (the living)
        for (int p = 0, c = aanNew.length; p < c; p++)
            {
            for (int i = 0; i < aanNew[p].length; i++)
                {
                setNamed.add(Integer.valueOf(aanNew[p][i]));
                }
            }

        for (int p = 0, c = aanNew.length; p < c; p++)
            {
            // the first assignment finds this member holding nothing but the backups that the
            // primary owners sent as of the one it was made from; where that one named it the
            // primary owner already, the holder of the data is not known
            boolean fWasPrimary = !fFirst && aanOld[p][0] == nThis;
            boolean fIsPrimary  = aanNew[p][0] == nThis;
            // On a first assignment, a backup counts as held only after a refresh of the preceding
            // version or a later one: taking version 7 needs a refresh of 6 or 7.
            boolean fWasBackup  = isBackupOwner(aanOld[p], nThis) && (!fFirst
                || ((Long) __m_RefreshedAt.getOrDefault(Integer.valueOf(p), Long.valueOf(0L))).longValue() >= lVersion - 1);
            boolean fIsBackup   = isBackupOwner(aanNew[p], nThis);
            // 0 leaves the partition with no known holder, so its copies are asked of the others.
            int     nSource     = fFirst && aanOld[p][0] == nThis ? 0 : getDataSource(aanOld[p], setNamed);
            Integer IPartition  = Integer.valueOf(p);
            // whether this member holds the whole data (as primary) or a whole copy of it
            boolean fHolds      = fWasPrimary ? !__m_PendingTransferIn.containsKey(IPartition)
                                : fWasBackup && !__m_BackupSince.containsKey(IPartition)
                                  || __m_Retained.containsKey(IPartition);

            // When aanNew[p][0] is 0 the partition has no new primary, and nothing is sent.
            if (nSource == nThis && !fIsPrimary && aanNew[p][0] != 0)
                {
                // this member holds the data (as primary, or as the backup of a dead primary)
                transferOut(p, aanNew[p][0], fWasPrimary, fHolds, fIsBackup, lVersion, mapTransfer);
                }
            else if (!fWasPrimary && fIsPrimary)
                {
                // This member holds the data and no other named member does, so it promotes its
                // own copy.
                if (fHolds && (nSource == nThis || nSource == 0))
                    {
                    __m_Retained.remove(IPartition);
                    promote(p);
                    listRefresh.add(IPartition);
                    }
                else
                    {
                    // the holder of the data sends it, or the others are asked for their copies
                    // (none left: a new service, or every owner is gone)
                    __m_PendingTransferIn.put(IPartition, Integer.valueOf(nSource == nThis ? 0 : nSource));
                    // The holder was this member (without whole data) or no one: nobody will send
                    // it, so copies are asked for.
                    if (nSource == nThis || nSource == 0)
                        {
                        listAsk.add(IPartition);
                        }
                    }
                // Every storage prepares the partition, whether it is promoted or still awaited.
                for (Iterator iter = __m_StorageMap.values().iterator(); iter.hasNext(); )
                    {
                    ((PartitionedCache$Storage) iter.next()).preparePartition(p, true);
                    }
                }
            else if (fIsPrimary && !java.util.Arrays.equals(aanOld[p], aanNew[p]))
                {
                // While the data is still awaited, the backups are refreshed once it arrives (in
                // receiveTransfer).
                if (!__m_PendingTransferIn.containsKey(IPartition))
                    {
                    listRefresh.add(IPartition);
                    }
                }
            else if (fWasBackup && !fIsBackup && !fIsPrimary)
                {
                keepCopy(p, fHolds, lVersion);
                }

            // Not marked when this member held the data as a primary or kept it whole as a former
            // owner.
            if (fIsBackup && !fWasBackup && !(fWasPrimary && fHolds) && !__m_Retained.containsKey(IPartition))
                {
                // a copy this member did not hold: whole once the primary owner has sent it
                Long LRefreshed = (Long) __m_RefreshedAt.get(IPartition);
                // A refresh of this version may have come before the assignment; in that case the
                // copy is already whole.
                if (LRefreshed == null || LRefreshed.longValue() < lVersion)
                    {
                    __m_BackupSince.put(IPartition, Long.valueOf(lVersion));
                    }
                }
            // A member that is no longer a backup owner waits for no refresh.
            if (!fIsBackup)
                {
                __m_BackupSince.remove(IPartition);
                }
            // Partitions this member no longer owns are not awaited.
            if (!fIsPrimary)
                {
                __m_PendingTransferIn.remove(IPartition);
                }
            }

        // the partitions that wait for a member that is gone
        for (Iterator iter = __m_PendingTransferIn.entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry entry   = (Map.Entry) iter.next();
            Integer   ISource = (Integer) entry.getValue();
            // The awaited sender was not named by the senior or has left, so no transfer will
            // come.
            if (ISource.intValue() != 0 && (!setNamed.contains(ISource)
                || getServiceMemberSet().getMember(ISource.intValue()) == null))
                {
                listAsk.add(entry.getKey());
                }
            }

        // One message per new owner carries all of its partitions, so it is posted only after the
        // loop; it also carries the assignment, which the receiver applies before the data.
        for (Iterator iter = mapTransfer.values().iterator(); iter.hasNext(); )
            {
            PartitionedCache$TransferRequest msg = (PartitionedCache$TransferRequest) iter.next();
            msg.setVersion(lVersion);
            msg.setAssignments(aanNew);
            msg.setPrevious(aanOld);
            post(msg);
            }

        refreshBackups(listRefresh);
        requestCopies(listAsk);
        }

    /**
     * A former owner keeps its whole copy of the partition (in the backup maps), as of that
     * assignment version unless it kept it from before, until the new owners hold the data (see
     * releaseCopies), and drops one that is not whole.
     */
    protected void keepCopy(int iPartition, boolean fWhole, long lVersion)
        {
        if (fWhole)
            {
            // putIfAbsent keeps the version of the earliest retention: a copy kept since 5 stays
            // tagged 5 when 8 comes, so a release of 5 or later drops it.
            __m_Retained.putIfAbsent(Integer.valueOf(iPartition), Long.valueOf(lVersion));
            }
        else
            {
            __m_Retained.remove(Integer.valueOf(iPartition));
            for (Iterator iter = __m_StorageMap.values().iterator(); iter.hasNext(); )
                {
                ((PartitionedCache$Storage) iter.next()).releasePartition(iPartition, false);
                }
            }
        }

    /**
     * The copies of the partitions that this member holds whole in its backup maps, as a
     * backup owner or a former owner: partition -> {Long version of the copy, entries (cache
     * name -> key -> value), registrations (cache name -> collectConfig items)}. A backup owner's
     * copy is as new as its assignment, a former owner's as the one it left with.
     */
    public Map collectCopies(List listPartition)
        {
        Map mapCopies = new HashMap();
        int nThis     = getThisMember().getId();
        for (Iterator iterP = listPartition.iterator(); iterP.hasNext(); )
            {
            Integer IPartition = (Integer) iterP.next();
            int     p          = IPartition.intValue();
            Long    LVersion   = (Long) __m_Retained.get(IPartition);
            // A backup owner's copy counts only once it is whole (no BackupSince entry), tagged
            // with the current version.
            if (LVersion == null && isBackupOwner(getPartitionAssignments()[p], nThis)
                && !__m_BackupSince.containsKey(IPartition))
                {
                LVersion = Long.valueOf(getAssignmentVersion());
                }
            if (LVersion != null)
                {
                Map mapEntries = new HashMap();
                Map mapConfig  = new HashMap();
                for (Iterator iter = __m_StorageMap.values().iterator(); iter.hasNext(); )
                    {
                    PartitionedCache$Storage storage = (PartitionedCache$Storage) iter.next();
                    mapEntries.put(storage.getCacheName(), collectEntries(storage, p, false));
                    mapConfig.put(storage.getCacheName(), collectConfig(storage, p, false));
                    }
                // The order is fixed: receiveCopies reads the entries at index 1 and the
                // registrations at index 2.
                mapCopies.put(IPartition, java.util.Arrays.asList(LVersion, mapEntries, mapConfig));
                }
            }
        return mapCopies;
        }

    /**
     * The owners of the partitions as of that assignment version hold the data: drop the copies
     * kept from that version or an earlier one, unless this member owns the partition again.
     */
    public void releaseCopies(List listPartition, long lVersion)
        {
        int nThis = getThisMember().getId();
        for (Iterator iterP = listPartition.iterator(); iterP.hasNext(); )
            {
            Integer IPartition = (Integer) iterP.next();
            Long    LVersion   = (Long) __m_Retained.get(IPartition);
            int[]   anOwner    = getPartitionAssignments()[IPartition.intValue()];
            // A copy kept from a version newer than the released one stays, and so does one for a
            // partition this member owns again.
            if (LVersion != null && LVersion.longValue() <= lVersion && anOwner[0] != nThis
                && !isBackupOwner(anOwner, nThis))
                {
                keepCopy(IPartition.intValue(), false, lVersion);
                }
            }
        }

    /**
     * The primary owner sent the whole backup of the partitions, as of that assignment version.
     */
    public void backupRefreshed(List listPartition, long lVersion)
        {
        for (Iterator iterP = listPartition.iterator(); iterP.hasNext(); )
            {
            Integer IPartition = (Integer) iterP.next();
            Long    LSince     = (Long) __m_BackupSince.get(IPartition);
            // Recorded even for partitions not awaited, because a later first assignment checks it
            // (see applyAssignment).
            __m_RefreshedAt.put(IPartition, Long.valueOf(lVersion));
            // The backup maps now hold the refreshed backup, no longer a former owner's copy.
            __m_Retained.remove(IPartition);
            // A refresh older than the version awaited leaves the copy marked as not whole.
            if (LSince != null && LSince.longValue() <= lVersion)
                {
                __m_BackupSince.remove(IPartition);
                }
            }
        }

    /**
     * Ask the other members for their copies of the partitions that this member waits for
     * (see PartitionedCache$CopyRequest$Poll); the one this member kept counts too. With no
     * other member, the partitions take that one or start empty.
     */
    public void requestCopies(List listPartition)
        {
        List listAsk = new ArrayList();
        for (Iterator iterP = listPartition.iterator(); iterP.hasNext(); )
            {
            Integer IPartition = (Integer) iterP.next();
            // Partitions whose data has already arrived are skipped.
            if (__m_PendingTransferIn.containsKey(IPartition))
                {
                // 0 marks the partition as waiting for copies; only such partitions are accepted
                // by receiveTransfer with fAsked, and by startEmpty.
                __m_PendingTransferIn.put(IPartition, Integer.valueOf(0));
                listAsk.add(IPartition);
                }
            }

        com.tangosol.coherence.component.net.MemberSet setOthers = getOthersMemberSet();
        // This member's own whole copies join the candidates.
        Map mapOwn = collectCopies(listAsk);
        if (setOthers.isEmpty())
            {
            // With no other member, its own copies go in first; startEmpty then empties only the
            // partitions still waiting.
            receiveCopies(mapOwn);
            startEmpty(listAsk);
            }
        else if (!listAsk.isEmpty())
            {
            PartitionedCache$CopyRequest msg = (PartitionedCache$CopyRequest) instantiateMessage("CopyRequest");
            msg.setToMemberSet(setOthers);
            msg.setPartitions(listAsk);
            PartitionedCache$CopyRequest$Poll poll = (PartitionedCache$CopyRequest$Poll) msg.ensureRequestPoll();
            poll.setPartitions(listAsk);
            poll.addCopies(mapOwn);
            post(msg);
            }
        }

    /**
     * The partitions that this member asked for take the copies (see collectCopies).
     */
    public void receiveCopies(Map mapCopies)
        {
        for (Iterator iter = mapCopies.entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry entry = (Map.Entry) iter.next();
            List      list  = (List) entry.getValue();
            // One partition at a time, each with the entries and registrations of its own copy.
            receiveTransfer(new int[] {((Integer) entry.getKey()).intValue()}, (Map) list.get(1), (Map) list.get(2), true);
            }
        }

    /**
     * The partitions that this member asked for and no member had a copy of start empty.
     */
    public void startEmpty(List listPartition)
        {
        List listEmpty = new ArrayList();
        for (Iterator iterP = listPartition.iterator(); iterP.hasNext(); )
            {
            Integer IPartition = (Integer) iterP.next();
            // A partition already filled from a copy, or waiting for a named member, is left
            // alone.
            if (Integer.valueOf(0).equals(__m_PendingTransferIn.get(IPartition)))
                {
                // An empty map gives transactional state with no entries.
                restorePartitionState(new int[] {IPartition.intValue()}, Collections.EMPTY_MAP);
                __m_PendingTransferIn.remove(IPartition);
                listEmpty.add(IPartition);
                }
            }
        // The backup owners replace what they held with the empty partition.
        refreshBackups(listEmpty);
        }

    // whether the member is one of the partition's backup owners
    private static boolean isBackupOwner(int[] anOwner, int nId)
        {
        for (int i = 1; i < anOwner.length; i++)
            {
            if (anOwner[i] == nId)
                {
                return true;
                }
            }
        return false;
        }

    /**
     * The member that holds a partition's data: its primary owner if the new assignment names it
     * (setNamed: the members the senior saw, so that every member finds the same one whatever it
     * has seen itself), else the first such backup owner; 0 when none is left. A member waiting
     * for one that it knows is gone asks the others instead.
     */
    protected int getDataSource(int[] anOwner, Set setNamed)
        {
        // The primary first, then the backups in slot order; the first named one wins, so every
        // member picks the same one.
        for (int i = 0; i < anOwner.length; i++)
            {
            if (anOwner[i] != 0 && setNamed.contains(Integer.valueOf(anOwner[i])))
                {
                return anOwner[i];
                }
            }
        return 0;
        }

    /**
     * Send the partition's data (primary, or the backup of a dead primary) to its new primary
     * owner, and keep it as backup, or as a former owner's copy (see keepCopy). Without whole
     * data (it had not yet come), tell the new owner that it is missing.
     */
    protected void transferOut(int iPartition, int nTo, boolean fFromPrimary, boolean fWhole, boolean fKeepBackup,
                               long lVersion, Map mapTransfer)
        {
        Member memberTo = getServiceMemberSet().getMember(nTo);
        PartitionedCache$TransferRequest msg = null;
        // If the new owner has left, nothing is sent, but this member's own part (release or keep)
        // still goes ahead.
        if (memberTo != null)
            {
            msg = (PartitionedCache$TransferRequest) mapTransfer.get(Integer.valueOf(nTo));
            if (msg == null)
                {
                msg = (PartitionedCache$TransferRequest) instantiateMessage("TransferRequest");
                msg.setToMember(memberTo);
                mapTransfer.put(Integer.valueOf(nTo), msg);
                }
            if (fWhole)
                {
                msg.addPartition(iPartition);
                }
            else
                {
                msg.addMissing(iPartition);
                }
            }

        // A primary without whole data drops what it has; the receiver asks the others for copies.
        if (!fWhole && fFromPrimary)
            {
            for (Iterator iter = __m_StorageMap.values().iterator(); iter.hasNext(); )
                {
                ((PartitionedCache$Storage) iter.next()).releasePartition(iPartition, true);
                }
            return;
            }
        if (!fFromPrimary)
            {
            // Only whole backup data is sent; without it, the loop does not run.
            for (Iterator iter = __m_StorageMap.values().iterator(); iter.hasNext() && fWhole && msg != null; )
                {
                PartitionedCache$Storage storage = (PartitionedCache$Storage) iter.next();
                msg.addEntries(storage.getCacheName(), collectEntries(storage, iPartition, false));
                msg.addConfig(storage.getCacheName(), collectConfig(storage, iPartition, false));
                }
            // A member that stays a backup owner keeps its backup; otherwise the data is kept as a
            // former owner's copy, or dropped.
            if (!fKeepBackup)
                {
                keepCopy(iPartition, fWhole, lVersion);
                }
            return;
            }

        PartitionedCache$PartitionControl ctrl = getPartitionControl(iPartition);
        // Locked from the collection to the move, so no change reaches the partition between them.
        ctrl.lock(PartitionedService$PartitionControl.LOCK_PRIMARY_XFER_OUT);
        try
            {
            for (Iterator iter = __m_StorageMap.values().iterator(); iter.hasNext(); )
                {
                PartitionedCache$Storage storage = (PartitionedCache$Storage) iter.next();
                if (msg != null)
                    {
                    msg.addEntries(storage.getCacheName(), collectEntries(storage, iPartition, true));
                    msg.addConfig(storage.getCacheName(), collectConfig(storage, iPartition, true));
                    }
                }
            // Marked as sent before the storages move the data.
            ctrl.setTransferState(PartitionedService$PartitionControl.XFER_SENT);
            for (Iterator iter = __m_StorageMap.values().iterator(); iter.hasNext(); )
                {
                ((PartitionedCache$Storage) iter.next()).movePartition(iPartition, true);
                }
            if (!fKeepBackup)
                {
                keepCopy(iPartition, true, lVersion);
                }
            // the transactional state (see restorePartitionState) goes with the data
            LocalMemberState lms = LocalMemberState.getMemberState(getServiceName());
            if (lms != null)
                {
                lms.removeLocalPartitionState(iPartition);
                }
            }
        finally
            {
            // Unlocked even if the collection or the move fails.
            ctrl.unlock();
            }

        // the events that came for the partition while it was sent go with it
        for (Iterator iter = getTransferControl().drainEvents().iterator(); iter.hasNext(); )
            {
            ((Runnable) iter.next()).run();
            }
        }

    /**
     * Make the backup of a partition this member now owns its primary data.
     */
    protected void promote(int iPartition)
        {
        PartitionedCache$PartitionControl ctrl = getPartitionControl(iPartition);
        // The transfer and the lock bracket the whole promotion and are released in finally.
        getTransferControl().beginTransfer(iPartition, 0);
        ctrl.lock(PartitionedService$PartitionControl.LOCK_PRIMARY_XFER_IN);
        // Marked as awaited during the move, so isPrimaryOwner is false until the promotion ends.
        __m_PendingTransferIn.put(Integer.valueOf(iPartition), Integer.valueOf(getThisMember().getId()));
        try
            {
            // Null: the transactional state is built from this member's backup maps, before they
            // move.
            restorePartitionState(new int[] {iPartition}, null);
            for (Iterator iter = __m_StorageMap.values().iterator(); iter.hasNext(); )
                {
                PartitionedCache$Storage storage = (PartitionedCache$Storage) iter.next();
                storage.preparePartition(iPartition, true);
                storage.movePartition(iPartition, false);
                }
            }
        finally
            {
            __m_PendingTransferIn.remove(Integer.valueOf(iPartition));
            ctrl.unlock();
            getTransferControl().endTransfer(iPartition, 0);
            }
        }

    /**
     * A transactional service keeps state of its own for each partition it owns
     * (LocalMemberState); the state of partitions that arrive here is made from their entries
     * (cache name -> key -> value; null: this member's backup of the partition) before these go
     * in, while the partitions are not yet owned.
     */
    protected void restorePartitionState(int[] aiPartition, Map mapCacheEntries)
        {
        LocalMemberState lms = LocalMemberState.getMemberState(getServiceName());
        if (lms != null)
            {
            // Only the first partition is used here; callers that pass null give just one
            // partition.
            if (mapCacheEntries == null)
                {
                mapCacheEntries = new HashMap();
                for (Iterator iter = __m_StorageMap.values().iterator(); iter.hasNext(); )
                    {
                    PartitionedCache$Storage storage = (PartitionedCache$Storage) iter.next();
                    mapCacheEntries.put(storage.getCacheName(), collectEntries(storage, aiPartition[0], false));
                    }
                }
            lms.restoreLocalPartitionState(aiPartition, mapCacheEntries,
                                           getBackingMapContext().getKeyFromInternalConverter());
            }
        }

    /**
     * Take in the primary data of partitions sent by their former owner, or (fAsked) the copies
     * of partitions that this member asked the others for; only the partitions it waits for
     * take them. A copy of its own that this member kept of them goes.
     */
    public void receiveTransfer(int[] aiPartition, Map mapCacheEntries, Map mapCacheConfig, boolean fAsked)
        {
        Set setTake = new HashSet();
        for (int i = 0; i < aiPartition.length; i++)
            {
            Object oSource = __m_PendingTransferIn.get(Integer.valueOf(aiPartition[i]));
            // With fAsked, only a partition waiting for copies (0) takes it; one waiting for a
            // named sender ignores copies.
            if (oSource != null && (!fAsked || Integer.valueOf(0).equals(oSource)))
                {
                setTake.add(Integer.valueOf(aiPartition[i]));
                }
            }
        // If nothing is taken, no state changes and no refresh is sent.
        if (setTake.isEmpty())
            {
            return;
            }
        aiPartition = new int[setTake.size()];
        int cTake = 0;
        for (Iterator iter = setTake.iterator(); iter.hasNext(); )
            {
            aiPartition[cTake++] = ((Integer) iter.next()).intValue();
            }

        // the entries, key listeners and leases of those partitions
        Map mapEntries = new HashMap();
        for (Iterator iter = mapCacheEntries.entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry entry = (Map.Entry) iter.next();
            Map       map   = new HashMap();
            for (Iterator iterE = ((Map) entry.getValue()).entrySet().iterator(); iterE.hasNext(); )
                {
                Map.Entry e = (Map.Entry) iterE.next();
                // The maps may hold keys of other partitions; only the keys of taken partitions go
                // in.
                if (setTake.contains(Integer.valueOf(getKeyPartition((Binary) e.getKey()))))
                    {
                    map.put(e.getKey(), e.getValue());
                    }
                }
            mapEntries.put(entry.getKey(), map);
            }
        for (Iterator iter = mapCacheConfig.entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry entry = (Map.Entry) iter.next();
            List      list  = new ArrayList();
            for (Iterator iterC = ((List) entry.getValue()).iterator(); iterC.hasNext(); )
                {
                Object[] ao = (Object[]) iterC.next();
                // Indexes and filter listeners cover the whole cache and always pass; key
                // listeners and leases pass only for taken partitions.
                if (!("key".equals(ao[0]) || "lock".equals(ao[0]))
                    || setTake.contains(Integer.valueOf(getKeyPartition((Binary) ao[1]))))
                    {
                    list.add(ao);
                    }
                }
            // ensureStorage makes storages for caches that this member had not seen.
            applyConfig(ensureStorage((String) entry.getKey()), list, true);
            }

        for (int i = 0; i < aiPartition.length; i++)
            {
            getTransferControl().beginTransfer(aiPartition[i], 0);
            getPartitionControl(aiPartition[i]).lock(PartitionedService$PartitionControl.LOCK_PRIMARY_XFER_IN);
            // Any retained copy and the backup maps' copy of the partition are dropped before the
            // new data goes in.
            __m_Retained.remove(Integer.valueOf(aiPartition[i]));
            for (Iterator iter = __m_StorageMap.values().iterator(); iter.hasNext(); )
                {
                ((PartitionedCache$Storage) iter.next()).releasePartition(aiPartition[i], false);
                }
            }
        try
            {
            // The transactional state is restored before the entries go in, while the partitions
            // are still not owned.
            restorePartitionState(aiPartition, mapEntries);
            for (Iterator iter = mapEntries.entrySet().iterator(); iter.hasNext(); )
                {
                Map.Entry entry = (Map.Entry) iter.next();
                PartitionedCache$Storage storage = ensureStorage((String) entry.getKey());
                for (int i = 0; i < aiPartition.length; i++)
                    {
                    storage.preparePartition(aiPartition[i], true);
                    }
                storage.insertPrimaryTransfer((Map.Entry[]) ((Map) entry.getValue()).entrySet().toArray(new Map.Entry[0]));
                }
            }
        finally
            {
            // The locks and pending marks are cleared even if the insert fails.
            for (int i = 0; i < aiPartition.length; i++)
                {
                getPartitionControl(aiPartition[i]).unlock();
                getTransferControl().endTransfer(aiPartition[i], 0);
                __m_PendingTransferIn.remove(Integer.valueOf(aiPartition[i]));
                }
            }

        // Only the partitions taken here are refreshed; ignored ones are not.
        refreshBackups(new ArrayList(setTake));
        }

    /**
     * Send the whole content of the partitions (of every cache) to their backup owners, which
     * replace what they held for them; once they hold it, the other members drop the copies
     * that they kept of the partitions (see releaseCopies).
     */
    protected void refreshBackups(List listPartition)
        {
        Map mapRequest = new HashMap(); // member id -> BackupRequest
        int nThis = getThisMember().getId();
        for (Iterator iterP = listPartition.iterator(); iterP.hasNext(); )
            {
            int   p       = ((Integer) iterP.next()).intValue();
            int[] anOwner = getPartitionAssignments()[p];
            for (int i = 1; i < anOwner.length; i++)
                {
                // Empty slots, this member and members that have left are skipped.
                Member member = anOwner[i] == 0 || anOwner[i] == nThis ? null
                              : getServiceMemberSet().getMember(anOwner[i]);
                if (member == null)
                    {
                    continue;
                    }
                PartitionedCache$BackupRequest msg = (PartitionedCache$BackupRequest) mapRequest.get(Integer.valueOf(anOwner[i]));
                if (msg == null)
                    {
                    msg = (PartitionedCache$BackupRequest) instantiateMessage("BackupRequest");
                    msg.setToMember(member);
                    msg.setCacheEntries(new HashMap());
                    msg.setVersion(getAssignmentVersion());
                    mapRequest.put(Integer.valueOf(anOwner[i]), msg);
                    }
                msg.addPartition(p);
                for (Iterator iter = __m_StorageMap.values().iterator(); iter.hasNext(); )
                    {
                    PartitionedCache$Storage storage = (PartitionedCache$Storage) iter.next();
                    Map mapEntries = (Map) msg.getCacheEntries().get(storage.getCacheName());
                    if (mapEntries == null)
                        {
                        msg.getCacheEntries().put(storage.getCacheName(), mapEntries = new HashMap());
                        }
                    // The whole primary content of the partition, not just its changes.
                    mapEntries.putAll(collectEntries(storage, p, true));
                    List listConfig = (List) msg.getCacheConfig().get(storage.getCacheName());
                    if (listConfig == null)
                        {
                        msg.getCacheConfig().put(storage.getCacheName(), listConfig = new ArrayList());
                        }
                    for (Iterator iterC = collectConfig(storage, p, true).iterator(); iterC.hasNext(); )
                        {
                        Object[] ao = (Object[]) iterC.next();
                        // Indexes and filter listeners are not sent with the backup, only the
                        // partition's key listeners and leases.
                        if ("key".equals(ao[0]) || "lock".equals(ao[0]))
                            {
                            listConfig.add(ao);
                            }
                        }
                    }
                }
            }
        com.tangosol.coherence.component.net.MemberSet setOthers = getOthersMemberSet();
        PartitionedCache$CopyRequest msgRelease = null;
        // The release goes out as the backups' response, so the others drop their copies only once
        // every backup owner holds the data; with no backup owner it goes at once.
        if (!listPartition.isEmpty() && !setOthers.isEmpty())
            {
            msgRelease = (PartitionedCache$CopyRequest) instantiateMessage("CopyRequest");
            msgRelease.setToMemberSet(setOthers);
            msgRelease.setPartitions(new ArrayList(listPartition));
            msgRelease.setVersion(getAssignmentVersion());
            }
        sendWithBackups(new ArrayList(mapRequest.values()), msgRelease);
        }

    /**
     * The registrations of a storage that a member taking its partition must have too: its
     * indexes {"index", extractor, comparator}, its filter listeners {"listener", filter, id,
     * lite, member id}, and, from the primary or the backup maps, the key listeners {"key", key,
     * lite, member id} and the leases {"lock", key, thread id, holder id} of the partition (a null
     * lite or thread id in a backup's change: removed).
     */
    public List collectConfig(PartitionedCache$Storage storage, int iPartition, boolean fPrimary)
        {
        List list     = new ArrayList();
        Map  mapIndex = storage.getIndexExtractorMap();
        if (mapIndex != null)
            {
            for (Iterator iter = mapIndex.entrySet().iterator(); iter.hasNext(); )
                {
                Map.Entry entry = (Map.Entry) iter.next();
                list.add(new Object[] {"index", entry.getKey(), entry.getValue()});
                }
            }

        Map mapFilterId  = storage.getFilterIdMap();
        Map mapListeners = storage.getListenerMap();
        if (mapFilterId != null && mapListeners != null)
            {
            for (Iterator iter = mapFilterId.entrySet().iterator(); iter.hasNext(); )
                {
                Map.Entry entry  = (Map.Entry) iter.next();
                Member    member = (Member) entry.getKey();
                for (Iterator iterF = ((Map) entry.getValue()).entrySet().iterator(); iterF.hasNext(); )
                    {
                    Map.Entry entryF     = (Map.Entry) iterF.next();
                    Map       mapMembers = (Map) mapListeners.get(entryF.getKey());
                    Object    oLite      = mapMembers == null ? null : mapMembers.get(member);
                    // A filter registration whose member has no lite flag in the listener map is
                    // not collected.
                    for (Iterator iterId = ((Set) entryF.getValue()).iterator(); iterId.hasNext() && oLite != null; )
                        {
                        list.add(new Object[] {"listener", entryF.getKey(), iterId.next(), oLite,
                                               Integer.valueOf(member.getId())});
                        }
                    }
                }
            }

        Map mapKeys = fPrimary ? storage.getKeyListenerMap() : storage.getBackupKeyListenerMap();
        if (mapKeys != null)
            {
            for (Iterator iter = mapKeys.entrySet().iterator(); iter.hasNext(); )
                {
                Map.Entry entry = (Map.Entry) iter.next();
                if (getKeyPartition((Binary) entry.getKey()) == iPartition)
                    {
                    for (Iterator iterM = ((Map) entry.getValue()).entrySet().iterator(); iterM.hasNext(); )
                        {
                        Map.Entry entryM = (Map.Entry) iterM.next();
                        list.add(new Object[] {"key", entry.getKey(), entryM.getValue(),
                                               Integer.valueOf(((Member) entryM.getKey()).getId())});
                        }
                    }
                }
            }

        Map mapLease = fPrimary ? storage.getLeaseMap() : storage.getBackupLeaseMap();
        // With no lease map there are no leases.
        for (Iterator iter = mapLease == null ? Collections.EMPTY_SET.iterator() : mapLease.values().iterator(); iter.hasNext(); )
            {
            Lease lease = (Lease) iter.next();
            if (getKeyPartition((Binary) lease.getResourceKey()) == iPartition)
                {
                list.add(new Object[] {"lock", lease.getResourceKey(), Long.valueOf(lease.getHolderThreadId()),
                                       Integer.valueOf(lease.getHolderId())});
                }
            }
        return list;
        }

    /**
     * Add to the storage the registrations it does not have yet (see collectConfig), the key
     * listeners and leases to its primary or backup maps.
     */
    public void applyConfig(PartitionedCache$Storage storage, List listConfig, boolean fPrimary)
        {
        for (Iterator iter = listConfig.iterator(); iter.hasNext(); )
            {
            Object[] ao = (Object[]) iter.next();
            if ("index".equals(ao[0]))
                {
                Map mapIndex = storage.getIndexMap();
                // An index already present is kept; a non-null comparator makes the new one
                // ordered.
                if (mapIndex == null || !mapIndex.containsKey(ao[1]))
                    {
                    storage.addIndex((com.tangosol.util.ValueExtractor) ao[1], ao[2] != null, (java.util.Comparator) ao[2]);
                    }
                continue;
                }

            // The last item is the member id; items of members that have left are skipped.
            Member member = getServiceMemberSet().getMember(((Integer) ao[ao.length - 1]).intValue());
            if (member == null)
                {
                continue;
                }
            // A null lite flag means the key listener was removed.
            if ("key".equals(ao[0]) && ao[2] == null)
                {
                storage.removeKeyListener(member, (Binary) ao[1], fPrimary);
                }
            else if ("key".equals(ao[0]))
                {
                storage.addKeyListener(member, (Binary) ao[1], ((Boolean) ao[2]).booleanValue(), fPrimary);
                }
            else if ("lock".equals(ao[0]) && ao[2] == null)
                {
                (fPrimary ? storage.getLeaseMap() : storage.getBackupLeaseMap()).remove(ao[1]);
                }
            else if ("lock".equals(ao[0]))
                {
                storage.insertLeaseTransfer(new Lease[] {
                    Lease.instantiate(ao[1], member.getId(), ((Long) ao[2]).longValue())}, fPrimary);
                }
            else
                {
                Map mapFilterId = storage.getFilterIdMap();
                Map mapMember   = mapFilterId == null ? null : (Map) mapFilterId.get(member);
                Set setIds      = mapMember == null ? null : (Set) mapMember.get(ao[1]);
                // A listener id already registered for that member and filter is not added again.
                if (setIds == null || !setIds.contains(ao[2]))
                    {
                    storage.addListener(member, (com.tangosol.util.Filter) ao[1], ((Long) ao[2]).longValue(),
                                        ((Boolean) ao[3]).booleanValue());
                    }
                }
            }
        }

    /**
     * The entries (internal form) of a partition in the primary or backup map of a storage.
     */
    public Map collectEntries(PartitionedCache$Storage storage, int iPartition, boolean fPrimary)
        {
        Map mapResult = new HashMap();
        if (fPrimary)
            {
            Map mapPrime = storage.getResourceMap();
            for (Iterator iter = storage.collectKeySet(iPartition).iterator(); iter.hasNext(); )
                {
                Binary binKey   = (Binary) iter.next();
                Binary binValue = (Binary) mapPrime.get(binKey);
                // Primary keys without a value are left out.
                if (binValue != null)
                    {
                    mapResult.put(binKey, binValue);
                    }
                }
            }
        else
            {
            // The whole backup map is scanned for each partition asked for.
            for (Iterator iter = storage.getBackupMap().entrySet().iterator(); iter.hasNext(); )
                {
                Map.Entry entry = (Map.Entry) iter.next();
                if (getKeyPartition((Binary) entry.getKey()) == iPartition)
                    {
                    mapResult.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        return mapResult;
        }

    // ---- service events ----

    /**
     * The first (senior) member owns every partition from the start.
     */
    public void onServiceStarted()
        {
        // Only a senior with no assignment yet does this; later changes come from member events.
        if (getAssignmentVersion() == 0L && getServiceOldestMember() == getThisMember())
            {
            assignPartitions();
            }
        super.onServiceStarted();
        }

    /**
     * A member joined or left the service: the senior assigns the partitions again; a departed
     * member's locks and listeners go.
     */
    public void dispatchMemberEvent(com.tangosol.coherence.component.net.Member member, int nEvent)
        {
        super.dispatchMemberEvent(member, nEvent);

        // This member's own events, and events before it has joined, change nothing here.
        if (member == getThisMember() || getThisMember() == null)
            {
            return;
            }
        if (nEvent == MemberEvent.MEMBER_LEFT)
            {
            for (Iterator iter = __m_StorageMap.values().iterator(); iter.hasNext(); )
                {
                PartitionedCache$Storage storage = (PartitionedCache$Storage) iter.next();
                // The departed member's locks and listeners are dropped before the partitions are
                // assigned again.
                storage.validateLocks();
                storage.validateListeners();
                }
            }
        if (nEvent == MemberEvent.MEMBER_JOINED || nEvent == MemberEvent.MEMBER_LEFT)
            {
            assignPartitions();
            }
        }

    // ---- message content ----

    /**
     * Write a value of a message: null, a Binary, a Map or a Collection of values, or any other
     * object through the service's serializer.
     */
    public void writeValue(WriteBuffer.BufferOutput out, Object o)
            throws IOException
        {
        // The tag byte is 0 for null, 1 Binary, 2 Map, 3 Collection, 4 serialized; readValue must
        // keep the same tags and order.
        if (o == null)
            {
            out.writeByte(0);
            }
        else if (o instanceof Binary)
            {
            byte[] ab = ((Binary) o).toByteArray();
            out.writeByte(1);
            out.writeInt(ab.length);
            // Length-prefixed: a 3-byte Binary takes 1 + 4 + 3 = 8 bytes.
            out.write(ab);
            }
        else if (o instanceof Map)
            {
            // Size, then key and value pairs; read back as a HashMap whatever the map type was.
            Map map = (Map) o;
            out.writeByte(2);
            out.writeInt(map.size());
            for (Iterator iter = map.entrySet().iterator(); iter.hasNext(); )
                {
                Map.Entry entry = (Map.Entry) iter.next();
                writeValue(out, entry.getKey());
                writeValue(out, entry.getValue());
                }
            }
        else if (o instanceof Collection)
            {
            // Any Collection, a Set included, reads back as an ArrayList in iteration order.
            Collection coll = (Collection) o;
            out.writeByte(3);
            out.writeInt(coll.size());
            for (Iterator iter = coll.iterator(); iter.hasNext(); )
                {
                writeValue(out, iter.next());
                }
            }
        else
            {
            BinaryWriteBuffer buf = new BinaryWriteBuffer(64);
            getSerializer().serialize(buf.getBufferOutput(), o);
            byte[] ab = buf.toByteArray();
            out.writeByte(4);
            out.writeInt(ab.length);
            out.write(ab);
            }
        }

    /**
     * Read what writeValue wrote.
     */
    public Object readValue(ReadBuffer.BufferInput in)
            throws IOException
        {
        switch (in.readByte())
            {
            case 0:
                return null;
            case 1:
                {
                byte[] ab = new byte[in.readInt()];
                in.readFully(ab);
                return new Binary(ab);
                }
            case 2:
                {
                int c   = in.readInt();
                Map map = new HashMap();
                for (int i = 0; i < c; i++)
                    {
                    // The key is read before its value, as writeValue writes them.
                    Object oKey = readValue(in);
                    map.put(oKey, readValue(in));
                    }
                return map;
                }
            case 3:
                {
                int  c    = in.readInt();
                List list = new ArrayList(c);
                for (int i = 0; i < c; i++)
                    {
                    list.add(readValue(in));
                    }
                return list;
                }
            case 4:
                {
                byte[] ab = new byte[in.readInt()];
                in.readFully(ab);
                return getSerializer().deserialize(new Binary(ab).getBufferInput());
                }
            default:
                // An unknown tag means the stream does not match what writeValue wrote.
                throw new IOException("corrupted value");
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return PartitionedCache.class;
        }
    //-- Java CLASS
    }
