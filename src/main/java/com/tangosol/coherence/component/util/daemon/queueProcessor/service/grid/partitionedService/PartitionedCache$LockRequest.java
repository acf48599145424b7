/*
 * Carries a lock or unlock of one key of a named cache for a given lease holder and thread, with
 * fields written and read in one fixed order. The receiving member answers with a retry unless it
 * is primary owner of the key's partition. Otherwise it builds a Lease from key, holder id and
 * thread id, passes it to the storage's lock or unlock, and records a successful change through
 * backupConfig before completing the request.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.coherence.component.net.Lease;
import com.tangosol.coherence.component.net.message.SimpleResponse;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;
import com.tangosol.util.Binary;

import java.io.IOException;

/**
 * Lock (or unlock) a key of a cache for a thread of a member, at the primary owner of the key.
 * The answer is Boolean: whether the lease was granted (released); a key leased to another
 * holder is refused at once. The answer goes once the backup owners hold the change.
 */
public class PartitionedCache$LockRequest
        extends com.tangosol.coherence.component.net.message.RequestMessage
    {
    // ---- Fields declarations ----

    private String  __m_CacheName;
    /**
     * Key to lock, in internal Binary form.
     */
    private Binary  __m_Key;
    /**
     * Member id of the lease holder, sent as the last element of the backupConfig record.
     */
    private int     __m_LeaseHolderId;
    /**
     * Thread that holds or asks for the lease; recorded in backupConfig only when locking.
     */
    private long    __m_LeaseThreadId;
    /**
     * True to release the lease, false to take it.
     */
    private boolean __m_Unlock;

    // Default constructor
    public PartitionedCache$LockRequest()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public PartitionedCache$LockRequest(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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
        setMessageType(13);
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

    public Binary getKey()
        {
        return __m_Key;
        }

    public void setKey(Binary bin)
        {
        __m_Key = bin;
        }

    public int getLeaseHolderId()
        {
        return __m_LeaseHolderId;
        }

    public void setLeaseHolderId(int n)
        {
        __m_LeaseHolderId = n;
        }

    public long getLeaseThreadId()
        {
        return __m_LeaseThreadId;
        }

    public void setLeaseThreadId(long l)
        {
        __m_LeaseThreadId = l;
        }

    public boolean isUnlock()
        {
        return __m_Unlock;
        }

    public void setUnlock(boolean f)
        {
        __m_Unlock = f;
        }

    /**
     * Same field order as write; only the key goes through the service's readValue.
     */
    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        super.read(input);

        setCacheName(input.readUTF());
        setKey((Binary) ((PartitionedCache) getService()).readValue(input));
        setLeaseHolderId(input.readInt());
        setLeaseThreadId(input.readLong());
        setUnlock(input.readBoolean());
        }

    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.write(output);

        output.writeUTF(getCacheName());
        ((PartitionedCache) getService()).writeValue(output, getKey());
        output.writeInt(getLeaseHolderId());
        output.writeLong(getLeaseThreadId());
        output.writeBoolean(isUnlock());
        }

    public void onReceived()
        {
        super.onReceived();

        PartitionedCache service = (PartitionedCache) getService();
        // Not the primary owner here: answer RESULT_RETRY with no value and leave storage alone.
        if (!service.isPrimaryOwner(service.getKeyPartition(getKey())))
            {
            service.post(service.instantiateResponse(this, SimpleResponse.RESULT_RETRY, null));
            return;
            }

        PartitionedCache$Storage storage = service.ensureStorage(getCacheName());
        // The Lease pairs the key with holder and thread, and the storage's lock or unlock decides
        // from it whether the request is granted.
        Lease lease = Lease.instantiate(getKey(), getLeaseHolderId(), getLeaseThreadId());
        boolean fDone;
        if (isUnlock())
            {
            fDone = storage.unlock(lease);
            }
        else
            {
            fDone = storage.lock(lease);
            }
        // Only a granted or released lease goes to backupConfig, so a refusal leaves nothing to
        // record.
        if (fDone)
            {
            // Record layout is {"lock", key, thread id, holder id}; on unlock the thread id is
            // null, which is what marks the release.
            service.backupConfig(getCacheName(), new Object[] {"lock", getKey(),
                isUnlock() ? null : Long.valueOf(getLeaseThreadId()), Integer.valueOf(getLeaseHolderId())});
            }
        // fDone is always sent as a success, so a refused lock answers RESULT_SUCCESS with false
        // rather than a failure.
        service.completeRequest(service.instantiateResponse(this, SimpleResponse.RESULT_SUCCESS, Boolean.valueOf(fDone)));
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return PartitionedCache$LockRequest.class;
        }
    //-- Java CLASS
    }
