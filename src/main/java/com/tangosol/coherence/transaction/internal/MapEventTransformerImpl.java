/*
 * Each event is checked in turn: its key must be an XidSyntheticKey and its new value a Long
 * version, and its natural key must match the key the transformer was made with, if any. The
 * committed values are then read from storage and the filter is applied. The value before the
 * commit comes through the local partition's version index, from the xid that held the key one
 * version below.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.LocalPartitionState;
import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.coherence.transaction.internal.storage.StorageImpl;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.util.Base;
import com.tangosol.util.Filter;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapEventTransformer;

import java.io.Serializable;

/**
* Runs where a versions table raises its events: a commit of a key (the versions entry of the key and xid set to its
* commit version) becomes an event of the natural key with the value before and after that commit (the listener's
* wrapper tells the kind of change from them). Events of other keys, or whose values don't pass the filter, are dropped.
*/
public class MapEventTransformerImpl
        implements MapEventTransformer, Serializable
    {
    public MapEventTransformerImpl(String sCache, String sService)
        {
        this(sCache, sService, null, null);
        }

    public MapEventTransformerImpl(String sCache, String sService, Object oKey)
        {
        this(sCache, sService, oKey, null);
        }

    public MapEventTransformerImpl(String sCache, String sService, Filter filter)
        {
        this(sCache, sService, null, filter);
        }

    private MapEventTransformerImpl(String sCache, String sService, Object oKey, Filter filter)
        {
        m_sCache   = sCache;
        m_sService = sService;
        m_oKey     = oKey;
        m_filter   = filter;
        }

    public MapEvent transform(MapEvent evt)
        {
        Object oVersion = evt.getNewValue();
        // Only entries whose new value is a Long version make events; anything else is dropped by
        // returning null.
        if (!(evt.getKey() instanceof XidSyntheticKey) || !(oVersion instanceof Long))
            {
            return null;
            }
        XidSyntheticKey xidKey = (XidSyntheticKey) evt.getKey();
        TableInfo       info   = new TableInfoImpl(m_sCache, m_sService);
        Object          oKey   = XidManager.getNaturalKey(xidKey, info);
        // A transformer made for one key passes only events of that natural key; with no key,
        // every key passes.
        if (m_oKey != null && !Base.equals(m_oKey, oKey))
            {
            return null;
            }

        Storage storage = new StorageImpl();
        // The new value is the one stored under this commit's own xid key.
        Object  oNew    = storage.read(info, xidKey);
        Object  oOld    = null;
        SyntheticKey synKey = new SyntheticKey(xidKey.getKey());
        LocalPartitionState lps = LocalMemberState.getMemberState(m_sService)
                .ensureLocalPartitionState(synKey.getPartition());
        // For commit version 7, the index is asked for this key's xid at version 6, and that
        // write's value becomes the old value.
        TransactionId xidOld = lps.ensureVersionIndex(m_sCache).getXid(synKey, (Long) oVersion - 1);
        // With no earlier xid, or one equal to this commit's own, the old value stays null, so
        // MapListenerWrapper reports an insert.
        if (xidOld != null && !xidOld.equals(xidKey.getXid()))
            {
            oOld = storage.read(info, new XidSyntheticKey(synKey, xidOld));
            }
        oNew = Storage.NIL.equals(oNew) ? null : oNew;
        oOld = Storage.NIL.equals(oOld) ? null : oOld;
        // The event is kept when the filter passes on either the new or the old value, so changes
        // both into and out of the filtered set reach the listener.
        if (m_filter != null && !m_filter.evaluate(oNew) && !m_filter.evaluate(oOld))
            {
            return null;
            }
        // When both values are null or deletion markers, nothing visible changed and the event is
        // dropped; otherwise it is raised again on the natural key, with the original map and id.
        return oNew == null && oOld == null ? null : new MapEvent(evt.getMap(), evt.getId(), oKey, oOld, oNew);
        }

    public boolean equals(Object o)
        {
        if (!(o instanceof MapEventTransformerImpl))
            {
            return false;
            }
        MapEventTransformerImpl that = (MapEventTransformerImpl) o;
        return m_sCache.equals(that.m_sCache) && Base.equals(m_oKey, that.m_oKey) && Base.equals(m_filter, that.m_filter);
        }

    /**
     * Hashing on the cache name alone stays consistent with equals, which always compares the
     * cache name.
     */
    public int hashCode()
        {
        return m_sCache.hashCode();
        }

    private final String m_sCache;
    private final String m_sService;
    private final Object m_oKey;
    private final Filter m_filter;
    }
