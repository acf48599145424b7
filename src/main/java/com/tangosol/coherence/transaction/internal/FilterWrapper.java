/*
 * Wraps a user's filter in the reading transaction's context: its read version, its xid and the
 * synthetic keys it has written, all set through the setters. Until those are called, the version
 * is Long.MAX_VALUE and the key set counts as empty. For each entry, XidManager first checks
 * visibility, and only then does the user's filter see the natural key.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMapHelper;
import com.tangosol.util.SimpleMapEntry;
import com.tangosol.util.filter.EntryFilter;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
* A user's filter run against a values table: an entry passes when the transaction can see that version of the key
* (its own write, else the one current at the read version), it is no deletion, and the user's filter passes on the
* natural key and the value.
*/
public class FilterWrapper
        implements EntryFilter, Serializable
    {
    public FilterWrapper(Filter filter, ServiceContext context, String sTable)
        {
        m_filter   = filter;
        m_sService = context.getServiceName();
        m_sTable   = sTable;
        }

    public void setVersion(long lVersion)
        {
        m_lVersion = lVersion;
        }

    public void setCurrentXid(TransactionId xid)
        {
        m_xid = xid;
        }

    public void setCurrentXidSynKeys(Set setKeys)
        {
        m_setXidSynKeys = setKeys;
        }

    public boolean evaluate(Object o)
        {
        // A Map.Entry takes the full visibility check; any other object is a bare value, which
        // passes when it is no deletion marker and the user's filter, if there is one, passes.
        return o instanceof Map.Entry ? evaluateEntry((Map.Entry) o)
             : !Storage.NIL.equals(o) && (m_filter == null || m_filter.evaluate(o));
        }

    public boolean evaluateEntry(Map.Entry entry)
        {
        TableInfo       info = new TableInfoImpl(m_sTable, m_sService);
        // A BinaryEntry's key is decoded through XidManager for this table; any other entry must
        // already hold an XidSyntheticKey, or the cast throws.
        XidSyntheticKey key  = entry instanceof BinaryEntry
                ? XidManager.getXidSynKeyFromEntry((BinaryEntry) entry, m_sTable)
                : (XidSyntheticKey) entry.getKey();
        Set setKeys = m_setXidSynKeys == null ? Collections.emptySet() : m_setXidSynKeys;

        // Keys that can't be decoded, and versions this transaction may not see, fail before the
        // value is read.
        if (key == null || !XidManager.isKeyVisibleByTx(key, m_xid, setKeys, m_lVersion, info))
            {
            return false;
            }
        Object oValue = entry.getValue();
        if (Storage.NIL.equals(oValue))
            {
            return false;
            }
        Filter filter = m_filter;
        // The user's filter is given an entry of the natural key and the value rather than the
        // synthetic key; with no filter, every visible entry that is not a deletion passes.
        return filter == null
            || InvocableMapHelper.evaluateEntry(filter, new SimpleMapEntry(XidManager.getNaturalKey(key, info), oValue));
        }

    public String toString()
        {
        return "FilterWrapper(" + m_filter + ")";
        }

    private final Filter m_filter;
    private final String m_sService;
    private final String m_sTable;
    private long          m_lVersion = Long.MAX_VALUE;
    private TransactionId m_xid;
    private Set           m_setXidSynKeys;
    }
