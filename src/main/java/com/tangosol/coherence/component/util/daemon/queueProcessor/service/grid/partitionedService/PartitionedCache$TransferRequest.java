/*
 * Carries the data of partitions from the member that held it to their new primary owner, together
 * with the assignment (version, new and previous owner tables) that moved them. On receipt the
 * assignment is applied first, then the listed partitions take their entries and registrations
 * through receiveTransfer, and the missing ones, which the sender had no whole data of, are asked
 * of the other members through requestCopies. The fields travel through the service's writeValue
 * and readValue in one fixed order.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The former primary owner sends partitions' data (per cache, key -> value) to their new owner,
 * with the assignment that moved them (applied first if the receiver has not yet seen it). The
 * Missing partitions it had no data of: their new owner asks the others for copies.
 */
public class PartitionedCache$TransferRequest
        extends com.tangosol.coherence.component.net.Message
    {
    // ---- Fields declarations ----

    private long    __m_Version;
    private int[][] __m_Assignments;
    private int[][] __m_Previous;
    /**
     * Partitions whose whole data is in the cache entries and configs; Missing holds those sent
     * without data.
     */
    private List    __m_Partitions   = new ArrayList();
    private List    __m_Missing      = new ArrayList();
    /**
     * Cache name -> (key -> value) in internal Binary form; one map per cache gathers the entries
     * of every partition sent to the same member.
     */
    private Map     __m_CacheEntries = new HashMap();

    // cache name -> the registrations (indexes, listeners) that go with the partitions
    private Map     __m_CacheConfig  = new HashMap();

    // Default constructor
    public PartitionedCache$TransferRequest()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public PartitionedCache$TransferRequest(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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
        setMessageType(15);
        set_Constructed(true);
        }

    public long getVersion()
        {
        return __m_Version;
        }

    public void setVersion(long lVersion)
        {
        __m_Version = lVersion;
        }

    public int[][] getAssignments()
        {
        return __m_Assignments;
        }

    public void setAssignments(int[][] aan)
        {
        __m_Assignments = aan;
        }

    public int[][] getPrevious()
        {
        return __m_Previous;
        }

    public void setPrevious(int[][] aan)
        {
        __m_Previous = aan;
        }

    public void addPartition(int iPartition)
        {
        __m_Partitions.add(Integer.valueOf(iPartition));
        }

    public void addMissing(int iPartition)
        {
        __m_Missing.add(Integer.valueOf(iPartition));
        }

    /**
     * Add entries of a cache.
     */
    public void addEntries(String sCache, Map mapEntries)
        {
        // A cache seen for the second partition reuses its map; putAll merges, and a repeated key
        // keeps the later value.
        Map map = (Map) __m_CacheEntries.get(sCache);
        if (map == null)
            {
            __m_CacheEntries.put(sCache, map = new HashMap());
            }
        map.putAll(mapEntries);
        }

    /**
     * Add registrations of a cache (see PartitionedCache.collectConfig).
     */
    public void addConfig(String sCache, List listConfig)
        {
        List list = (List) __m_CacheConfig.get(sCache);
        if (list == null)
            {
            __m_CacheConfig.put(sCache, list = new ArrayList());
            }
        // Items are appended as they come, so an index item that collectConfig gives for each
        // partition can appear several times; applyConfig skips an index the storage already has.
        list.addAll(listConfig);
        }

    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        super.read(input);

        PartitionedCache service = (PartitionedCache) getService();
        // The reads must follow write's order exactly (version, assignments, previous, partitions,
        // entries, config, missing), or every later value is read from the wrong bytes.
        setVersion(input.readLong());
        setAssignments((int[][]) service.readValue(input));
        setPrevious((int[][]) service.readValue(input));
        __m_Partitions   = (List) service.readValue(input);
        __m_CacheEntries = (Map) service.readValue(input);
        __m_CacheConfig  = (Map) service.readValue(input);
        __m_Missing      = (List) service.readValue(input);
        }

    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.write(output);

        PartitionedCache service = (PartitionedCache) getService();
        output.writeLong(getVersion());
        service.writeValue(output, getAssignments());
        service.writeValue(output, getPrevious());
        service.writeValue(output, __m_Partitions);
        service.writeValue(output, __m_CacheEntries);
        service.writeValue(output, __m_CacheConfig);
        service.writeValue(output, __m_Missing);
        }

    public void onReceived()
        {
        super.onReceived();

        PartitionedCache service = (PartitionedCache) getService();
        // Returns at once when the version is not newer than this member's; a member with no
        // assignment yet compares against the previous table.
        service.applyAssignment(getVersion(), getAssignments(), getPrevious());

        // Partitions arrive as a List of Integer from readValue and are unboxed for
        // receiveTransfer.
        int[] ai = new int[__m_Partitions.size()];
        for (int i = 0; i < ai.length; i++)
            {
            ai[i] = ((Integer) __m_Partitions.get(i)).intValue();
            }
        // fAsked false: only partitions this member still waits for take the data, whatever member
        // it waits on; the rest are ignored.
        service.receiveTransfer(ai, __m_CacheEntries, __m_CacheConfig, false);
        // Only missing partitions still pending here are asked for; received ones were removed
        // from the pending map just before.
        service.requestCopies(__m_Missing);
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return PartitionedCache$TransferRequest.class;
        }
    //-- Java CLASS
    }
