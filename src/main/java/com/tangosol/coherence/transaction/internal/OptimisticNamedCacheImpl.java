/*
 * Presents a map-style cache over one transactional table by turning each call into an Operation,
 * wrapping it in a Message and dispatching it to the "local-director" endpoint. The constructor
 * looks up the ServiceContext by service name, makes sure the table's storage exists and registers
 * the cache with the member's JMX stats. invoke(Operation) stamps each operation with the table
 * name and with the current transaction's autocommit flag and xid, and it sets that transaction as
 * the message context. Filters, extractors and comparators are wrapped with the context and table
 * name before they are sent. Map listeners are attached to the table's versions cache through an
 * event transformer.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.OptimisticNamedCache;
import com.tangosol.coherence.transaction.exception.ConnectionClosedException;
import com.tangosol.coherence.transaction.internal.operation.AddIndexOperation;
import com.tangosol.coherence.transaction.internal.operation.AggregateOperation;
import com.tangosol.coherence.transaction.internal.operation.DeleteOperation;
import com.tangosol.coherence.transaction.internal.operation.EntrySetOperation;
import com.tangosol.coherence.transaction.internal.operation.FetchOperation;
import com.tangosol.coherence.transaction.internal.operation.InsertOperation;
import com.tangosol.coherence.transaction.internal.operation.InvokeFilterOperation;
import com.tangosol.coherence.transaction.internal.operation.InvokeKeyOperation;
import com.tangosol.coherence.transaction.internal.operation.KeySetOperation;
import com.tangosol.coherence.transaction.internal.operation.MutatingOperation;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.operation.PutAllOperation;
import com.tangosol.coherence.transaction.internal.operation.PutOperation;
import com.tangosol.coherence.transaction.internal.operation.RemoveIndexOperation;
import com.tangosol.coherence.transaction.internal.operation.RemoveOperation;
import com.tangosol.coherence.transaction.internal.operation.UpdateOperation;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.Schema;
import com.tangosol.coherence.transaction.internal.storage.Session;
import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.coherence.transaction.internal.util.EntrySetWrapper;
import com.tangosol.coherence.transaction.internal.util.KeySetWrapper;
import com.tangosol.coherence.transaction.internal.util.PartitionedEntrySetWrapper;
import com.tangosol.coherence.transaction.internal.util.PartitionedKeySetWrapper;
import com.tangosol.coherence.transaction.internal.util.ValuesWrapper;
import com.tangosol.net.CacheService;
import com.tangosol.net.DistributedCacheService;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.util.Filter;
import com.tangosol.util.ImmutableArrayList;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.MapListener;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.ValueUpdater;
import com.tangosol.util.aggregator.Count;
import com.tangosol.util.extractor.IdentityExtractor;
import com.tangosol.util.extractor.IndexAwareExtractor;
import com.tangosol.util.extractor.KeyExtractor;
import com.tangosol.util.filter.AlwaysFilter;
import com.tangosol.util.filter.EqualsFilter;
import com.tangosol.util.filter.InFilter;
import com.tangosol.util.filter.MapEventTransformerFilter;
import com.tangosol.util.processor.UpdaterProcessor;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class OptimisticNamedCacheImpl
        implements OptimisticNamedCache {

    // ----- fields ---------------------------------------------------------

    private boolean m_valid;

    /**
     * Supplies the service, class loader, schema and current transaction; the transaction is read
     * through it on each call rather than cached here.
     */
    private final ServiceConnection m_connection;
    
    private final String m_sTable;

    private ServiceContext m_context;

    /**
     * Each operation this cache builds goes through this endpoint's dispatch, and the reply
     * message replaces the request.
     */
    Endpoint m_localDirector;

    // ----- constructors ---------------------------------------------------

    public OptimisticNamedCacheImpl(ServiceConnection conn, String sTable) {
        m_valid = true;
        m_connection = conn;
        m_sTable = sTable;

        // initialize the service context and optimistic cache
        //
        CacheService service = (CacheService)m_connection.getService();
        ClassLoader  loader  = m_connection.getClassLoader();
        // The context is shared per service name, so every cache opened on the same service uses
        // the same schema and composition manager.
        m_context = ServiceContext.getContext(service.getInfo().getServiceName());

        // look up the local director endpoint
        m_localDirector  = m_context.getCompositionManager()
            .getEndpoint("local-director");
        
        // Ensures the table's storage with the connection's class loader before any operation can
        // name the table.
        m_context.getSchema().ensureStorage(sTable, loader);

        // The key is the service name as read from the connection.
        LocalMemberState.getMemberState(getServiceName()).getJmxStats().registerCache(sTable, service);
    }

    // ----- OptimisticCache -----------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void update(Object key, Object value, Filter validator) {
        // The validator travels as the operation's predicate, in the same slot that insert fills
        // with INSERT_PREDICATE and put leaves null.
        MutatingOperation op = new UpdateOperation(getServiceName());
        op.addKey(key);
        op.setValue(value);
        op.setPredicate(validator);
        invoke(op);
    }

    /**
     * {@inheritDoc}
     */
    public void delete(Object key, Filter validator) {
        MutatingOperation op = new DeleteOperation(getServiceName());
        op.addKey(key);
        // A delete is expressed as a write of Storage.NIL, the same marker that clear and remove
        // use for removed values.
        op.setValue(Storage.NIL);
        op.setPredicate(validator);
        invoke(op);
    }

    /**
     * {@inheritDoc}
     */
    public void insert(Object key, Object value) {
        MutatingOperation op = new InsertOperation(getServiceName());
        op.addKey(key);
        op.setValue(value);
        op.setPredicate(Operation.INSERT_PREDICATE);
        invoke(op);
    }

    /**
     * {@inheritDoc}
     */
    public Map getAll(Collection colKeys) {
        Operation op = new FetchOperation(getServiceName());
        // Copying into a HashSet drops duplicate keys, so a collection such as [k1, k1, k2] is
        // sent as two keys.
        Set<Object> setKeys = new HashSet<Object>();
        setKeys.addAll(colKeys);
        op.addKeys(setKeys);
        // The Results object is returned directly as the map of found entries.
        return invoke(op).getResults();
    }

    /**
     * {@inheritDoc}
     */
    public Set keySet(Filter filter) {
        Operation op = new KeySetOperation(getServiceName());
        // Wrapping with the context and table name lets the filter be applied against this table's
        // stored form.
        op.setPredicate(new FilterWrapper(filter, m_context, m_sTable));
        Map map = invoke(op).getResults();
        // The wrapper keeps a reference to this cache so the set's operations can go back through
        // it.
        return new KeySetWrapper(map.keySet(), this);
    }

    /**
     * {@inheritDoc}
     */
    public Set entrySet(Filter filter) {
        // A null comparator is still wrapped by the two-argument form, so both overloads send a
        // ComparatorWrapper.
        return entrySet(filter, null);
    }

    /**
     * {@inheritDoc}
     */
    public Set entrySet(Filter filter, Comparator comparator) {
        EntrySetOperation op = new EntrySetOperation(getServiceName());
        op.setPredicate(new FilterWrapper(filter, m_context, m_sTable));
        op.setComparator(new ComparatorWrapper(comparator));
        Map map = invoke(op).getResults();
        return new EntrySetWrapper(map.entrySet(), this);
    }

    /**
     * {@inheritDoc}
     */
    public void addIndex(ValueExtractor valueExtractor, boolean fOrdered, Comparator comparator) {
        // Rejected before any operation is built, so nothing is dispatched for an index-aware
        // extractor.
        if (valueExtractor instanceof IndexAwareExtractor) {
            throw new UnsupportedOperationException("Custom indexes are not supported for transactional caches.");
        }

        AddIndexOperation op = new AddIndexOperation(getServiceName());
        op.setValueExtractor(
                new ExtractorWrapper(valueExtractor, m_context, m_sTable));
        op.setOrdered(fOrdered);
        // As with entrySet, a null comparator is wrapped rather than omitted.
        op.setComparator(new ComparatorWrapper(comparator));
        invoke(op);
    }

    /**
     * {@inheritDoc}
     */
    public void removeIndex(ValueExtractor valueExtractor) {
        RemoveIndexOperation op = new RemoveIndexOperation(getServiceName());
        op.setValueExtractor(
                new ExtractorWrapper(valueExtractor, m_context, m_sTable));
        invoke(op);
    }

    // ----- wrapped NamedCache API -----------------------------------------

    /**
     * @see NamedCache
     */
    public Object get(Object key) {
        // Throws ConnectionClosedException if the connection is closed, or IllegalStateException
        // after release or destroy, before anything is dispatched.
        checkClosed();

        Operation op = new FetchOperation(getServiceName());
        op.addKey(key);
        // Reads through the results' client-data view, whereas remove and put read the results map
        // directly.
        return invoke(op).getResults().getClientData().get(key);
    }

    /**
     * @see NamedCache
     */
    public void putAll(Map map) {
        MutatingOperation op = new PutAllOperation(getServiceName());
        // The whole map becomes the operation's values; no keys are added one by one, unlike the
        // single-key operations.
        op.setValues(map);
        invoke(op);
    }

    /**
     * @see NamedCache
     */
    public Set entrySet() {
        EntrySetOperation op = new EntrySetOperation(getServiceName());
        op.setPredicate(new FilterWrapper(AlwaysFilter.INSTANCE, m_context, m_sTable));
        // Covers every partition of the service, from 0 up to its partition count; the cast fails
        // with ClassCastException if the service is not a DistributedCacheService.
        op.setPartitionSet(new PartitionSet(
                ((DistributedCacheService)m_context.getService()).getPartitionCount()));
        // Nothing is dispatched here; the operation and this cache go to the wrapper, which runs
        // the operation itself.
        return new PartitionedEntrySetWrapper(op, this);
    }

    /**
     * @see NamedCache
     */
    public Set keySet() {
        KeySetOperation op = new KeySetOperation(getServiceName());
        op.setPredicate(new FilterWrapper(AlwaysFilter.INSTANCE, m_context, m_sTable));
        // Same full partition set as entrySet(), and here too the key set is produced by the
        // wrapper rather than by an invoke in this method.
        op.setPartitionSet(new PartitionSet(
                ((DistributedCacheService)m_context.getService()).getPartitionCount()));
        return new PartitionedKeySetWrapper(op, this);
    }

    /**
     * @see NamedCache
     */
    public Object remove(Object oKey) {
        MutatingOperation op = new RemoveOperation(getServiceName());
        op.addKey(oKey);
        op.setValue(Storage.NIL);
        // Returns whatever the results hold for the key after the NIL write has been applied.
        return invoke(op).getResults().get(oKey);
    }

    /**
     * @see NamedCache
     */
    public int size() {
        // Counts the entries that match AlwaysFilter through aggregate(Filter, ...), which wraps
        // the filter for this table; the Integer cast relies on Count's result type.
        return (Integer)aggregate(AlwaysFilter.INSTANCE, new Count());
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * {@inheritDoc}
     */
    public boolean containsKey(Object o) {
        // The KeyExtractor around IdentityExtractor compares the entry key, so a count greater
        // than zero means the key is present.
        return (Integer)aggregate(new EqualsFilter(new KeyExtractor(IdentityExtractor.INSTANCE), o),
            new Count()) > 0;
    }

    /**
     * {@inheritDoc}
     */
    public boolean containsValue(Object o) {
        // IdentityExtractor alone compares the whole value, so this counts the entries whose value
        // equals o.
        return (Integer)aggregate(new EqualsFilter(IdentityExtractor.INSTANCE, o),
            new Count()) > 0;
    }

    /**
     * @see NamedCache
     */
    public Object put(Object key, Object value) {
        MutatingOperation op = new PutOperation(getServiceName());
        op.addKey(key);
        op.setValue(value);
        // A null predicate makes put unconditional, unlike update (caller's validator) and insert
        // (INSERT_PREDICATE).
        op.setPredicate(null);
        return invoke(op).getResults().get(key);
    }

    /**
     * @see NamedCache
     */
    public void clear() {
        // mark every entry as removed by setting its value to NIL
        InvokeFilterOperation op = new InvokeFilterOperation(getServiceName());
        // The filter is wrapped for this table just as in the other filter-based calls.
        Filter filter = new FilterWrapper(AlwaysFilter.INSTANCE, m_context, m_sTable);
        op.setPredicate(filter);
        // The null updater makes the processor apply Storage.NIL to the entry as a whole rather
        // than to a part of the value.
        op.setEntryProcessor(new UpdaterProcessor((ValueUpdater)null, Storage.NIL));
        invoke(op);
    }

    /**
     * @see NamedCache
     */
    public Collection values() {
        EntrySetOperation op = new EntrySetOperation(getServiceName());
        op.setPredicate(new FilterWrapper(AlwaysFilter.INSTANCE, m_context, m_sTable));
        // Uses the same all-partitions operation as entrySet(); the ValuesWrapper runs it and
        // exposes only the values.
        op.setPartitionSet(new PartitionSet(
                ((DistributedCacheService)m_context.getService()).getPartitionCount()));
        return new ValuesWrapper(op, this);
    }

    // ----- wrapped CacheMap API -------------------------------------------

    /**
     * @see CacheMap
     */
    public String getCacheName() {
        return m_sTable;
    }

    /**
     * @see CacheMap
     */
    public CacheService getCacheService() {
        // A new wrapper is built on each call around the shared context.
        return new ServiceWrapper(m_context);
    }

    /**
     * @see CacheMap
     */
    public boolean isActive() {
        return true;
    }

    /**
     * @see CacheMap
     */
    public void release() {
        // Only clears the valid flag; afterwards get fails in checkClosed, and no backing cache is
        // touched.
        m_valid = false;
    }

    /**
     * @see CacheMap
     */
    public void destroy() {
        // Invalidates this instance first, then destroys the three backing caches the schema maps
        // to this table: values, versions and natural keys.
        m_valid = false;

        CacheService service = (CacheService)m_connection.getService();
        Schema schema = m_connection.getSchema();

        service.destroyCache(schema.getValuesTableByName(m_sTable));
        service.destroyCache(schema.getVersionsTableByName(m_sTable));
        service.destroyCache(schema.getNaturalKeysTableByName(m_sTable));
    }

    // ----- unsupported NamedCache API -------------------------------------

    /**
     * @see NamedCache
     */
    public Object put(Object object, Object object1, long l) {
        throw new UnsupportedOperationException(
                "Expiry is currently not available when using a transactional cache");
    }


    // ----- MapListener support -------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void addMapListener(MapListener mapListener) {
        // With a null filter the MapEventTransformerFilter lets every event through to the
        // transformer, which is built from the cache and service names.
        Filter transformerFilter = new MapEventTransformerFilter(null,
                new MapEventTransformerImpl(getCacheName(), getServiceName()));
        MapListenerWrapper listenerWrapper = new MapListenerWrapper(mapListener, this);
        // The listener is registered on the versions cache, not the values cache, and always as
        // non-lite.
        m_connection.getSchema().getVersionsTableByName(getCacheName()).addMapListener(listenerWrapper, transformerFilter, false);
    }

    /**
     * {@inheritDoc}
     */
    public void removeMapListener(MapListener mapListener) {
        MapListenerWrapper listenerWrapper = new MapListenerWrapper(mapListener, this);
        // Rebuilds the same listener wrapper and transformer filter that
        // addMapListener(MapListener) creates, so that the pair passed for removal mirrors the one
        // registered.
        m_connection.getSchema().getVersionsTableByName(getCacheName()).removeMapListener(listenerWrapper, new MapEventTransformerFilter(null, new MapEventTransformerImpl(getCacheName(), getServiceName())));
    }

    /**
     * {@inheritDoc}
     */
    public void addMapListener(MapListener mapListener, Object key, boolean fLite) {
        Filter transformerFilter = new MapEventTransformerFilter(null,
                   new MapEventTransformerImpl(getCacheName(), getServiceName(), key));
        MapListenerWrapper listenerWrapper = new MapListenerWrapper(mapListener, this);
        m_connection.getSchema().getVersionsTableByName(getCacheName()).addMapListener(listenerWrapper, transformerFilter, false);
    }

    /**
     * {@inheritDoc}
     */
    public void removeMapListener(MapListener mapListener, Object key) {
        MapListenerWrapper listenerWrapper = new MapListenerWrapper(mapListener, this);
        // Mirrors the key-based add, using a transformer built with the same key.
        m_connection.getSchema().getVersionsTableByName(getCacheName()).removeMapListener(listenerWrapper, new MapEventTransformerFilter(null, new MapEventTransformerImpl(getCacheName(), getServiceName(), key)));

    }

    /**
     * {@inheritDoc}
     */
    public void addMapListener(MapListener mapListener, Filter filter, boolean fLite) {
        Filter transformerFilter = new MapEventTransformerFilter(null,
         new MapEventTransformerImpl(getCacheName(), getServiceName(), filter));
        MapListenerWrapper listenerWrapper = new MapListenerWrapper(mapListener, this);
        m_connection.getSchema().getVersionsTableByName(getCacheName()).
            addMapListener(listenerWrapper, transformerFilter, false);
    }

    /**
     * {@inheritDoc}
     */
    public void removeMapListener(MapListener mapListener, Filter filter) {
        MapListenerWrapper listenerWrapper = new MapListenerWrapper(mapListener, this);
        // Mirrors the filter-based add, using a transformer built with the same filter.
        m_connection.getSchema().getVersionsTableByName(getCacheName()).removeMapListener(listenerWrapper, new MapEventTransformerFilter(null, new MapEventTransformerImpl(getCacheName(), getServiceName(), filter)));
    }

    // ----- unsupported ConcurrentMap API ----------------------------------

    /**
     * @see CacheMap
     */
    public boolean lock(Object object, long l) {
        throw new UnsupportedOperationException(
                "The ConcurrentMap API is currently not available when using a transactional cache");
    }

    /**
     * @see CacheMap
     */
    public boolean lock(Object object) {
        throw new UnsupportedOperationException(
                "The ConcurrentMap API is currently not available when using a transactional cache");
    }

    /**
     * @see CacheMap
     */
    public boolean unlock(Object object) {
        throw new UnsupportedOperationException(
                "The ConcurrentMap API is currently not available when using a transactional cache");
    }

     /**
     * {@inheritDoc}
     */
    public Object invoke(Object object, InvocableMap.EntryProcessor entryProcessor) {
        InvokeKeyOperation op = new InvokeKeyOperation(getServiceName());
        op.addKey(object);
        op.setEntryProcessor(entryProcessor);
        // The result for the single key is taken from the results map under that key.
        return invoke(op).getResults().get(object);
    }

    /**
     * {@inheritDoc}
     */
    public Map invokeAll(Collection collection, InvocableMap.EntryProcessor entryProcessor) {
        // Copies the collection into an array-backed set of exactly collection.size() elements;
        // for three keys that is array indices 0 to 2.
        Set setKeys = new ImmutableArrayList(collection.toArray(), 0, collection.size());
        InvokeKeyOperation op = new InvokeKeyOperation(getServiceName());
        op.addKeys(setKeys);
        op.setEntryProcessor(entryProcessor);
        return invoke(op).getResults();
    }

    /**
     * {@inheritDoc}
     */
    public Map invokeAll(Filter filter, InvocableMap.EntryProcessor entryProcessor) {
        InvokeFilterOperation op = new InvokeFilterOperation(getServiceName());
        // The caller's filter is wrapped for this table before it becomes the predicate.
        Filter filter1 = new FilterWrapper(filter, m_context, m_sTable);
        op.setPredicate(filter1);
        op.setEntryProcessor(entryProcessor);
        return invoke(op).getResults();
    }

    /**
     * {@inheritDoc}
     */
    public Object aggregate(Collection collection, InvocableMap.EntryAggregator entryAggregator) {
        Set setKeys = new ImmutableArrayList(collection.toArray(), 0, collection.size());
        // Turns the key collection into a filter that matches entries whose key is in the set,
        // then reuses the filter-based path, which wraps it.
        Filter filter = new InFilter(new KeyExtractor(IdentityExtractor.INSTANCE), setKeys);
        return aggregate(filter, entryAggregator);
    }

    /**
     * {@inheritDoc}
     */
    public Object aggregate(Filter filter, InvocableMap.EntryAggregator entryAggregator) {
        AggregateOperation op = new AggregateOperation(getServiceName());
        Filter filter1 = new FilterWrapper(filter, m_context, m_sTable);
        op.setPredicate(filter1);
        op.setEntryAggregator(entryAggregator);
        // The aggregate comes back as a single entry in the results under AGGREGATE_KEY.
        return invoke(op).getResults().get(AggregateOperation.AGGREGATE_KEY);
    }

    // ----- internal -------------------------------------------------------

    public Message invoke(Operation op) {
        // These fields must be set before the Message is built and dispatched, because the
        // operation carries them to the servers.
        op.setTableName(m_sTable);
        op.setAutoCommit(getTransaction().isAutoCommit());
        op.setXid(getTransaction().getXid());

        Message msg = new Message(op);
        // The transaction rides along as the context only; Message does not serialize it.
        msg.setContext(getTransaction());

        // The reply replaces the request, so later reads use the returned message's results.
        msg = m_localDirector.dispatch(msg);

        // A reply with null results is reported as an unknown error instead of being handed back
        // to the caller.
        if (msg.getResults() == null) {
            throw new RuntimeException("Unknown error occurred: Invocation did not return a value");
        }
        return msg;
    }

    protected Transaction getTransaction() {
        // Read again on each call, so invoke picks up the connection's transaction as it is at the
        // time of the call.
        return m_connection.getTransaction();
    }

    protected Session getSession() {
        return getTransaction().getSession();
    }

    protected boolean isEager() {
        return m_connection.isEager();
    }

    protected void checkClosed() {
        // The connection check comes first, so a closed connection reports
        // ConnectionClosedException even if this cache was also released.
        if (m_connection.isClosed()) {
            throw new ConnectionClosedException("ServiceConnection is closed");
        }
        if (!m_valid) {
            throw new IllegalStateException("Cache has been released.");
        }
    }

    protected String getServiceName() {
        // Read from the connection's service on each call; every operation is built with this
        // name.
        return m_connection.getService().getInfo().getServiceName();
    }

    public ServiceContext getServiceContext() {
        return m_context;
    }
}
