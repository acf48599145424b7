package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.coherence.component.net.Message;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The Poll of a request for copies: it keeps, for each partition, the copy of the highest
 * version that the members answered; once it closes (every member answered or left), the
 * partitions take these copies, and the ones that no member holds start empty.
 */
public class PartitionedCache$CopyRequest$Poll
        extends com.tangosol.coherence.component.net.Poll
    {
    // ---- Fields declarations ----

    // the partitions asked for (null: the request asks for none)
    private List __m_Partitions;

    // partition -> the best copy so far, {Long version, Map entries, Map config}
    private final Map __m_Copies = new HashMap();

    // Default constructor
    public PartitionedCache$CopyRequest$Poll()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public PartitionedCache$CopyRequest$Poll(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public void setPartitions(List listPartition)
        {
        __m_Partitions = listPartition;
        }

    public void onResponse(Message msg)
        {
        // Only a PartitionedCache$Response carries a value. Any other answer adds no copies but
        // still goes on to super.onResponse.
        Object oValue = msg instanceof PartitionedCache$Response ? ((PartitionedCache$Response) msg).getValue() : null;
        if (oValue instanceof Map)
            {
            // Copies are added before super.onResponse, so if that answer closes the poll, close()
            // already sees them.
            addCopies((Map) oValue);
            }
        super.onResponse(msg);
        }

    /**
     * Keep the copies (see PartitionedCache.collectCopies) that are newer than the ones so far.
     */
    public void addCopies(Map mapCopies)
        {
        for (Iterator iter = mapCopies.entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry entry   = (Map.Entry) iter.next();
            List      listNew = (List) entry.getValue();
            List      listOld = (List) __m_Copies.get(entry.getKey());
            // Element 0 of each copy must be a Long version. The test is strictly greater, so on
            // equal versions the copy that came first stays. Example: versions 3 then 7 keep 7;
            // versions 5 then 5 keep the first.
            if (listOld == null || (Long) listNew.get(0) > (Long) listOld.get(0))
                {
                __m_Copies.put(entry.getKey(), listNew);
                }
            }
        }

    public void close()
        {
        // close() can run more than once, and this guard keeps the copies from being handed over
        // twice.
        if (isClosed())
            {
            return;
            }
        super.close();

        PartitionedCache service = (PartitionedCache) getService();
        // Nothing is handed over when no partitions were asked for or the service is stopping or
        // stopped.
        if (__m_Partitions != null && service.getServiceState() < PartitionedCache.SERVICE_STOPPING)
            {
            // The received copies go in first; startEmpty then gets the whole requested list.
            service.receiveCopies(__m_Copies);
            service.startEmpty(__m_Partitions);
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return PartitionedCache$CopyRequest$Poll.class;
        }
    //-- Java CLASS
    }
