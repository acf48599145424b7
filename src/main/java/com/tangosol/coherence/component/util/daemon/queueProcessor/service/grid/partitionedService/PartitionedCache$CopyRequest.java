package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.coherence.component.net.message.SimpleResponse;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;
import com.tangosol.util.ListMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A primary owner whose data source is gone asks the other members for the copies that they
 * hold of the partitions (Version 0); each answers with its copies, see
 * PartitionedCache.collectCopies. With a Version, it tells them that the partitions' owners of
 * that assignment version hold the data, so that the copies kept since then or before go.
 */
public class PartitionedCache$CopyRequest
        extends com.tangosol.coherence.component.net.message.RequestMessage
    {
    // ---- Fields declarations ----

    private static ListMap __mapChildren;

    /**
     * The list starts empty rather than null, but read() replaces it with whatever was written,
     * which may be null.
     */
    private List __m_Partitions = new ArrayList();

    private long __m_Version;

    static
        {
        __mapChildren = new ListMap();
        __mapChildren.put("Poll", PartitionedCache$CopyRequest$Poll.get_CLASS());
        }

    // Default constructor
    public PartitionedCache$CopyRequest()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public PartitionedCache$CopyRequest(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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
        setMessageType(18);
        set_Constructed(true);
        }

    protected Map get_ChildClasses()
        {
        return __mapChildren;
        }

    public List getPartitions()
        {
        return __m_Partitions;
        }

    public void setPartitions(List list)
        {
        __m_Partitions = list;
        }

    public long getVersion()
        {
        return __m_Version;
        }

    public void setVersion(long lVersion)
        {
        __m_Version = lVersion;
        }

    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        super.read(input);

        // The read order must match write(): the version first, then the partitions.
        setVersion(input.readLong());
        setPartitions((List) ((PartitionedCache) getService()).readValue(input));
        }

    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.write(output);

        output.writeLong(getVersion());
        ((PartitionedCache) getService()).writeValue(output, getPartitions());
        }

    public void onReceived()
        {
        super.onReceived();

        PartitionedCache service = (PartitionedCache) getService();
        Object oCopies = null;
        // Version 0 means "send your copies", and any other value means release them. An
        // assignment version of 0 would therefore be taken as a request for copies.
        if (getVersion() == 0L)
            {
            oCopies = service.collectCopies(getPartitions());
            }
        else
            {
            service.releaseCopies(getPartitions(), getVersion());
            }
        // The answer is always a success. A release carries a null value, so the Poll adds no
        // copies from it.
        service.post(service.instantiateResponse(this, SimpleResponse.RESULT_SUCCESS, oCopies));
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return PartitionedCache$CopyRequest.class;
        }
    //-- Java CLASS
    }
