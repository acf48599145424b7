/*
 * Runs when a values table is over its maximum units. It converts each internal key to its object
 * form and collects the XidSyntheticKey versions that the partition's version index reports as
 * superseded at the consistent read version. The collected keys are evicted after the scan.
 * Nothing happens when this member has no service context or member state for the service.
 */
package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.coherence.transaction.internal.ServiceContext;
import com.tangosol.net.CacheService;
import com.tangosol.net.cache.ConfigurableCacheMap;
import com.tangosol.util.Converter;

import java.util.ArrayList;
import java.util.List;

/**
* Evicts from a values table only the versions no reader can see any more: those replaced by a newer commit at or below
* the member's consistent read version. Uncommitted and current values stay whatever the size.
*/
public class ValuesEvictionPolicy
        implements ConfigurableCacheMap.EvictionPolicy
    {
    public ValuesEvictionPolicy(TableInfo tableInfo)
        {
        m_tableInfo = tableInfo;
        }

    public void requestEviction(ConfigurableCacheMap cache, int cMaximum)
        {
        ServiceContext   ctxService = ServiceContext.getContext(m_tableInfo.getServiceName());
        LocalMemberState lms        = LocalMemberState.getMemberState(m_tableInfo.getServiceName());
        // At or under cMaximum units there is nothing to evict.
        if (ctxService == null || lms == null || cache.getUnits() <= cMaximum)
            {
            return;
            }
        Converter conv = ((CacheService) ctxService.getService()).getBackingMapManager().getContext()
                .getKeyFromInternalConverter();
        // Read once, so every key in this pass is judged against the same version.
        long             lCeiling = lms.getConsistentReadVersion();
        List             listOld  = new ArrayList();
        // Keys are copied and evictions deferred to the second loop, so the cache is not changed
        // while its keys are being walked.
        for (Object binKey : new ArrayList(cache.keySet()))
            {
            Object oKey = conv.convert(binKey);
            if (oKey instanceof XidSyntheticKey)
                {
                XidSyntheticKey key    = (XidSyntheticKey) oKey;
                SyntheticKey    synKey = new SyntheticKey(key.getKey());
                // getLocalPartitionState, unlike ensure, creates no state, so keys of a partition
                // with no state here are kept.
                LocalPartitionState lps = lms.getLocalPartitionState(synKey.getPartition());
                if (lps != null && lps.ensureVersionIndex(m_tableInfo.getTableName())
                        .isSuperseded(synKey, key.getXid(), lCeiling))
                    {
                    listOld.add(binKey);
                    }
                }
            }
        for (Object binKey : listOld)
            {
            cache.evict(binKey);
            }
        }

    private final TableInfo m_tableInfo;
    }
