package com.tangosol.coherence.transaction.internal;

import com.tangosol.util.MapEvent;
import com.tangosol.util.MapListener;

/**
* Passes the events of a transactional cache (already turned into natural key events) to the user's listener, with the
* transactional cache as their source and the kind of change the values show. Equal when the wrapped listeners are, so that remove finds what add registered.
*/
public class MapListenerWrapper
        implements MapListener
    {
    public MapListenerWrapper(MapListener listener, OptimisticNamedCacheImpl cache)
        {
        m_listener = listener;
        m_cache    = cache;
        }

    public void entryInserted(MapEvent evt)
        {
        dispatch(evt);
        }

    public void entryUpdated(MapEvent evt)
        {
        dispatch(evt);
        }

    public void entryDeleted(MapEvent evt)
        {
        dispatch(evt);
        }

    /**
    * Every commit inserts a versions entry; what it did to the key shows in the values before and after it.
    */
    protected void dispatch(MapEvent evt)
        {
        Object oOld = evt.getOldValue();
        Object oNew = evt.getNewValue();
        // For example, old null and new v gives an insert, old v and new null a delete, and both
        // set an update.
        int    nId  = oNew == null ? MapEvent.ENTRY_DELETED
                    : oOld == null ? MapEvent.ENTRY_INSERTED : MapEvent.ENTRY_UPDATED;
        // The event goes out with the transactional cache as its source, not the versions table.
        new MapEvent(m_cache, nId, evt.getKey(), oOld, oNew).dispatch(m_listener);
        }

    public boolean equals(Object o)
        {
        return o instanceof MapListenerWrapper && m_listener.equals(((MapListenerWrapper) o).m_listener);
        }

    public int hashCode()
        {
        return m_listener.hashCode();
        }

    private final MapListener              m_listener;
    private final OptimisticNamedCacheImpl m_cache;
    }
