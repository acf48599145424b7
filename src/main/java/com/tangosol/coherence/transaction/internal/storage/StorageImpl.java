package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.coherence.transaction.internal.ServiceContext;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.net.CacheService;
import com.tangosol.net.Service;
import com.tangosol.util.Base;

import java.util.Enumeration;
import java.util.Map;

/**
* The StorageImpl class is the implementation through
* which all transactional backing map access is performed.
*/
public class StorageImpl
        implements Storage
    {
    // ----- Storage interface ----------------------------------------------

    /**
    * {@inheritDoc}
    */
    public void write(TableInfo tableInfo, Object oKey, Object oValue, long lVersion)
        {
        BackingMapManagerContext context = getBackingMapContext(tableInfo);
        Map map = getBackingMap(context, tableInfo);

        // Keys and values are converted to the internal form before the backing map is touched,
        // because that map holds only internal forms.
        Object binKey = context.getKeyToInternalConverter().convert(oKey);
        Object binVal = context.getValueToInternalConverter().convert(oValue);
        // The version is stored as decoration 7 on the value. removeLock strips the same
        // decoration, and ValueBackingMap.put reads it as a lock version.
        map.put(binKey, context.addInternalValueDecoration(binVal, 7, Base.makeLong(lVersion)));
        }

    /**
    * {@inheritDoc}
    */
    public Object read(TableInfo tableInfo, Object oKey)
        {
        BackingMapManagerContext context = getBackingMapContext(tableInfo);
        Map map = getBackingMap(context, tableInfo);

        Object binKey = context.getKeyToInternalConverter().convert(oKey);
        Object oVal   = map.get(binKey);
        // NIL is checked against the stored internal value and returned as is, without conversion.
        // A missing key passes null to the converter.
        return NIL.equals(oVal) ? NIL :
                context.getValueFromInternalConverter().convert(oVal);
        }

    /**
    * {@inheritDoc}
    */
    public void remove(TableInfo tableInfo, Object oKey)
        {
        BackingMapManagerContext context = getBackingMapContext(tableInfo);
        Map map = getBackingMap(context, tableInfo);

        Object binKey = context.getKeyToInternalConverter().convert(oKey);
        map.remove(binKey);
        }

    /**
    * {@inheritDoc}
    */
    public boolean contains(TableInfo tableInfo, Object oKey)
        {
        BackingMapManagerContext context = getBackingMapContext(tableInfo);
        Map map = getBackingMap(context, tableInfo);

        Object binKey = context.getKeyToInternalConverter().convert(oKey);
        return map.containsKey(binKey);
        }

    /**
    * {@inheritDoc}
    */
    public void removeLock(TableInfo tableInfo, Object oKey)
        {
        BackingMapManagerContext context = getBackingMapContext(tableInfo);
        Map map = getBackingMap(context, tableInfo);
        
        Object binKey = context.getKeyToInternalConverter().convert(oKey);
        Object binValue = map.get(binKey);
        // Only decoration 7 is stripped. The stored value itself is written back under the same
        // key.
        Object binNoDecVal = context.removeInternalValueDecoration(binValue, 7);
        
        map.put(binKey, binNoDecVal);
        }

    // ----- helper methods -------------------------------------------------

    /**
    * This method will return the backing map context for a given tableInfo.
    * 
    * @param tableInfo this is the TableInfo object containing the cache and service name
    *                  used to pull the BackingMapManagerContext and, ultimately, a 
    *                  BackingMap
    * 
    * @return the backing map context the resolves to the tableInfo passed in.
    */
    private BackingMapManagerContext getBackingMapContext(TableInfo tableInfo)
        {
        Service service = ServiceContext.
                getContext(tableInfo.getServiceName()).getSchema().getService();
        return ((CacheService ) service).getBackingMapManager().getContext();
        }

    /**
    * This method will return the physical backing map corresponding
    * to the tableInfo of a transactional cache.
    * 
    * @param context   the context used to lookup backing maps
    * @param tableInfo the table descriptor
    * 
    * @return the physical backing map corresponding to the logical
    *         table and service information supplied
    */
    private Map getBackingMap(BackingMapManagerContext context, TableInfo tableInfo)
        {
        // The physical values table name, not the logical one, is looked up.
        String sTable = Schema.getPhysicalValuesTableName(tableInfo.getTableName());
        Map map = context.getBackingMap(sTable);
        if (map == null)
            {
            // Log some helpful debugging information in the exceptional case that
            // we cannot resolve a backing map for a transactional cache

            Base.log("Unable to acquire backing map for cache: " + sTable +
                    " with service: " + tableInfo.getServiceName());
            Base.log("Known Caches:");
            Enumeration enumCaches = context.getCacheService().getCacheNames();
            while (enumCaches.hasMoreElements())
                {
                Base.log("Cache Name: " + enumCaches.nextElement());
                }

            // Block the current thread in an attempt to allow for a backing map to finalize
            // initialization
            try
                {
                // Only a single retry is made, after a one-second pause. If the map is still
                // missing, null is returned to the caller.
                Thread.sleep(1000);
                }
            catch (InterruptedException e)
                {
                // Ignore thread interrupted exception
                }

            // Attempt to acquire backing map again
            map = context.getBackingMap(sTable);
            }
        return map;
        }
    }
