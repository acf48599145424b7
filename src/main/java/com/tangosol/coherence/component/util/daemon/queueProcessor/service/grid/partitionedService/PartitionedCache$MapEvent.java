/*
 * Carries one cache entry change to a member that has listeners for it and hands it to the local
 * client. write and read handle cache id, event type, event id, key, old value, new value and
 * filter ids in one fixed order, so a change to either must be matched in the other. On receipt,
 * the service's handler for the cache id gets the message; when no handler is found, the event is
 * ignored.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;
import com.tangosol.util.Binary;

import java.io.IOException;

/**
 * A change of a cache entry, sent by the key's primary owner to the members whose listeners
 * asked for it (key listeners, and the filter listeners named by FilterId). Lite listeners get
 * no values.
 */
public class PartitionedCache$MapEvent
        extends com.tangosol.coherence.component.net.message.MapEventMessage
    {
    // ---- Fields declarations ----

    private long   __m_CacheId;
    /**
     * Kind of change, passed through as an int and read by the handler.
     */
    private int    __m_EventType;
    /**
     * Identifier of the event, sent with it unchanged.
     */
    private long   __m_EventSUID;
    private Binary __m_Key;
    /**
     * Old value in internal form; null when the sender left it out.
     */
    private Binary __m_OldValue;
    /**
     * New value in internal form; null when the sender left it out.
     */
    private Binary __m_NewValue;
    /**
     * Ids of the filter listeners here that match the event; sent as a long array through the
     * service's writeValue.
     */
    private long[] __m_FilterId;

    // Default constructor
    public PartitionedCache$MapEvent()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public PartitionedCache$MapEvent(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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
        setMessageType(17);
        set_Constructed(true);
        }

    public long getCacheId()
        {
        return __m_CacheId;
        }

    public void setCacheId(long l)
        {
        __m_CacheId = l;
        }

    public int getEventType()
        {
        return __m_EventType;
        }

    public void setEventType(int n)
        {
        __m_EventType = n;
        }

    public long getEventSUID()
        {
        return __m_EventSUID;
        }

    public void setEventSUID(long l)
        {
        __m_EventSUID = l;
        }

    public Binary getKey()
        {
        return __m_Key;
        }

    public void setKey(Binary bin)
        {
        __m_Key = bin;
        }

    public Binary getOldValue()
        {
        return __m_OldValue;
        }

    public void setOldValue(Binary bin)
        {
        __m_OldValue = bin;
        }

    public Binary getNewValue()
        {
        return __m_NewValue;
        }

    public void setNewValue(Binary bin)
        {
        __m_NewValue = bin;
        }

    public long[] getFilterId()
        {
        return __m_FilterId;
        }

    public void setFilterId(long[] al)
        {
        __m_FilterId = al;
        }

    /**
     * Same field order as write; the key, both values and the filter ids go through the service's
     * readValue.
     */
    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        super.read(input);

        PartitionedCache service = (PartitionedCache) getService();
        setCacheId(input.readLong());
        setEventType(input.readInt());
        setEventSUID(input.readLong());
        setKey((Binary) service.readValue(input));
        setOldValue((Binary) service.readValue(input));
        setNewValue((Binary) service.readValue(input));
        // The filter ids are read back as a long array; any other type fails with a
        // ClassCastException.
        setFilterId((long[]) service.readValue(input));
        }

    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.write(output);

        PartitionedCache service = (PartitionedCache) getService();
        output.writeLong(getCacheId());
        output.writeInt(getEventType());
        output.writeLong(getEventSUID());
        service.writeValue(output, getKey());
        service.writeValue(output, getOldValue());
        service.writeValue(output, getNewValue());
        service.writeValue(output, getFilterId());
        }

    /**
     * Hand the event to the cache's client here.
     */
    public void onReceived()
        {
        super.onReceived();

        // The cache is found by its numeric id, not by name; if no handler exists here for that
        // id, nothing is done and the event is dropped.
        PartitionedCache$CacheHandler cache = ((PartitionedCache) getService()).getCacheHandler(getCacheId());
        if (cache != null)
            {
            cache.onMapEvent(this);
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return PartitionedCache$MapEvent.class;
        }
    //-- Java CLASS
    }
