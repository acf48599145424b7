/*
 * Turns map, query, invocation, lock and listener calls on one named cache into three kinds of
 * request and drives each to completion. A key request goes to the primary owner of one key's
 * partition. A key-set request is split into one message per owning member. A partial request
 * spreads all partitions over their current owners. Every loop works the same way: it picks owners
 * from the service's current partition map, polls each message, and treats a retry answer as a cue
 * to pause 10 ms and regroup, until the 60-second budget fixed at the start of the call runs out.
 * Listener registrations are kept locally in two maps, each guarded by its own monitor, so that
 * incoming events can be matched by filter id or key.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.message.MapEventMessage;
import com.tangosol.coherence.component.net.message.SimpleResponse;
import com.tangosol.net.CacheService;
import com.tangosol.net.RequestTimeoutException;
import com.tangosol.net.cache.CacheEvent;
import com.tangosol.util.Base;
import com.tangosol.util.Binary;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.MapListener;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.filter.AlwaysFilter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The client of a cache of the service (what ensureCache gives): keys and values go to their
 * internal (Binary) form through the service's converters, and each call is sent to the primary
 * owner of the key's partition (to each owner for several keys or a filter) and waits for the
 * answer. A request that reaches a member which does not own the partition (the partitions are
 * moving, or the owner left) is sent again to the new owner.
 */
