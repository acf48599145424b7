package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.TransactionId;
import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.Results;
import com.tangosol.coherence.transaction.internal.ServiceContext;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.LocalPartitionState;
import com.tangosol.coherence.transaction.internal.storage.Schema;
import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.TableInfo;
import com.tangosol.coherence.transaction.internal.storage.TableInfoImpl;
import com.tangosol.coherence.transaction.internal.storage.VersionDependencyManager;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.net.BackingMapManager;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.net.CacheService;
import com.tangosol.util.Base;
import com.tangosol.util.Converter;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
* StorageAutoCommit is a Storage Server strategy component unique to an auto
* commit Transaction.  The functionality of this component is to do everything
* that the StorageCommit component would do based on the information 
* in the context with a new partition version generated and all values with
* the new version stored in the versions backing map.
*/
public class StorageAutoCommit extends AbstractStorageCommit
    {
    // ---- implements Component.invoke() ---------------------------------
    
    public Message invoke(Message msg)
        {
        VersionDependencyManager manager = null;
        Operation       operation  = msg.getOperation();
        String          sService   = operation.getServiceName();
        Results         results    = msg.getResults();
        Set             entries    = (Set) msg.getContext();
        // A value of -1 means no version has been allocated yet; one version is allocated lazily
        // and shared by all modified rows.
        long            lVersion   = -1;
        ServiceContext  ctxService = ServiceContext.getContext(sService);
        LocalMemberState lms       
                = LocalMemberState.getMemberState(operation.getServiceName());

        // commit the xids
        for (Iterator iter = entries.iterator(); iter.hasNext();)
            {
            Map.Entry entry = (Map.Entry) iter.next();
            TransactionId xid = operation.getXid();
            String sTable = operation.getTableName();
            
            SyntheticKey key = (SyntheticKey) entry.getValue();

            // Rows the Results do not mark as modified are skipped, so a call with no
            // modifications allocates no version and commits no dependency.
            if (results.wasRowModified(sTable, entry.getKey()))
                {
                if (lVersion == -1)
                    {
                    Object oKey = entry.getValue();
                    // The dependency manager is taken from the partition of the first modified
                    // row, so all entries are assumed to be in one partition.
                    int    iPartition 
                             = ((SyntheticKey) oKey).getPartition();
                    LocalPartitionState lps = lms.ensureLocalPartitionState(iPartition);

                    manager  = lps.getDependencyManager();
                    // The new version is one past the value returned by addDependency; for
                    // example, a return of 7 gives version 8.
                    lVersion = manager.addDependency(xid) + 1;
                    }

                // commit this value
                XidSyntheticKey xidKey = new XidSyntheticKey(key, xid);
                TableInfo    tableInfo = new TableInfoImpl(sTable, 
                                                                operation.getServiceName());
                commit(tableInfo, xidKey, lVersion);
                // update the version table
                updateVersionsTable(lVersion, ctxService, sTable, xidKey);
                // The session records the version just before this commit; with version 8 it
                // records 7.
                results.getSessionData().setPartitionVersion(lVersion - 1);
                }
            }

        if (manager != null)
            {
            // The dependency is committed only after every modified row is written and versioned.
            manager.commitVersionDependency(operation.getXid(), lVersion);
            }

        return msg;
        }

    // ---- helper methods -------------------------------------------------
  
    /**
     * Update the versions table to contain the correctly versioned 
     * information.
     *
     * @param lVersion partition commit version for this transaction
     * @param ctx service context to associate with versions map context 
     * @param sTable table name for the committing entries
     * @param xidKey committing xid
     */
    private void updateVersionsTable(long         lVersion, ServiceContext          ctx, 
                                     String       sTable, XidSyntheticKey xidKey)
        {
        CacheService            service = (CacheService) 
                                    ctx.getSchema().getService();

        BackingMapManager       man     = service.getBackingMapManager();
        BackingMapManagerContext mapCtx = man.getContext();
        
        Map mapVersions = mapCtx.getBackingMap(
                              Schema.getPhysicalVersionsTableName(sTable));

        // When the versions map is missing, the known caches are logged and the lookup is tried
        // once more after one second.
        if (mapVersions == null)
            {
            Base.log("Unable to acquire versions backing map for cache: " + sTable + " with service: " + service.getInfo().getServiceName());
            Base.log("Known Caches:");
            Enumeration caches = mapCtx.getCacheService().getCacheNames();
            while (caches.hasMoreElements())
                {
                Base.log("Cache Name: " + caches.nextElement());
                }

            // the versions map is needed to record this version; wait and
            // try once more
            try
                {
                // An interruption only shortens the wait; the retry still runs and the interrupt
                // flag is not restored.
                Thread.sleep(1000L);
                }
            catch(InterruptedException e)
                {
                }
            mapVersions = mapCtx.getBackingMap(
                              Schema.getPhysicalVersionsTableName(sTable));
            }

        Converter convKey = mapCtx.getKeyToInternalConverter();
        Converter convVal = mapCtx.getValueToInternalConverter();

        // The key and the version are stored in the internal form that the backing map holds.
        mapVersions.put(convKey.convert(xidKey), 
                        convVal.convert(Base.makeLong(lVersion)));
        }
    }
