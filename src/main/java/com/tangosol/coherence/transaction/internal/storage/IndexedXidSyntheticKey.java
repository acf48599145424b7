package com.tangosol.coherence.transaction.internal.storage;

/**
 * An {@link IndexedXidSyntheticKey} is a version of a {@link
 * XidSyntheticKey} whose entry is never reported as deleted.
 *
 * @see XidSyntheticKey
 */
public class IndexedXidSyntheticKey
        extends XidSyntheticKey
    {
    /**
     * Constructs an {@link IndexedXidSyntheticKey} based on an {@link
     * XidSyntheticKey}.
     *
     * @param key  the {@link XidSyntheticKey} from which the underlying natural
     *             key and {@link TransactionId} will be copied
     */
    public IndexedXidSyntheticKey(XidSyntheticKey key)
        {
        // The natural key and transaction id are copied field by field, so the wrapper stands for
        // the same entry as the key it is built from.
        m_key = key.m_key;
        m_xid = key.m_xid;
        }

    // ---- XidSyntheticKey methods ---------------------------------------------

    /**
     * {@inheritDoc}
     */
    public boolean isEntryDeleted()
        {
        // The entry is reported as live no matter what the wrapped key would report.
        return false;
        }
    }
