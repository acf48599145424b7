/*
 * Presents the parent Storage's resource map as a read-only ObservableMap. Each read fetches that
 * map afresh through getMap and delegates to it. Every write and every listener registration
 * throws UnsupportedOperationException, so changes and events must go through the Storage itself.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.util.MapListener;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * The Storage seen as a map: the source of the events the Storage makes for its listeners and
 * filters. It reads through to the Storage's resource map and takes no listeners itself.
 */
public class PartitionedCache$Storage$ProxyStorage
        extends    com.tangosol.coherence.component.Util
        implements com.tangosol.util.ObservableMap
    {
    // Default constructor
    public PartitionedCache$Storage$ProxyStorage()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public PartitionedCache$Storage$ProxyStorage(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    /**
     * The resource map is looked up on each call and never cached, so this view follows whatever
     * map the Storage holds at that moment.
     */
    private Map getMap()
        {
        return ((PartitionedCache$Storage) get_Parent()).getResourceMap();
        }

    /**
     * Listeners cannot register on this view; adding one throws, and so does removing one.
     */
    public void addMapListener(MapListener listener)
        {
        throw new UnsupportedOperationException();
        }

    public void removeMapListener(MapListener listener)
        {
        throw new UnsupportedOperationException();
        }

    /**
     * Size, isEmpty, contains and get all answer from the resource map as it stands during the
     * call.
     */
    public int size()
        {
        return getMap().size();
        }

    public boolean isEmpty()
        {
        return getMap().isEmpty();
        }

    public boolean containsKey(Object oKey)
        {
        return getMap().containsKey(oKey);
        }

    public boolean containsValue(Object oValue)
        {
        return getMap().containsValue(oValue);
        }

    public Object get(Object oKey)
        {
        return getMap().get(oKey);
        }

    /**
     * put, remove, putAll and clear each throw instead of changing the resource map.
     */
    public Object put(Object oKey, Object oValue)
        {
        throw new UnsupportedOperationException();
        }

    public Object remove(Object oKey)
        {
        throw new UnsupportedOperationException();
        }

    public void putAll(Map map)
        {
        throw new UnsupportedOperationException();
        }

    public void clear()
        {
        throw new UnsupportedOperationException();
        }

    /**
     * The key set, values and entry set are live unmodifiable wrappers, so adding or removing
     * through them, or through their iterators, throws.
     */
    public Set keySet()
        {
        return java.util.Collections.unmodifiableSet(getMap().keySet());
        }

    public Collection values()
        {
        return java.util.Collections.unmodifiableCollection(getMap().values());
        }

    public Set entrySet()
        {
        return java.util.Collections.unmodifiableSet(getMap().entrySet());
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return PartitionedCache$Storage$ProxyStorage.class;
        }
    //-- Java CLASS
    }
