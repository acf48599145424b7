/*
 * Carries one key operation of a named cache to another member and runs it there. write and read
 * handle the fields in one fixed order (cache name, operation, key, value, expiry, return flag,
 * processor, lite flag), so a change to one must be matched in the other. On receipt, onReceived
 * first checks that this member is the primary owner of the key's partition and answers with a
 * retry if not. Otherwise it dispatches on the operation code to the cache's storage and hands a
 * success response with the result, or a failure response with the tagged exception, to the
 * service's completeRequest.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.coherence.component.net.message.SimpleResponse;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;
import com.tangosol.util.Binary;
import com.tangosol.util.InvocableMap;

import java.io.IOException;

/**
 * A request on one key of a cache, sent to the primary owner of the key's partition: get, put
 * (with an expiry), remove, containsKey, invoke, or a key listener's registration.
 */
public class PartitionedCache$KeyRequest
        extends com.tangosol.coherence.component.net.message.RequestMessage
    {
    // ---- Fields declarations ----

    public static final int OP_GET          = 1;
    /**
     * The codes travel as an int and are matched by the switch in onReceived; any other value
     * makes no storage call and is answered as a success with a null result.
     */
    public static final int OP_PUT          = 2;
    public static final int OP_REMOVE       = 3;
    public static final int OP_CONTAINS     = 4;
    public static final int OP_INVOKE       = 5;
    public static final int OP_LISTEN_ADD   = 6;
    public static final int OP_LISTEN_REMOVE = 7;

    /**
     * Name of the cache whose storage onReceived obtains through ensureStorage.
     */
    private String  __m_CacheName;
    private int     __m_Operation;
    private Binary  __m_Key;
    /**
     * Value to store; only OP_PUT reads it.
     */
    private Binary  __m_Value;
    /**
     * Passed unchanged to storage.put; only OP_PUT uses it.
     */
    private long    __m_ExpiryDelay;
    /**
     * When false, put and remove get true as their last argument, and their result is replaced by
     * null before the response is built.
     */
    private boolean __m_ReturnRequired;
    /**
     * Entry processor; it is cast to InvocableMap.EntryProcessor only for OP_INVOKE, so a wrong
     * type fails only that operation.
     */
    private Object  __m_Processor;
    /**
     * Passed to addKeyListener and recorded in backupConfig for OP_LISTEN_ADD.
     */
    private boolean __m_Lite;

    // Default constructor
    public PartitionedCache$KeyRequest()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public PartitionedCache$KeyRequest(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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
        setMessageType(10);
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

    public Binary getKey()
        {
        return __m_Key;
        }

    public void setKey(Binary bin)
        {
        __m_Key = bin;
        }

    public Binary getValue()
        {
        return __m_Value;
        }

    public void setValue(Binary bin)
        {
        __m_Value = bin;
        }

    public long getExpiryDelay()
        {
        return __m_ExpiryDelay;
        }

    public void setExpiryDelay(long c)
        {
        __m_ExpiryDelay = c;
        }

    public boolean isReturnRequired()
        {
        return __m_ReturnRequired;
        }

    public void setReturnRequired(boolean f)
        {
        __m_ReturnRequired = f;
        }

    public Object getProcessor()
        {
        return __m_Processor;
        }

    public void setProcessor(Object o)
        {
        __m_Processor = o;
        }

    public boolean isLite()
        {
        return __m_Lite;
        }

    public void setLite(boolean f)
        {
        __m_Lite = f;
        }

    /**
     * Reads the fields in exactly the order write sends them; the Binary and Object fields, which
     * may be null, go through the service's readValue, the primitives directly.
     */
    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        super.read(input);

        PartitionedCache service = (PartitionedCache) getService();
        setCacheName(input.readUTF());
        setOperation(input.readInt());
        setKey((Binary) service.readValue(input));
        setValue((Binary) service.readValue(input));
        setExpiryDelay(input.readLong());
        setReturnRequired(input.readBoolean());
        setProcessor(service.readValue(input));
        setLite(input.readBoolean());
        }

    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.write(output);

        PartitionedCache service = (PartitionedCache) getService();
        output.writeUTF(getCacheName());
        output.writeInt(getOperation());
        service.writeValue(output, getKey());
        service.writeValue(output, getValue());
        output.writeLong(getExpiryDelay());
        output.writeBoolean(isReturnRequired());
        service.writeValue(output, getProcessor());
        output.writeBoolean(isLite());
        }

    /**
     * Run the request if this member owns the key's partition, else ask for a retry.
     */
    public void onReceived()
        {
        super.onReceived();

        PartitionedCache service = (PartitionedCache) getService();
        Binary           binKey  = getKey();
        // The key's partition may not be primary here (for example when the request was routed
        // before ownership changed); the sender then gets RESULT_RETRY with no value, no storage
        // is touched, and the reply is posted directly rather than passed to completeRequest.
        if (!service.isPrimaryOwner(service.getKeyPartition(binKey)))
            {
            service.post(service.instantiateResponse(this, SimpleResponse.RESULT_RETRY, null));
            return;
            }

        PartitionedCache$Response msgResponse;
        try
            {
            // ensureStorage sits inside the try, so an error in it also comes back as
            // RESULT_FAILURE.
            PartitionedCache$Storage storage = service.ensureStorage(getCacheName());
            Object oResult = null;
            switch (getOperation())
                {
                case OP_GET:
                    oResult = storage.get(binKey).getResult();
                    break;

                case OP_PUT:
                    // The last argument is true exactly when no return value is wanted.
                    oResult = storage.put(binKey, getValue(), getExpiryDelay(), !isReturnRequired()).getResult();
                    break;

                case OP_REMOVE:
                    oResult = storage.remove(binKey, !isReturnRequired()).getResult();
                    break;

                case OP_CONTAINS:
                    // containsKey yields a plain boolean, which is boxed so it can travel as the
                    // response value.
                    oResult = Boolean.valueOf(storage.containsKey(binKey));
                    break;

                case OP_INVOKE:
                    oResult = storage.invoke(binKey, (InvocableMap.EntryProcessor) getProcessor()).getResult();
                    break;

                case OP_LISTEN_ADD:
                    storage.addKeyListener(getFromMember(), binKey, isLite(), true);
                    // The listener change is also handed to backupConfig as {"key", key, lite
                    // flag, sender's member id}.
                    service.backupConfig(getCacheName(), new Object[] {"key", binKey, Boolean.valueOf(isLite()),
                                                                       Integer.valueOf(getFromMember().getId())});
                    break;

                case OP_LISTEN_REMOVE:
                    storage.removeKeyListener(getFromMember(), binKey, true);
                    // Same layout as the registration above, but with null in place of the lite
                    // flag, so a null third element marks a removal.
                    service.backupConfig(getCacheName(), new Object[] {"key", binKey, null,
                                                                       Integer.valueOf(getFromMember().getId())});
                    break;
                }
            // Put and remove without ReturnRequired answer null even if storage produced an old
            // value; every other operation keeps its result.
            if (!isReturnRequired() && (getOperation() == OP_PUT || getOperation() == OP_REMOVE))
                {
                oResult = null;
                }
            msgResponse = service.instantiateResponse(this, SimpleResponse.RESULT_SUCCESS, oResult);
            }
        catch (Throwable e)
            {
            // Any Throwable, including a ClassCastException from a processor of the wrong type,
            // becomes a failure response carrying the service-tagged exception.
            msgResponse = service.instantiateResponse(this, SimpleResponse.RESULT_FAILURE, service.tagException(e));
            }
        // Success and failure both go through completeRequest, unlike the retry above, which is
        // posted directly.
        service.completeRequest(msgResponse);
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return PartitionedCache$KeyRequest.class;
        }
    //-- Java CLASS
    }