public class PartitionedCache$CacheHandler
        extends    com.tangosol.coherence.component.Util
        implements com.tangosol.net.NamedCache
    {
    // ---- Fields declarations ----

    // how long a request may wait for an owner of its partitions, in ms
    private static final long OWNER_WAIT_MILLIS = 60000L;

    // the marker of an answer that asks for a retry
    private static final Object RETRY = new Object();

    /**
     * Set after construction through setCacheName and copied onto every outgoing request, so the
     * receiving member can tell which cache each message is for.
     */
    private String __m_CacheName;

    /**
     * Volatile so that a call to invalidate() from any thread is seen by loops already running in
     * other threads at their next checkActive, without any locking.
     */
    private volatile boolean __m_Active = true;

    // filter id -> {MapListener, Filter, Boolean lite}
    private final Map __m_FilterListeners = new HashMap();

    // key -> list of MapListener
    private final Map __m_KeyListeners = new HashMap();

    /**
     * Incremented only while holding the __m_FilterListeners monitor. It starts at 0, so the first
     * registration gets id 1. These ids are sent to members with each filter registration and come
     * back in the events those members raise.
     */
    private long __m_LastFilterId;

    // Default constructor
    public PartitionedCache$CacheHandler()
        {
        // Passes true so that __init runs, as in the initializing constructor.
        this(null, null, true);
        }

    // Initializing constructor
    public PartitionedCache$CacheHandler(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // The superclass is always built with false; __init then runs here at most once, only when
        // fInit is set.
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public PartitionedCache getService()
        {
        // The parent component is expected to be a PartitionedCache; any other parent makes this
        // cast throw ClassCastException.
        return (PartitionedCache) get_Parent();
        }

    public CacheService getCacheService()
        {
        return getService();
        }

    public String getCacheName()
        {
        return __m_CacheName;
        }

    public void setCacheName(String sName)
        {
        __m_CacheName = sName;
        }

    public boolean isActive()
        {
        // Both must hold, so stopping the service makes the handler inactive even if invalidate()
        // was never called.
        return __m_Active && getService().isRunning();
        }

    public void invalidate()
        {
        // Only the flag changes. Loops that are already waiting stop at their next checkActive,
        // and every later send throws IllegalStateException.
        __m_Active = false;
        }

    public void release()
        {
        getService().releaseCache(this);
        }

    public void destroy()
        {
        getService().destroyCache(this);
        }

    // ---- conversion ----

    protected Binary toBinary(Object o)
        {
        // The key is converted with the key converter, and the resulting Binary is what
        // getKeyPartition hashes to choose the owning partition.
        return (Binary) getService().getBackingMapContext().getKeyToInternalConverter().convert(o);
        }

    protected Object fromBinary(Object bin)
        {
        // A null internal value, which get and remove return for an absent key, stays null instead
        // of being passed to the converter.
        return bin == null ? null : getService().getBackingMapContext().getValueFromInternalConverter().convert(bin);
        }

    // a value in internal form
    private Binary toBinaryValue(Object o)
        {
        return (Binary) getService().getBackingMapContext().getValueToInternalConverter().convert(o);
        }

    // a key from its internal form
    private Object fromBinaryKey(Object bin)
        {
        return bin == null ? null : getService().getBackingMapContext().getKeyFromInternalConverter().convert(bin);
        }

    // a map of internal entries as a map of objects
    protected Map fromBinaryMap(Map mapBin)
        {
        Map map = new HashMap();
        // Keys go through the key converter and values through the value converter. If two
        // internal keys convert to equal objects, the later put wins.
        for (Iterator iter = mapBin.entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry entry = (Map.Entry) iter.next();
            map.put(fromBinaryKey(entry.getKey()), fromBinary(entry.getValue()));
            }
        return map;
        }

    // ---- sending ----

    private void checkActive()
        {
        // Called before any message is built, so an inactive handler fails fast rather than
        // waiting for an owner.
        if (!isActive())
            {
            throw new IllegalStateException("Cache " + getCacheName() + " is not active");
            }
        }

    // wait a little before a retry, unless the time is up
    private void pause(long ldtEnd)
        {
        // The deadline is checked before sleeping, so a call past its budget fails without one
        // more wait. For example, with ldtEnd at t0+60000, a pause at t0+60005 throws at once.
        if (Base.getSafeTimeMillis() > ldtEnd)
            {
            throw new RequestTimeoutException("No owner answered for cache " + getCacheName());
            }
        try
            {
            Thread.sleep(10L);
            }
        catch (InterruptedException e)
            {
            // The interrupt flag is restored before the exception is wrapped, so code above still
            // sees that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw Base.ensureRuntimeException(e);
            }
        }

    // the value of a response, or RETRY
    private Object valueOf(Object oResponse)
        {
        // Anything that is not a PartitionedCache$Response, including a null from poll, is treated
        // like a RESULT_RETRY answer.
        PartitionedCache$Response msg = oResponse instanceof PartitionedCache$Response
            ? (PartitionedCache$Response) oResponse : null;
        if (msg == null || msg.getResult() == SimpleResponse.RESULT_RETRY)
            {
            return RETRY;
            }
        if (msg.getResult() == SimpleResponse.RESULT_FAILURE)
            {
            // A failure answer carries its Throwable as the value; ensureRuntimeException lets
            // callers see it as an unchecked exception.
            throw Base.ensureRuntimeException((Throwable) msg.getValue());
            }
        return msg.getValue();
        }

    // the primary owner of the partition, waiting while there is none
    private Member waitOwner(int iPartition, long ldtEnd)
        {
        // Re-reads the owner on every turn and checks activity first, so invalidation or service
        // shutdown ends the wait with IllegalStateException, and an ownerless partition ends it
        // with RequestTimeoutException after the deadline.
        while (true)
            {
            checkActive();
            Member member = getService().getPrimaryOwner(iPartition);
            if (member != null)
                {
                return member;
                }
            pause(ldtEnd);
            }
        }

    /**
     * Send a request on one key to its owner; the value of its answer.
     */
    protected Object sendKeyRequest(int nOp, Binary binKey, Binary binValue, long cExpiry,
                                    boolean fReturn, Object oProcessor, boolean fLite)
        {
        PartitionedCache service = getService();
        // The partition of a key never changes, so it is computed once; only its owner is looked
        // up again on each attempt.
        int  iPartition = service.getKeyPartition(binKey);
        // One budget covers both the wait for an owner and the retries after retry answers, so the
        // whole call is bounded by about 60 seconds plus the last poll.
        long ldtEnd     = Base.getSafeTimeMillis() + OWNER_WAIT_MILLIS;
        while (true)
            {
            // A new message is built on every attempt and addressed to whoever owns the partition
            // at that moment.
            PartitionedCache$KeyRequest msg = (PartitionedCache$KeyRequest) service.instantiateMessage("KeyRequest");
            msg.setToMember(waitOwner(iPartition, ldtEnd));
            msg.setCacheName(getCacheName());
            msg.setOperation(nOp);
            msg.setKey(binKey);
            msg.setValue(binValue);
            msg.setExpiryDelay(cExpiry);
            msg.setReturnRequired(fReturn);
            msg.setProcessor(oProcessor);
            msg.setLite(fLite);

            // poll blocks until the owner answers. A retry answer falls through to pause and then
            // to a new owner lookup.
            Object oValue = valueOf(service.poll(msg));
            if (oValue != RETRY)
                {
                return oValue;
                }
            pause(ldtEnd);
            }
        }

    /**
     * Send a request on several keys, one per owner; the value of each answer.
     */
    protected List sendKeySetRequest(int nOp, Map mapBin, Object oAgent)
        {
        PartitionedCache service   = getService();
        // A copy, so that removing the keys already answered never touches the caller's map. Its
        // values are the internal values for putAll and null placeholders for the other key-set
        // operations.
        Map              mapRemain = new HashMap(mapBin);
        List             listValue = new ArrayList();
        long             ldtEnd    = Base.getSafeTimeMillis() + OWNER_WAIT_MILLIS;
        while (true)
            {
            checkActive();
            Map mapByOwner = new HashMap();
            for (Iterator iter = mapRemain.keySet().iterator(); iter.hasNext(); )
                {
                Binary binKey = (Binary) iter.next();
                // Keys whose partition has no owner right now are left out of this round and stay
                // in mapRemain for the next one.
                Member member = service.getPrimaryOwner(service.getKeyPartition(binKey));
                if (member != null)
                    {
                    List list = (List) mapByOwner.get(member);
                    if (list == null)
                        {
                        mapByOwner.put(member, list = new ArrayList());
                        }
                    list.add(binKey);
                    }
                }

            // Owners are polled one after another, not in parallel, so the call takes about the
            // sum of their answer times.
            for (Iterator iter = mapByOwner.entrySet().iterator(); iter.hasNext(); )
                {
                Map.Entry entry    = (Map.Entry) iter.next();
                List      listKeys = (List) entry.getValue();
                List      listVals = new ArrayList();
                for (int i = 0; i < listKeys.size(); i++)
                    {
                    // Values are listed in the same order as listKeys, so the owner can pair them
                    // by position.
                    listVals.add(mapRemain.get(listKeys.get(i)));
                    }

                PartitionedCache$KeySetRequest msg = (PartitionedCache$KeySetRequest) service.instantiateMessage("KeySetRequest");
                msg.setToMember((Member) entry.getKey());
                msg.setCacheName(getCacheName());
                msg.setOperation(nOp);
                msg.setKeys(listKeys);
                msg.setValues(listVals);
                msg.setAgent(oAgent);

                Object oValue = valueOf(service.poll(msg));
                if (oValue != RETRY)
                    {
                    // Only a successful answer removes its keys. For example, with keys a and b on
                    // member 1 and c on member 2, a retry from member 2 keeps only member 1's
                    // answer and leaves {c} to be regrouped under c's new owner after the pause.
                    listValue.add(oValue);
                    mapRemain.keySet().removeAll(listKeys);
                    }
                }

            // An empty key map ends after the first activity check with an empty list and sends no
            // message.
            if (mapRemain.isEmpty())
                {
                return listValue;
                }
            pause(ldtEnd);
            }
        }

    /**
     * Send a request over all partitions, to each owner for its partitions; the value of each
     * answer.
     */
    protected List sendPartialRequest(int nOp, Filter filter, Object oAgent)
        {
        PartitionedCache service     = getService();
        int              cPartitions = service.getPartitionCount();
        // Marks each partition that some owner has reported as served. cRemain counts the
        // partitions not yet marked.
        boolean[]        afDone      = new boolean[cPartitions];
        int              cRemain     = cPartitions;
        List             listValue   = new ArrayList();
        long             ldtEnd      = Base.getSafeTimeMillis() + OWNER_WAIT_MILLIS;
        while (true)
            {
            checkActive();
            Map mapByOwner = new HashMap();
            for (int p = 0; p < cPartitions; p++)
                {
                // Partitions already served are skipped, so a later round only sends the ones
                // still missing.
                Member member = afDone[p] ? null : service.getPrimaryOwner(p);
                if (member != null)
                    {
                    List list = (List) mapByOwner.get(member);
                    if (list == null)
                        {
                        mapByOwner.put(member, list = new ArrayList());
                        }
                    list.add(Integer.valueOf(p));
                    }
                }

            for (Iterator iter = mapByOwner.entrySet().iterator(); iter.hasNext(); )
                {
                Map.Entry entry = (Map.Entry) iter.next();
                List      list  = (List) entry.getValue();
                int[]     ai    = new int[list.size()];
                for (int i = 0; i < ai.length; i++)
                    {
                    ai[i] = ((Integer) list.get(i)).intValue();
                    }

                PartitionedCache$PartialRequest msg = (PartitionedCache$PartialRequest) service.instantiateMessage("PartialRequest");
                msg.setToMember((Member) entry.getKey());
                msg.setCacheName(getCacheName());
                msg.setOperation(nOp);
                msg.setPartitions(ai);
                msg.setFilter(filter);
                msg.setAgent(oAgent);

                Object oResponse = service.poll(msg);
                Object oValue    = valueOf(oResponse);
                if (oValue != RETRY)
                    {
                    listValue.add(oValue);
                    // The owner reports the partitions it actually served, and only those are
                    // marked. For example, if partitions 0, 1 and 2 were sent and the answer lists
                    // 0 and 2, cRemain drops by two and partition 1 goes out again next round.
                    int[] aiDone = ((PartitionedCache$Response) oResponse).getPartitions();
                    for (int i = 0; i < aiDone.length; i++)
                        {
                        // The guard makes sure a partition reported twice is counted only once in
                        // cRemain.
                        if (!afDone[aiDone[i]])
                            {
                            afDone[aiDone[i]] = true;
                            cRemain--;
                            }
                        }
                    }
                }

            if (cRemain == 0)
                {
                return listValue;
                }
            pause(ldtEnd);
            }
        }

    /**
     * Send a request to every member of the service (index and filter listener registrations).
     */
    protected void sendToAll(int nOp, Object oFilter, Object oAgent, Object oComparator, boolean fFlag, long lFilterId)
        {
        PartitionedCache service = getService();
        // A snapshot of the service members at the time of the call. A member that joins later is
        // not reached by this call.
        Object[] aMember = service.getServiceMemberSet().toArray();
        for (int i = 0; i < aMember.length; i++)
            {
            PartitionedCache$PartialRequest msg = (PartitionedCache$PartialRequest) service.instantiateMessage("PartialRequest");
            msg.setToMember((Member) aMember[i]);
            msg.setCacheName(getCacheName());
            msg.setOperation(nOp);
            // An empty partition array, because these registrations concern the member as a whole
            // rather than the data of particular partitions.
            msg.setPartitions(new int[0]);
            msg.setFilter(oFilter);
            msg.setAgent(oAgent);
            msg.setComparator(oComparator);
            msg.setFlag(fFlag);
            msg.setFilterId(lFilterId);
            // The answer's value is dropped; valueOf is still called so that a failure answer
            // surfaces here as an exception.
            valueOf(service.poll(msg));
            }
        }

    // ---- Map ----

    public Object get(Object oKey)
        {
        // An absent key comes back as a null internal value, which fromBinary returns as null.
        return fromBinary(sendKeyRequest(PartitionedCache$KeyRequest.OP_GET, toBinary(oKey), null, 0L, true, null, false));
        }

    public Object put(Object oKey, Object oValue)
        {
        // An expiry of 0 selects the cache's default.
        return put(oKey, oValue, 0L);
        }

    /**
     * Put with an expiry in ms (0 = the cache's default, -1 = never).
     */
    public Object put(Object oKey, Object oValue, long cMillis)
        {
        // The key goes through the key converter and the value through the value converter; the
        // previous value comes back in internal form and is converted back to an object.
        return fromBinary(sendKeyRequest(PartitionedCache$KeyRequest.OP_PUT, toBinary(oKey), toBinaryValue(oValue),
            cMillis, true, null, false));
        }

    public Object remove(Object oKey)
        {
        return fromBinary(sendKeyRequest(PartitionedCache$KeyRequest.OP_REMOVE, toBinary(oKey), null, 0L, true, null, false));
        }

    public boolean containsKey(Object oKey)
        {
        // Only a Boolean.TRUE answer counts as present; any other value, null included, yields
        // false.
        return Boolean.TRUE.equals(sendKeyRequest(PartitionedCache$KeyRequest.OP_CONTAINS, toBinary(oKey),
            null, 0L, true, null, false));
        }

    public boolean containsValue(Object oValue)
        {
        // Reads every entry from every owner through entrySet() and compares the values here, so
        // its cost grows with the size of the whole cache.
        return values().contains(oValue);
        }

    public void putAll(Map map)
        {
        Map mapBin = new HashMap();
        for (Iterator iter = map.entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry entry = (Map.Entry) iter.next();
            // If two keys convert to the same Binary, the later pair replaces the earlier one
            // before anything is sent.
            mapBin.put(toBinary(entry.getKey()), toBinaryValue(entry.getValue()));
            }
        // The per-owner answers are ignored; failures still surface as exceptions from valueOf.
        sendKeySetRequest(PartitionedCache$KeySetRequest.OP_PUTALL, mapBin, null);
        }

    public Map getAll(Collection colKeys)
        {
        Map result = new HashMap();
        for (Iterator iter = sendKeySetRequest(PartitionedCache$KeySetRequest.OP_GETALL, toBinaryKeys(colKeys), null).iterator(); iter.hasNext(); )
            {
            // Each answer is one owner's map of internal keys to internal values, converted and
            // merged into a single result.
            result.putAll(fromBinaryMap((Map) iter.next()));
            }
        return result;
        }

    // the keys in internal form (as the keys of a map)
    private Map toBinaryKeys(Collection colKeys)
        {
        Map mapBin = new HashMap();
        for (Iterator iter = colKeys.iterator(); iter.hasNext(); )
            {
            // Null placeholder values, because sendKeySetRequest groups the keys of a map.
            mapBin.put(toBinary(iter.next()), null);
            }
        return mapBin;
        }

    public int size()
        {
        int c = 0;
        for (Iterator iter = sendPartialRequest(PartitionedCache$PartialRequest.OP_SIZE, null, null).iterator(); iter.hasNext(); )
            {
            // The total is the sum of the per-owner counts returned for their served partitions.
            c += ((Integer) iter.next()).intValue();
            }
        return c;
        }

    public boolean isEmpty()
        {
        // Costs a full size() round over all partitions rather than stopping at the first entry.
        return size() == 0;
        }

    public void clear()
        {
        // Each owner clears the partitions it is sent, and the loop repeats until every partition
        // has been reported as served.
        sendPartialRequest(PartitionedCache$PartialRequest.OP_CLEAR, null, null);
        }

    public Set keySet()
        {
        // Sends a null filter to the owners; the filter itself is not evaluated here.
        return keySet((Filter) null);
        }

    public Set entrySet()
        {
        return entrySet((Filter) null);
        }

    public Collection values()
        {
        // The list follows the iteration order of the entry set, which is the order of a HashSet
        // and so not a fixed order.
        List list = new ArrayList();
        for (Iterator iter = entrySet().iterator(); iter.hasNext(); )
            {
            list.add(((Map.Entry) iter.next()).getValue());
            }
        return list;
        }

    // ---- QueryMap ----

    public Set keySet(Filter filter)
        {
        // Keys from all owners are gathered into one set, and the set is returned unmodifiable.
        Set set = new HashSet();
        for (Iterator iter = sendPartialRequest(PartitionedCache$PartialRequest.OP_KEYS, filter, null).iterator(); iter.hasNext(); )
            {
            for (Iterator iterKey = ((Collection) iter.next()).iterator(); iterKey.hasNext(); )
                {
                set.add(fromBinaryKey(iterKey.next()));
                }
            }
        return Collections.unmodifiableSet(set);
        }

    public Set entrySet(Filter filter)
        {
        return Collections.unmodifiableSet(queryEntries(filter));
        }

    // the entries matching the filter (as objects)
    private Set queryEntries(Filter filter)
        {
        Set set = new HashSet();
        for (Iterator iter = sendPartialRequest(PartitionedCache$PartialRequest.OP_ENTRIES, filter, null).iterator(); iter.hasNext(); )
            {
            for (Iterator iterE = fromBinaryMap((Map) iter.next()).entrySet().iterator(); iterE.hasNext(); )
                {
                Map.Entry entry = (Map.Entry) iterE.next();
                // Immutable entries, so setValue on a result entry throws rather than seeming to
                // write to the cache.
                set.add(new AbstractMap.SimpleImmutableEntry(entry.getKey(), entry.getValue()));
                }
            }
        return set;
        }

    /**
     * The matching entries in the order of their values (by the comparator, or naturally).
     */
    public Set entrySet(Filter filter, final Comparator comparator)
        {
        // Entries are sorted here after they arrive. With a null comparator each value must be
        // Comparable; otherwise the cast throws ClassCastException, and a null value makes
        // compareTo throw NullPointerException.
        List list = new ArrayList(queryEntries(filter));
        Collections.sort(list, new Comparator()
            {
            public int compare(Object o1, Object o2)
                {
                Object v1 = ((Map.Entry) o1).getValue();
                Object v2 = ((Map.Entry) o2).getValue();
                return comparator == null ? ((Comparable) v1).compareTo(v2) : comparator.compare(v1, v2);
                }
            });
        // A LinkedHashSet keeps the sorted order while still presenting a Set.
        return Collections.unmodifiableSet(new LinkedHashSet(list));
        }

    public void addIndex(ValueExtractor extractor, boolean fOrdered, Comparator comparator)
        {
        // The extractor travels as the agent and fOrdered as the flag; filter id 0 is used because
        // no listener is involved.
        sendToAll(PartitionedCache$PartialRequest.OP_INDEX_ADD, null, extractor, comparator, fOrdered, 0L);
        }

    public void removeIndex(ValueExtractor extractor)
        {
        sendToAll(PartitionedCache$PartialRequest.OP_INDEX_REMOVE, null, extractor, null, false, 0L);
        }

    // ---- InvocableMap ----

    public Object invoke(Object oKey, InvocableMap.EntryProcessor processor)
        {
        // The processor travels inside the key request and runs at the owner; only its result
        // comes back, in internal form.
        return fromBinary(sendKeyRequest(PartitionedCache$KeyRequest.OP_INVOKE, toBinary(oKey), null, 0L, true,
            processor, false));
        }

    public Map invokeAll(Collection colKeys, InvocableMap.EntryProcessor processor)
        {
        Map result = new HashMap();
        // Each owner's map of processor results is converted and merged. The keys are unique
        // across the answers because each key is sent to a single owner.
        for (Iterator iter = sendKeySetRequest(PartitionedCache$KeySetRequest.OP_INVOKEALL, toBinaryKeys(colKeys), processor).iterator(); iter.hasNext(); )
            {
            result.putAll(fromBinaryMap((Map) iter.next()));
            }
        return result;
        }

    public Map invokeAll(Filter filter, InvocableMap.EntryProcessor processor)
        {
        Map result = new HashMap();
        // The result map holds an entry for whatever each owner reports for its partitions.
        for (Iterator iter = sendPartialRequest(PartitionedCache$PartialRequest.OP_INVOKE, filter, processor).iterator(); iter.hasNext(); )
            {
            result.putAll(fromBinaryMap((Map) iter.next()));
            }
        return result;
        }

    public Object aggregate(Collection colKeys, InvocableMap.EntryAggregator aggregator)
        {
        // An aggregator that is not parallel-aware cannot be split, so the entries are fetched and
        // the whole aggregation runs locally.
        if (!(aggregator instanceof InvocableMap.ParallelAwareAggregator))
            {
            return aggregateHere(aggregator, getAll(colKeys), colKeys);
            }
        // With no keys, no message is sent. The aggregator is run over an empty set, so
        // aggregateResults still receives one partial result.
        List listPartial = colKeys.isEmpty()
            ? Collections.singletonList(PartitionedCache$KeySetRequest.aggregate(aggregator, Collections.EMPTY_SET))
            : sendKeySetRequest(PartitionedCache$KeySetRequest.OP_AGGREGATE, toBinaryKeys(colKeys), aggregator);
        return ((InvocableMap.ParallelAwareAggregator) aggregator).aggregateResults(listPartial);
        }

    public Object aggregate(Filter filter, InvocableMap.EntryAggregator aggregator)
        {
        if (!(aggregator instanceof InvocableMap.ParallelAwareAggregator))
            {
            // Copies the matching entries into a map so that aggregateHere can look values up by
            // key.
            Map map = new HashMap();
            for (Iterator iter = entrySet(filter).iterator(); iter.hasNext(); )
                {
                Map.Entry entry = (Map.Entry) iter.next();
                map.put(entry.getKey(), entry.getValue());
                }
            return aggregateHere(aggregator, map, map.keySet());
            }
        return ((InvocableMap.ParallelAwareAggregator) aggregator).aggregateResults(
            sendPartialRequest(PartitionedCache$PartialRequest.OP_AGGREGATE, filter, aggregator));
        }

    // an aggregator that is not parallel-aware runs here, over the entries read from their
    // owners (a key that has none as an entry that is not present, as on its owner)
    private Object aggregateHere(InvocableMap.EntryAggregator aggregator, Map mapEntries, Collection colKeys)
        {
        Set setEntries = new HashSet();
        for (Iterator iter = colKeys.iterator(); iter.hasNext(); )
            {
            Object oKey = iter.next();
            com.tangosol.util.SimpleMapEntry entry = new com.tangosol.util.SimpleMapEntry(oKey, mapEntries.get(oKey));
            // Example: for requested keys {a, b} and fetched entries {a=1}, entry a carries 1,
            // while entry b is built with null and then removed, so it reports that it is not
            // present.
            if (!mapEntries.containsKey(oKey))
                {
                entry.remove(false);
                }
            setEntries.add(entry);
            }
        return aggregator.aggregate(setEntries);
        }

    // ---- ConcurrentMap ----

    public boolean lock(Object oKey)
        {
        // A wait of 0 makes exactly one attempt.
        return lock(oKey, 0L);
        }

    /**
     * Lock the key for this thread, waiting up to cWait ms (-1 = no limit) while another holds it.
     */
    public boolean lock(Object oKey, long cWait)
        {
        Binary binKey = toBinary(oKey);
        // For cWait of -1 this deadline is already in the past, but it is only checked when cWait
        // is positive.
        long   ldtEnd = Base.getSafeTimeMillis() + cWait;
        while (true)
            {
            if (sendLockRequest(binKey, false))
                {
                return true;
                }
            // Example: cWait 0 returns after one refusal; cWait 100 retries every 10 ms until 100
            // ms have passed; cWait -1 retries with no limit.
            if (cWait == 0L || (cWait > 0L && Base.getSafeTimeMillis() >= ldtEnd))
                {
                return false;
                }
            try
                {
                Thread.sleep(10L);
                }
            catch (InterruptedException e)
                {
                Thread.currentThread().interrupt();
                // Unlike pause, an interrupt here reports the lock as not acquired instead of
                // throwing, and the interrupt flag is kept set.
                return false;
                }
            }
        }

    public boolean unlock(Object oKey)
        {
        // One request with no waiting; the owner's Boolean answer is returned as is.
        return sendLockRequest(toBinary(oKey), true);
        }

    private boolean sendLockRequest(Binary binKey, boolean fUnlock)
        {
        PartitionedCache service    = getService();
        int              iPartition = service.getKeyPartition(binKey);
        long             ldtEnd     = Base.getSafeTimeMillis() + OWNER_WAIT_MILLIS;
        while (true)
            {
            PartitionedCache$LockRequest msg = (PartitionedCache$LockRequest) service.instantiateMessage("LockRequest");
            msg.setToMember(waitOwner(iPartition, ldtEnd));
            msg.setCacheName(getCacheName());
            msg.setKey(binKey);
            // The lease is tied to this member's id and this thread's id, so the lock is held by
            // this thread on this member and not by the member as a whole.
            msg.setLeaseHolderId(service.getThisMember().getId());
            msg.setLeaseThreadId(Thread.currentThread().getId());
            msg.setUnlock(fUnlock);

            Object oValue = valueOf(service.poll(msg));
            if (oValue != RETRY)
                {
                // Any answer other than Boolean.TRUE means the lock was refused, or the key was
                // not unlocked.
                return Boolean.TRUE.equals(oValue);
                }
            pause(ldtEnd);
            }
        }

    // ---- listeners ----

    public void addMapListener(MapListener listener)
        {
        addMapListener(listener, (Filter) null, false);
        }

    public void removeMapListener(MapListener listener)
        {
        removeMapListener(listener, (Filter) null);
        }

    /**
     * Listen to the entries matching the filter (all when null), on every member.
     */
    public void addMapListener(MapListener listener, Filter filter, boolean fLite)
        {
        long lId;
        synchronized (__m_FilterListeners)
            {
            // The id is taken and stored under the monitor, so concurrent adds get distinct ids.
            // The local entry also exists before any member can name this id in an event.
            lId = ++__m_LastFilterId;
            __m_FilterListeners.put(Long.valueOf(lId), new Object[] {listener, filter, Boolean.valueOf(fLite)});
            }
        // A null filter is sent as AlwaysFilter.INSTANCE, but the null itself is stored locally,
        // which is what removeMapListener matches on.
        sendToAll(PartitionedCache$PartialRequest.OP_LISTEN_ADD, filter == null ? AlwaysFilter.INSTANCE : filter,
            null, null, fLite, lId);
        }

    public void removeMapListener(MapListener listener, Filter filter)
        {
        List listIds = new ArrayList();
        synchronized (__m_FilterListeners)
            {
            // Every registration of the same listener and filter is removed; adding the same pair
            // twice gave two ids, and both go. Base.equals allows the null filter.
            for (Iterator iter = __m_FilterListeners.entrySet().iterator(); iter.hasNext(); )
                {
                Map.Entry entry = (Map.Entry) iter.next();
                Object[]  ao    = (Object[]) entry.getValue();
                if (Base.equals(ao[0], listener) && Base.equals(ao[1], filter))
                    {
                    listIds.add(entry.getKey());
                    iter.remove();
                    }
                }
            }
        // The removals are sent after the monitor is released, so sending never blocks event
        // delivery on __m_FilterListeners.
        for (Iterator iter = listIds.iterator(); iter.hasNext(); )
            {
            sendToAll(PartitionedCache$PartialRequest.OP_LISTEN_REMOVE, filter == null ? AlwaysFilter.INSTANCE : filter,
                null, null, false, ((Long) iter.next()).longValue());
            }
        }

    /**
     * Listen to one key, at its owner.
     */
    public void addMapListener(MapListener listener, Object oKey, boolean fLite)
        {
        synchronized (__m_KeyListeners)
            {
            List list = (List) __m_KeyListeners.get(oKey);
            if (list == null)
                {
                __m_KeyListeners.put(oKey, list = new ArrayList());
                }
            // A listener added twice for the same key appears twice in the list, and each
            // removeMapListener call takes out one occurrence.
            list.add(listener);
            }
        // A registration is sent on every add, even when the key already had listeners here. No
        // return value is requested.
        sendKeyRequest(PartitionedCache$KeyRequest.OP_LISTEN_ADD, toBinary(oKey), null, 0L, false, null, fLite);
        }

    public void removeMapListener(MapListener listener, Object oKey)
        {
        boolean fLast;
        synchronized (__m_KeyListeners)
            {
            List list = (List) __m_KeyListeners.get(oKey);
            // An unknown key or listener returns without sending anything.
            if (list == null || !list.remove(listener))
                {
                return;
                }
            fLast = list.isEmpty();
            if (fLast)
                {
                __m_KeyListeners.remove(oKey);
                }
            }
        // The owner is told only when the last local listener for the key is gone, and the message
        // is sent outside the monitor.
        if (fLast)
            {
            sendKeyRequest(PartitionedCache$KeyRequest.OP_LISTEN_REMOVE, toBinary(oKey), null, 0L, false, null, false);
            }
        }

    /**
     * An event for this cache came: deliver it (on the service's event dispatcher) to the
     * filter listeners it names and to the listeners of its key.
     */
    public void onMapEvent(PartitionedCache$MapEvent msg)
        {
        int     nType      = msg.getEventType();
        // The key is converted to its object form because __m_KeyListeners is keyed by the objects
        // that callers registered.
        Object  oKey       = fromBinaryKey(msg.getKey());
        // The mask strips flag bits from the event type, and the synthetic flag is read from its
        // own bit.
        final CacheEvent evt = new CacheEvent(this, nType & MapEventMessage.EVT_TYPE_MASK, oKey,
            fromBinary(msg.getOldValue()), fromBinary(msg.getNewValue()),
            (nType & MapEventMessage.EVT_SYNTHETIC) != 0);

        // A LinkedHashSet, so a listener matched by several filter ids, or by both a filter and
        // its key, gets the event once, with filter listeners first.
        final Set setListeners = new LinkedHashSet();
        long[] alId = msg.getFilterId();
        synchronized (__m_FilterListeners)
            {
            for (int i = 0; alId != null && i < alId.length; i++)
                {
                // An id whose registration was removed in the meantime finds no entry and is
                // skipped.
                Object[] ao = (Object[]) __m_FilterListeners.get(Long.valueOf(alId[i]));
                if (ao != null)
                    {
                    setListeners.add(ao[0]);
                    }
                }
            }
        synchronized (__m_KeyListeners)
            {
            List list = (List) __m_KeyListeners.get(oKey);
            if (list != null)
                {
                setListeners.addAll(list);
                }
            }

        if (!setListeners.isEmpty())
            {
            // Delivery is queued to the service's event dispatcher, so listeners run on that
            // thread rather than on the thread that received the message. setListeners is a copy,
            // which later registration changes do not affect.
            getService().ensureEventDispatcher().getQueue().add(new Runnable()
                {
                public void run()
                    {
                    for (Iterator iter = setListeners.iterator(); iter.hasNext(); )
                        {
                        evt.dispatch((MapListener) iter.next());
                        }
                    }
                });
            }
        }

    public String toString()
        {
        // Includes the service name, so handlers with the same cache name on different services
        // can be told apart.
        return "PartitionedCache$CacheHandler{Name=" + getCacheName() + ", Service=" + getService().getServiceName() + '}';
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return PartitionedCache$CacheHandler.class;
        }
    //-- Java CLASS
    }
