/*
 * Carries one primary owner's changes to a backup owner and applies them there. The sender sets
 * the fields, and write sends entries, partitions, config and version in that order; read takes
 * them back in the same order. On arrival, onReceived releases each named partition in every
 * storage. It then puts or removes each entry in the cache's backup map and applies the lease and
 * listener items. Finally it reports the partitions and version to the service and posts a success
 * response. The nested Poll is registered as this message's child class.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.coherence.component.net.message.SimpleResponse;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;
import com.tangosol.util.Binary;
import com.tangosol.util.ListMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The primary owner's changes for a backup owner: per cache, the new value of each key (null:
 * removed) and the changes of leases and key listeners (CacheConfig). When Partitions are named,
 * the backup of those partitions is first dropped, and the entries are their whole content as of
 * the assignment Version.
 */
public class PartitionedCache$BackupRequest
        extends com.tangosol.coherence.component.net.message.RequestMessage
    {
    // ---- Fields declarations ----

    private static ListMap __mapChildren;

    // cache name -> (key -> value or null)
    private Map __m_CacheEntries;

    // cache name -> the lease and key listener items (see PartitionedCache.collectConfig)
    private Map __m_CacheConfig = new java.util.HashMap();

    // the partitions whose backup is replaced
    private List __m_Partitions = new ArrayList();

    /**
     * The assignment version that the carried content belongs to; onReceived passes it to
     * backupRefreshed.
     */
    private long __m_Version;

    /**
     * Maps the child name "Poll" to the nested poll class; get_ChildClasses returns this shared
     * map for every instance.
     */
    static
        {
        __mapChildren = new ListMap();
        __mapChildren.put("Poll", PartitionedCache$BackupRequest$Poll.get_CLASS());
        }

    // Default constructor
    public PartitionedCache$BackupRequest()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public PartitionedCache$BackupRequest(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public void __init()
        {
        __initPrivate();
        // Every instance gets the same fixed message type id.
        setMessageType(14);
        set_Constructed(true);
        }

    protected Map get_ChildClasses()
        {
        return __mapChildren;
        }

    public Map getCacheEntries()
        {
        return __m_CacheEntries;
        }

    public void setCacheEntries(Map map)
        {
        __m_CacheEntries = map;
        }

    public Map getCacheConfig()
        {
        return __m_CacheConfig;
        }

    public void setCacheConfig(Map map)
        {
        __m_CacheConfig = map;
        }

    public List getPartitions()
        {
        return __m_Partitions;
        }

    public void setVersion(long lVersion)
        {
        __m_Version = lVersion;
        }

    public void addPartition(int iPartition)
        {
        __m_Partitions.add(Integer.valueOf(iPartition));
        }

    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        super.read(input);

        PartitionedCache service = (PartitionedCache) getService();
        setCacheEntries((Map) service.readValue(input));
        // Assigned directly, replacing the list made at construction with the one read from the
        // stream.
        __m_Partitions = (List) service.readValue(input);
        setCacheConfig((Map) service.readValue(input));
        // Must stay the last read, matching write, which sends the version after the three values.
        __m_Version = input.readLong();
        }

    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        // The order of the values below must match read exactly, or the receiver reads them into
        // the wrong fields.
        super.write(output);

        PartitionedCache service = (PartitionedCache) getService();
        service.writeValue(output, getCacheEntries());
        service.writeValue(output, getPartitions());
        service.writeValue(output, getCacheConfig());
        output.writeLong(__m_Version);
        }

    public void onReceived()
        {
        super.onReceived();

        PartitionedCache service = (PartitionedCache) getService();
        // The releases run before any entry is applied, so entries for the named partitions are
        // written after their partition is released.
        for (Iterator iterP = getPartitions().iterator(); iterP.hasNext(); )
            {
            int p = ((Integer) iterP.next()).intValue();
            for (Iterator iter = service.getStorages().iterator(); iter.hasNext(); )
                {
                ((PartitionedCache$Storage) iter.next()).releasePartition(p, false);
                }
            }

        for (Iterator iter = getCacheEntries().entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry entry     = (Map.Entry) iter.next();
            // ensureStorage makes the storage of a cache that has none on this member yet, so a
            // backup can arrive before any request for that cache.
            Map       mapBackup = service.ensureStorage((String) entry.getKey()).getBackupMap();
            for (Iterator iterE = ((Map) entry.getValue()).entrySet().iterator(); iterE.hasNext(); )
                {
                Map.Entry e = (Map.Entry) iterE.next();
                // A null value marks a removed key.
                if (e.getValue() == null)
                    {
                    mapBackup.remove(e.getKey());
                    }
                else
                    {
                    mapBackup.put(e.getKey(), (Binary) e.getValue());
                    }
                }
            }

        for (Iterator iter = getCacheConfig().entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry entry = (Map.Entry) iter.next();
            service.applyConfig(service.ensureStorage((String) entry.getKey()), (List) entry.getValue(), false);
            }
        // Runs only after all entries and config are applied.
        service.backupRefreshed(getPartitions(), __m_Version);

        // The success response goes out only after every step above completes; an exception thrown
        // earlier means no response is posted here.
        service.post(service.instantiateResponse(this, SimpleResponse.RESULT_SUCCESS, null));
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return PartitionedCache$BackupRequest.class;
        }
    //-- Java CLASS
    }
