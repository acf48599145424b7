/*
 * Forwards reads to the wrapped map and performs writes on it, then builds a MapEvent for each
 * change and hands it to every registered listener synchronously. put, remove, clear, and the
 * entry set's setValue and iterator remove are the paths that raise events. Changes made directly
 * on the map returned by getMap raise none. Each event carries the key with its old and new
 * values, taken around the change to the wrapped map.
 */
package com.tangosol.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.EventListener;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * An ObservableMap over another Map: changes made through this map are made to the wrapped one
 * and then told to the listeners, on the calling thread.
 */
public class WrapperObservableMap
        extends AbstractMap
        implements ObservableMap
    {
    public WrapperObservableMap(Map map)
        {
        m_map = map;
        }

    public Map getMap()
        {
        return m_map;
        }

    public void addMapListener(MapListener listener)
        {
        m_listeners.add(listener);
        }

    public void removeMapListener(MapListener listener)
        {
        m_listeners.remove(listener);
        }

    public int size()
        {
        return m_map.size();
        }

    public boolean containsKey(Object oKey)
        {
        return m_map.containsKey(oKey);
        }

    public Object get(Object oKey)
        {
        return m_map.get(oKey);
        }

    public Object put(Object oKey, Object oValue)
        {
        // Checked before the put because the returned old value cannot tell a missing key from one
        // mapped to null; this check picks insert or update.
        boolean fExists = m_map.containsKey(oKey);
        Object  oOld    = m_map.put(oKey, oValue);
        dispatch(new MapEvent(this, fExists ? MapEvent.ENTRY_UPDATED : MapEvent.ENTRY_INSERTED, oKey, oOld, oValue));
        return oOld;
        }

    public Object remove(Object oKey)
        {
        // A missing key returns null and raises no event.
        if (!m_map.containsKey(oKey))
            {
            return null;
            }
        Object oOld = m_map.remove(oKey);
        dispatch(new MapEvent(this, MapEvent.ENTRY_DELETED, oKey, oOld, null));
        return oOld;
        }

    public void clear()
        {
        // Keys are copied first so each one goes through remove, raising one delete event per
        // entry, without changing the key set while looping over it.
        Object[] aoKey = m_map.keySet().toArray();
        for (int i = 0; i < aoKey.length; i++)
            {
            remove(aoKey[i]);
            }
        }

    public Set entrySet()
        {
        return new AbstractSet()
            {
            public int size()
                {
                return m_map.size();
                }

            public Iterator iterator()
                {
                final Iterator iter = m_map.entrySet().iterator();
                return new Iterator()
                    {
                    public boolean hasNext()
                        {
                        return iter.hasNext();
                        }

                    public Object next()
                        {
                        final Map.Entry entry = m_entry = (Map.Entry) iter.next();
                        // Each entry is handed out as a copy whose setValue writes to the wrapped
                        // entry first, keeps the copy in step, then raises an update.
                        return new AbstractMap.SimpleEntry(entry)
                            {
                            public Object setValue(Object oValue)
                                {
                                Object oOld = entry.setValue(oValue);
                                super.setValue(oValue);
                                dispatch(new MapEvent(WrapperObservableMap.this, MapEvent.ENTRY_UPDATED, entry.getKey(), oOld, oValue));
                                return oOld;
                                }
                            };
                        }

                    public void remove()
                        {
                        // Key and value are read before iter.remove, since the entry is not relied
                        // on once it has been removed from the wrapped map.
                        Object oKey = m_entry.getKey();
                        Object oOld = m_entry.getValue();
                        iter.remove();
                        dispatch(new MapEvent(WrapperObservableMap.this, MapEvent.ENTRY_DELETED, oKey, oOld, null));
                        }

                    private Map.Entry m_entry;
                    };
                }
            };
        }

    protected void dispatch(MapEvent evt)
        {
        // Listeners are called in the order of this array, on the caller's thread, after the
        // wrapped map has already changed.
        EventListener[] aListener = m_listeners.listeners();
        for (int i = 0; i < aListener.length; i++)
            {
            evt.dispatch((MapListener) aListener[i]);
            }
        }

    private final Map       m_map;
    private final Listeners m_listeners = new Listeners();
    }
