package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.coherence.component.net.Poll;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;

import java.io.IOException;

/**
 * The answer of the cache service to a request: a result code (SimpleResponse.RESULT_*), a
 * value (the result, or the exception of a failure) and, for a request over partitions, the
 * partitions that were served. The request's Poll gets this message as its result.
 */
public class PartitionedCache$Response
        extends com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$Response
    {
    // ---- Fields declarations ----

    private Object __m_Value;

    // the partitions served (requests over partitions)
    private int[] __m_Partitions;

    // Default constructor
    public PartitionedCache$Response()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public PartitionedCache$Response(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public Object getValue()
        {
        return __m_Value;
        }

    public void setValue(Object oValue)
        {
        __m_Value = oValue;
        }

    public int[] getPartitions()
        {
        return __m_Partitions;
        }

    public void setPartitions(int[] aiPartition)
        {
        __m_Partitions = aiPartition;
        }

    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        super.read(input);

        PartitionedCache service = (PartitionedCache) getService();
        // Value first, then partitions, as in write(). The partitions may be null for a request
        // that is not over partitions.
        setValue(service.readValue(input));
        setPartitions((int[]) service.readValue(input));
        }

    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.write(output);

        PartitionedCache service = (PartitionedCache) getService();
        // Same order as read().
        service.writeValue(output, getValue());
        service.writeValue(output, getPartitions());
        }

    /**
     * The request's Poll takes this response as its result.
     */
    public void onReceived()
        {
        // A response whose request has no Poll is dropped.
        Poll poll = getPoll();
        if (poll != null)
            {
            // The Poll gets the whole message, so whoever waits on it reads both getValue and
            // getPartitions from it.
            poll.setResult(this);
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return PartitionedCache$Response.class;
        }
    //-- Java CLASS
    }
