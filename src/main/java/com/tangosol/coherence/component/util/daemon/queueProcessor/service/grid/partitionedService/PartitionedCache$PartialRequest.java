/*
 * Carries one operation over a cache's partitions from the sender to a storage member, with the
 * operands that operation needs. write and read move the fields in one fixed order, so the two
 * must change together. On receipt, onReceived cuts the requested partitions down to those this
 * member owns and runs the operation on the cache's Storage over them. It then completes a
 * response holding the result and, through toArray, the partitions it served, or a failure
 * response holding the tagged exception.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.coherence.component.net.message.SimpleResponse;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.ValueExtractor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A request over partitions of a cache (the ones the sender believes the member owns): size,
 * clear, keys or entries matching a filter, invoke or aggregate over a filter. The member serves
 * the partitions it owns now and names them in the response; the sender retries the rest. The
 * index and filter-listener requests go to every member and ignore the partitions.
 */
public class PartitionedCache$PartialRequest
        extends com.tangosol.coherence.component.net.message.RequestMessage
    {
    // ---- Fields declarations ----

    public static final int OP_SIZE          = 1;
    /**
     * Each code is written as an int and picks a case in onReceived. A code with no case runs
     * nothing, leaves the result null and is still answered as a success with the owned
     * partitions.
     */
    public static final int OP_CLEAR         = 2;
    public static final int OP_KEYS          = 3;
    public static final int OP_ENTRIES       = 4;
    public static final int OP_INVOKE        = 5;
    public static final int OP_AGGREGATE     = 6;
    public static final int OP_INDEX_ADD     = 7;
    public static final int OP_INDEX_REMOVE  = 8;
    public static final int OP_LISTEN_ADD    = 9;
    public static final int OP_LISTEN_REMOVE = 10;

    /**
     * Which operands each operation uses: Filter for keys, entries, invoke, aggregate and both
     * listener codes; Agent as the EntryProcessor (invoke), the aggregator (aggregate) or the
     * ValueExtractor (both index codes); Comparator for index add only; FilterId for the listener
     * codes.
     */
    private String  __m_CacheName;
    private int     __m_Operation;
    /**
     * The partitions the sender asks for; read casts the value back to int[], so the sender must
     * write an int[] or null.
     */
    private int[]   __m_Partitions;
    private Object  __m_Filter;
    private Object  __m_Agent;
    private Object  __m_Comparator;
    private boolean __m_Flag;
    private long    __m_FilterId;

    // Default constructor
    public PartitionedCache$PartialRequest()
        {
        // Passes fInit as true, so __init runs once, after the superclass constructor, which is
        // called with false.
        this(null, null, true);
        }

    // Initializing constructor
    public PartitionedCache$PartialRequest(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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
        setMessageType(12);
        set_Constructed(true);
        }

    public String getCacheName()
        {
        return __m_CacheName;
        }

    public void setCacheName(String s)
        {
        __m_CacheName = s;
        }

    public int getOperation()
        {
        return __m_Operation;
        }

    public void setOperation(int n)
        {
        __m_Operation = n;
        }

    public int[] getPartitions()
        {
        return __m_Partitions;
        }

    public void setPartitions(int[] ai)
        {
        __m_Partitions = ai;
        }

    public Object getFilter()
        {
        return __m_Filter;
        }

    public void setFilter(Object o)
        {
        __m_Filter = o;
        }

    public Object getAgent()
        {
        return __m_Agent;
        }

    public void setAgent(Object o)
        {
        __m_Agent = o;
        }

    public Object getComparator()
        {
        return __m_Comparator;
        }

    public void setComparator(Object o)
        {
        __m_Comparator = o;
        }

    /** Ordered (index) or lite (listener). */
    public boolean isFlag()
        {
        return __m_Flag;
        }

    public void setFlag(boolean f)
        {
        __m_Flag = f;
        }

    public long getFilterId()
        {
        return __m_FilterId;
        }

    public void setFilterId(long l)
        {
        __m_FilterId = l;
        }

    /**
     * Reads in exactly the order write writes: name, operation, the four service-encoded values,
     * flag, filter id. A change to either side that is not mirrored shifts every later field.
     */
    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        super.read(input);

        PartitionedCache service = (PartitionedCache) getService();
        setCacheName(input.readUTF());
        setOperation(input.readInt());
        setPartitions((int[]) service.readValue(input));
        setFilter(service.readValue(input));
        setAgent(service.readValue(input));
        setComparator(service.readValue(input));
        setFlag(input.readBoolean());
        setFilterId(input.readLong());
        }

    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        // The superclass data goes first, so read must also call super.read before its own fields.
        super.write(output);

        PartitionedCache service = (PartitionedCache) getService();
        output.writeUTF(getCacheName());
        output.writeInt(getOperation());
        service.writeValue(output, getPartitions());
        service.writeValue(output, getFilter());
        service.writeValue(output, getAgent());
        service.writeValue(output, getComparator());
        output.writeBoolean(isFlag());
        output.writeLong(getFilterId());
        }

    public void onReceived()
        {
        super.onReceived();

        PartitionedCache         service     = (PartitionedCache) getService();
        // parts holds only the partitions this member owns at this point. It scopes every query
        // here and goes back in the response, so any partition the sender asked for that is
        // missing from parts is left for it to send again.
        PartitionSet             parts       = service.ownedOf(getPartitions());
        Filter                   filter      = (Filter) getFilter();
        PartitionedCache$Response msgResponse;
        try
            {
            // Looking up the storage is inside the try, so a failure there also becomes a failure
            // response.
            PartitionedCache$Storage storage = service.ensureStorage(getCacheName());
            Object oResult = null;
            switch (getOperation())
                {
                case OP_SIZE:
                    // The size is the count of keys collected over the owned partitions, boxed as
                    // an Integer.
                    oResult = Integer.valueOf(storage.collectKeySet(parts, true).size());
                    break;

                case OP_CLEAR:
                    storage.clear(parts);
                    break;

                case OP_KEYS:
                    {
                    Object[] ao = storage.query(filter, PartitionedCache$Storage.QUERY_KEYS, parts);
                    List list = new ArrayList();
                    // The query array can end in nulls, so the copy stops at the first null or the
                    // end; for example, [k1, k2, null, null] gives a list of two keys.
                    for (int i = 0; i < ao.length && ao[i] != null; i++)
                        {
                        list.add(ao[i]);
                        }
                    oResult = list;
                    break;
                    }

                case OP_ENTRIES:
                    {
                    Object[] ao = storage.query(filter, PartitionedCache$Storage.QUERY_ENTRIES, parts);
                    // Maps each binary key to its binary value; a key met twice keeps the last
                    // value.
                    Map map = new HashMap();
                    for (int i = 0; i < ao.length && ao[i] != null; i++)
                        {
                        PartitionedCache$Storage$BinaryEntry entry = (PartitionedCache$Storage$BinaryEntry) ao[i];
                        map.put(entry.getBinaryKey(), entry.getBinaryValue());
                        }
                    oResult = map;
                    break;
                    }

                case OP_INVOKE:
                    {
                    // Invoke runs its query first, keeps only the keys of the matching entries,
                    // then hands those keys and the processor to KeySetRequest.invokeAll, whose
                    // result is returned.
                    Object[] ao = storage.query(filter, PartitionedCache$Storage.QUERY_INVOKE, parts);
                    List list = new ArrayList();
                    for (int i = 0; i < ao.length && ao[i] != null; i++)
                        {
                        list.add(((PartitionedCache$Storage$BinaryEntry) ao[i]).getBinaryKey());
                        }
                    oResult = PartitionedCache$KeySetRequest.invokeAll(storage, list.toArray(),
                        (InvocableMap.EntryProcessor) getAgent());
                    break;
                    }

                case OP_AGGREGATE:
                    {
                    Object[] ao = storage.query(filter, PartitionedCache$Storage.QUERY_AGGREGATE, parts);
                    Set set = new HashSet();
                    for (int i = 0; i < ao.length && ao[i] != null; i++)
                        {
                        PartitionedCache$Storage$BinaryEntry entry = (PartitionedCache$Storage$BinaryEntry) ao[i];
                        // Matching entries whose binary value is null are left out of the
                        // aggregation.
                        if (entry.getBinaryValue() != null)
                            {
                            // the query kept the key binary; the aggregator sees it converted
                            entry.enableKeyConversion();
                            set.add(entry);
                            }
                        }
                    // When nothing matched, the aggregator receives an empty set.
                    oResult = PartitionedCache$KeySetRequest.aggregate(getAgent(), set);
                    break;
                    }

                case OP_INDEX_ADD:
                    // Here Flag means the index is ordered, and the comparator passes through
                    // uncast beyond Comparator.
                    storage.addIndex((ValueExtractor) getAgent(), isFlag(), (Comparator) getComparator());
                    break;

                case OP_INDEX_REMOVE:
                    storage.removeIndex((ValueExtractor) getAgent());
                    break;

                case OP_LISTEN_ADD:
                    // The listener is tied to the sending member, the filter and the filter id,
                    // with Flag as lite; removal names the same member, filter and id.
                    storage.addListener(getFromMember(), filter, getFilterId(), isFlag());
                    break;

                case OP_LISTEN_REMOVE:
                    storage.removeListener(getFromMember(), filter, getFilterId());
                    break;
                }
            // Clear, index and listener codes leave oResult null; every successful response
            // carries the owned partitions.
            msgResponse = service.instantiateResponse(this, SimpleResponse.RESULT_SUCCESS, oResult);
            msgResponse.setPartitions(toArray(parts));
            }
        catch (Throwable e)
            {
            // Any Throwable, a wrong operand type included, becomes a failure response holding the
            // tagged exception, with no partitions set on it.
            msgResponse = service.instantiateResponse(this, SimpleResponse.RESULT_FAILURE, service.tagException(e));
            }
        // Reached on both paths, so each received request is completed exactly once here.
        service.completeRequest(msgResponse);
        }

    /**
     * The partitions of the set.
     */
    public static int[] toArray(PartitionSet parts)
        {
        // Sized by the set's cardinality and filled in ascending order by stepping next(p + 1)
        // until it returns a negative value; for {3, 7}: next(0) is 3, next(4) is 7 and next(8) is
        // negative, giving [3, 7].
        int[] ai = new int[parts.cardinality()];
        int   i  = 0;
        for (int p = parts.next(0); p >= 0; p = parts.next(p + 1))
            {
            ai[i++] = p;
            }
        return ai;
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return PartitionedCache$PartialRequest.class;
        }
    //-- Java CLASS
    }
