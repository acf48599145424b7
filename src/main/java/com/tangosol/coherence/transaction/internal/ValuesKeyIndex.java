/*
 * Indexes entries of a transactional table by binary key, mapping each to a wrapper around its
 * XidSyntheticKey: a DeletedEntryXidSyntheticKey when the value equals Storage.NIL, otherwise an
 * IndexedXidSyntheticKey. Insert and update share one path that replaces the previous wrapper,
 * delete drops it, and getValues exposes all wrappers for direct scans. The index is unordered,
 * covers every entry and keeps no value-to-keys contents.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.internal.storage.DeletedEntryXidSyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.IndexedXidSyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.MapIndex;
import com.tangosol.util.NullImplementation;
import com.tangosol.util.SegmentedHashMap;
import com.tangosol.util.ValueExtractor;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;

public class ValuesKeyIndex
        implements MapIndex
    {
    // ----- constructors ---------------------------------------------------

    public ValuesKeyIndex(ValuesKeyExtractor extractor)
        {
        m_extractor = extractor;
        }

    // ----- MapIndex ----------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public ValueExtractor getValueExtractor()
        {
        return m_extractor;
        }

    /**
     * {@inheritDoc}
     */
    public boolean isOrdered()
        {
        return false;
        }

    /**
     * {@inheritDoc}
     */
    public boolean isPartial()
        {
        return false;
        }

    /**
     * {@inheritDoc}
     */
    public Map getIndexContents()
        {
        // No reverse value-to-keys view is kept, so callers get an empty map here and must use get
        // or getValues.
        return NullImplementation.NullMap.INSTANCE;
        }

    /**
     * {@inheritDoc}
     */
    public Object get(Object oKey)
        {
        // Returns null for a binary key that was never indexed or has been deleted.
        return m_mapForward.get(oKey);
        }

    /**
     * {@inheritDoc}
     */
    public Comparator getComparator()
        {
        return null;
        }

    /**
     * {@inheritDoc}
     */
    public void insert(Map.Entry entry)
        {
        update(entry);
        }

    /**
     * {@inheritDoc}
     */
    public void update(Map.Entry entry)
        {
        // The entry must be a BinaryEntry whose key is an XidSyntheticKey, or the casts throw
        // ClassCastException; an update that turns a value into NIL, or back, replaces the wrapper
        // with the other kind.
        IndexedXidSyntheticKey key = Storage.NIL.equals(entry.getValue())
                                     ? new DeletedEntryXidSyntheticKey((XidSyntheticKey) entry.getKey())
                                     : new IndexedXidSyntheticKey((XidSyntheticKey) entry.getKey());
        m_mapForward.put(((BinaryEntry) entry).getBinaryKey(), key);
        }

    /**
     * {@inheritDoc}
     */
    public void delete(Map.Entry entry)
        {
        m_mapForward.remove(((BinaryEntry) entry).getBinaryKey());
        }

    // ----- accessors ------------------------------------------------------

    /**
     * @return collection of keys of type {@link IndexedXidSyntheticKey} held by this index,
     *         including {@link DeletedEntryXidSyntheticKey}s for nil values
     */
    public Collection getValues()
        {
        return m_mapForward.values();
        }

    // ----- data members ---------------------------------------------------

    /**
     * The forward index map.
     * <p>
     * BinaryEntry.BinaryKey -> IndexedXidSyntheticKey
     */
    protected Map m_mapForward = new SegmentedHashMap();

    /**
     * The ValueExtractor.
     */
    protected final ValuesKeyExtractor m_extractor;
    }
