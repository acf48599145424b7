/*
 * Carries a set of keys of one named cache with one bulk operation and runs it at a member that
 * must be primary owner of each key's partition. write and read handle cache name, operation,
 * keys, values and agent in one fixed order. onReceived first checks every key, answering with a
 * retry if any is owned elsewhere; otherwise it runs the operation against the cache's storage.
 * The static helpers invokeAll and aggregate do the work for the processor and aggregator cases.
 * The result map, null or aggregate goes back as a success, and any error as a failure with the
 * tagged exception, through completeRequest.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.coherence.component.net.message.SimpleResponse;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;
import com.tangosol.util.Binary;
import com.tangosol.util.InvocableMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A request on several keys of a cache, all owned by the member it is sent to: getAll,
 * putAll, invokeAll or aggregate over the keys. Answered with a retry when the member does not
 * own all of them.
 */
public class PartitionedCache$KeySetRequest
        extends com.tangosol.coherence.component.net.message.RequestMessage
    {
    // ---- Fields declarations ----

    public static final int OP_GETALL    = 1;
    /**
     * Matched by the switch in onReceived; any other code runs nothing and is answered as a
     * success with a null result.
     */
    public static final int OP_PUTALL    = 2;
    public static final int OP_INVOKEALL = 3;
    public static final int OP_AGGREGATE = 4;

    private String __m_CacheName;
    private int    __m_Operation;
    /**
     * Binary keys; if a single one is not primary here, the whole request is retried.
     */
    private List   __m_Keys;
    /**
     * Values for OP_PUTALL, matched to Keys by index, so the list must be at least as long as
     * Keys.
     */
    private List   __m_Values;
    /**
     * Entry processor for OP_INVOKEALL, aggregator for OP_AGGREGATE; the cast happens only in the
     * matching case.
     */
    private Object __m_Agent;

    // Default constructor
    public PartitionedCache$KeySetRequest()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public PartitionedCache$KeySetRequest(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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
        setMessageType(11);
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

    public List getKeys()
        {
        return __m_Keys;
        }

    public void setKeys(List list)
        {
        __m_Keys = list;
        }

    public List getValues()
        {
        return __m_Values;
        }

    public void setValues(List list)
        {
        __m_Values = list;
        }

    public Object getAgent()
        {
        return __m_Agent;
        }

    public void setAgent(Object o)
        {
        __m_Agent = o;
        }

    /**
     * Same field order as write; the lists and the agent go through the service's readValue.
     */
    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        super.read(input);

        PartitionedCache service = (PartitionedCache) getService();
        setCacheName(input.readUTF());
        setOperation(input.readInt());
        setKeys((List) service.readValue(input));
        setValues((List) service.readValue(input));
        setAgent(service.readValue(input));
        }

    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.write(output);

        PartitionedCache service = (PartitionedCache) getService();
        output.writeUTF(getCacheName());
        output.writeInt(getOperation());
        service.writeValue(output, getKeys());
        service.writeValue(output, getValues());
        service.writeValue(output, getAgent());
        }

    public void onReceived()
        {
        super.onReceived();

        PartitionedCache service = (PartitionedCache) getService();
        List             listKeys = getKeys();
        // Each key is checked before any storage is touched, so a retry never leaves part of the
        // work done; an empty key list passes the check.
        for (Iterator iter = listKeys.iterator(); iter.hasNext(); )
            {
            if (!service.isPrimaryOwner(service.getKeyPartition((Binary) iter.next())))
                {
                service.post(service.instantiateResponse(this, SimpleResponse.RESULT_RETRY, null));
                return;
                }
            }

        PartitionedCache$Response msgResponse;
        try
            {
            PartitionedCache$Storage storage = service.ensureStorage(getCacheName());
            Object oResult = null;
            int    cKeys   = listKeys.size();
            switch (getOperation())
                {
                case OP_GETALL:
                    {
                    // Keys whose get yields null are left out, so the map may be smaller than
                    // Keys: for keys [a, b] with only a stored, the result is {a -> value of a}.
                    Map mapResult = new HashMap();
                    for (int i = 0; i < cKeys; i++)
                        {
                        Binary binKey   = (Binary) listKeys.get(i);
                        Binary binValue = storage.get(binKey).getResult();
                        if (binValue != null)
                            {
                            mapResult.put(binKey, binValue);
                            }
                        }
                    oResult = mapResult;
                    break;
                    }

                case OP_PUTALL:
                    for (int i = 0; i < cKeys; i++)
                        {
                        // Each put gets expiry 0 and true as its last argument, as a KeyRequest
                        // put without a return value does; oResult stays null, so the answer
                        // carries no value.
                        storage.put((Binary) listKeys.get(i), (Binary) getValues().get(i), 0L, true);
                        }
                    break;

                case OP_INVOKEALL:
                    oResult = invokeAll(storage, listKeys.toArray(), (InvocableMap.EntryProcessor) getAgent());
                    break;

                case OP_AGGREGATE:
                    {
                    Set setEntries = new HashSet();
                    for (int i = 0; i < cKeys; i++)
                        {
                        Binary binKey   = (Binary) listKeys.get(i);
                        // an absent key is aggregated too (entry.isPresent() is false), as an
                        // aggregation over keys asks for every key
                        Binary binValue = (Binary) storage.getResourceMap().get(binKey);
                        // One entry per index, so a key listed twice is added twice unless the
                        // entries compare equal in the HashSet.
                        setEntries.add(storage.instantiateBinaryEntry(binKey, binValue, true));
                        }
                    // Runs only this member's part; for a parallel-aware aggregator that is its
                    // parallel aggregator, see aggregate.
                    oResult = aggregate(getAgent(), setEntries);
                    break;
                    }
                }
            msgResponse = service.instantiateResponse(this, SimpleResponse.RESULT_SUCCESS, oResult);
            }
        catch (Throwable e)
            {
            // Any Throwable, including a cast failure on the agent or a list shorter than Keys,
            // becomes a failure response with the tagged exception.
            msgResponse = service.instantiateResponse(this, SimpleResponse.RESULT_FAILURE, service.tagException(e));
            }
        service.completeRequest(msgResponse);
        }

    /**
     * Run the processor over the keys; the result of each key (internal form).
     */
    public static Map invokeAll(PartitionedCache$Storage storage, Object[] aoKey, InvocableMap.EntryProcessor agent)
        {
        int      cKeys     = aoKey.length;
        Object[] aStatus   = new Object[cKeys];
        // The range 0..cKeys covers the whole array, and a new empty HashSet is passed on every
        // call.
        storage.invokeAll(aoKey, aStatus, 0, cKeys, agent, new HashSet(), true);

        Map mapResult = new HashMap();
        for (int i = 0; i < cKeys; i++)
            {
            mapResult.put(aoKey[i], ((PartitionedCache$Storage$EntryStatus) aStatus[i]).getResult());
            }
        return mapResult;
        }

    /**
     * This member's part of an aggregation: a parallel-aware aggregator's parallel part, else
     * the aggregator itself.
     */
    public static Object aggregate(Object oAgent, Set setEntries)
        {
        // When called from onReceived, an agent that is not an EntryAggregator throws
        // ClassCastException here, which comes back as a failure response.
        InvocableMap.EntryAggregator agent = (InvocableMap.EntryAggregator) oAgent;
        if (agent instanceof InvocableMap.ParallelAwareAggregator)
            {
            agent = ((InvocableMap.ParallelAwareAggregator) agent).getParallelAggregator();
            }
        return agent.aggregate(setEntries);
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return PartitionedCache$KeySetRequest.class;
        }
    //-- Java CLASS
    }
