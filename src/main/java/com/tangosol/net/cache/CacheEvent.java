package com.tangosol.net.cache;

import com.tangosol.util.MapEvent;
import com.tangosol.util.ObservableMap;

/**
 * A MapEvent that tells whether the cache itself caused it (eviction, expiry) rather than a
 * client's request.
 */
public class CacheEvent
        extends MapEvent
    {
    /**
     * fSynthetic is true for changes the cache made itself, such as eviction or expiry, rather
     * than a client's request.
     */
    public CacheEvent(ObservableMap map, int nId, Object oKey, Object oValueOld, Object oValueNew,
                      boolean fSynthetic)
        {
        super(map, nId, oKey, oValueOld, oValueNew);
        m_fSynthetic = fSynthetic;
        }

    public boolean isSynthetic()
        {
        return m_fSynthetic;
        }

    public String toString()
        {
        String s = super.toString();
        // Synthetic events are marked in their text.
        return m_fSynthetic ? s + " (synthetic)" : s;
        }

    private final boolean m_fSynthetic;
    }
