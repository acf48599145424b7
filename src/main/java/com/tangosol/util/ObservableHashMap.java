/*
 * Wraps HashMap so that each put, remove and clear yields MapEvents. The change and its event are
 * built together under the map's monitor, and the event goes to the listeners after the monitor is
 * released. putAll and clear reuse put and remove, so they fire one event per key and are not
 * atomic as a whole.
 */
package com.tangosol.util;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;

/**
 * A thread-safe HashMap that tells its MapListeners of each insert, update and removal done
 * through put, putAll, remove and clear (not through its views).
 */
public class ObservableHashMap
        extends HashMap
        implements ObservableMap
    {
    public void addMapListener(MapListener listener)
        {
        m_listeners.add(listener);
        }

    public void removeMapListener(MapListener listener)
        {
        m_listeners.remove(listener);
        }

    public Object put(Object oKey, Object oValue)
        {
        MapEvent evt;
        Object   oOld;
        synchronized (this)
            {
            // This is checked before super.put because the returned old value can't tell an absent
            // key from one mapped to null; e.g. put(k, null) then put(k, v) is an update with old
            // value null.
            boolean fUpdate = containsKey(oKey);
            oOld = super.put(oKey, oValue);
            evt  = new MapEvent(this, fUpdate ? MapEvent.ENTRY_UPDATED : MapEvent.ENTRY_INSERTED,
                                oKey, oOld, oValue);
            }
        // Listeners run after the lock is released, so a listener doesn't hold the map's monitor
        // and may call back into the map.
        dispatch(evt);
        return oOld;
        }

    public void putAll(Map map)
        {
        for (Object o : map.entrySet())
            {
            Map.Entry entry = (Map.Entry) o;
            put(entry.getKey(), entry.getValue());
            }
        }

    public Object remove(Object oKey)
        {
        MapEvent evt = null;
        Object   oOld;
        synchronized (this)
            {
            boolean fPresent = containsKey(oKey);
            oOld = super.remove(oKey);
            // Removing an absent key fires nothing, because dispatch skips the null event.
            if (fPresent)
                {
                evt = new MapEvent(this, MapEvent.ENTRY_DELETED, oKey, oOld, null);
                }
            }
        dispatch(evt);
        return oOld;
        }

    public void clear()
        {
        ArrayList listKeys;
        synchronized (this)
            {
            // The keys are copied under the lock and then removed one at a time, each firing its
            // own deleted event; a key put by another thread meanwhile survives the clear.
            listKeys = new ArrayList(keySet());
            }
        for (Object oKey : listKeys)
            {
            remove(oKey);
            }
        }

    public synchronized Object get(Object oKey)
        {
        return super.get(oKey);
        }

    public synchronized boolean containsKey(Object oKey)
        {
        return super.containsKey(oKey);
        }

    public synchronized int size()
        {
        return super.size();
        }

    private void dispatch(MapEvent evt)
        {
        if (evt != null)
            {
            for (EventListener listener : m_listeners.listeners())
                {
                evt.dispatch((MapListener) listener);
                }
            }
        }

    private final Listeners m_listeners = new Listeners();
    }
