package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.util.Binary;
import com.tangosol.util.internal.BMEventFabric;

/**
 * The status of one key while a request works on it: its BinaryEntry, the request's result and
 * the backing map events of the key. Inactive once released.
 */
public class PartitionedCache$Storage$EntryStatus
        extends com.tangosol.coherence.component.Util
    {
    // ---- Fields declarations ----

    private Binary __m_Key;
    private PartitionedCache$Storage$BinaryEntry __m_BinaryEntry;
    private Binary __m_Result;
    /**
     * A status starts active. releaseStatus and releaseAll set it inactive.
     */
    private boolean __m_Active = true;
    /**
     * Each status has its own BY_STATUS queue, apart from the per-thread queue kept by the
     * ResourceCoordinator.
     */
    private final BMEventFabric.EventQueue __m_EventQueue = new BMEventFabric.EventQueue(BMEventFabric.EventQueue.BY_STATUS);

    // Default constructor
    public PartitionedCache$Storage$EntryStatus()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public PartitionedCache$Storage$EntryStatus(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public PartitionedCache$Storage getStorage()
        {
        // The parent is the Storage that made the status.
        return (PartitionedCache$Storage) get_Parent();
        }

    public Binary getKey()
        {
        return __m_Key;
        }

    public void setKey(Binary binKey)
        {
        __m_Key = binKey;
        }

    /**
     * The entry of the key, made on first use; oValue, when a Binary, is its known value.
     */
    public PartitionedCache$Storage$BinaryEntry ensureBinaryEntry(PartitionedCache$Storage storage, Binary binKey, Object oValue)
        {
        // The entry is made once. Later calls return it and ignore their binKey and oValue.
        PartitionedCache$Storage$BinaryEntry entry = __m_BinaryEntry;
        if (entry == null)
            {
            // A value that is not a Binary, null included, makes an entry with no known value.
            __m_BinaryEntry = entry = storage.instantiateBinaryEntry(binKey,
                oValue instanceof Binary ? (Binary) oValue : null, false);
            }
        return entry;
        }

    public PartitionedCache$Storage$BinaryEntry getBinaryEntry()
        {
        return __m_BinaryEntry;
        }

    public Binary getResult()
        {
        return __m_Result;
        }

    public void setResult(Binary binResult)
        {
        __m_Result = binResult;
        }

    public boolean isActive()
        {
        return __m_Active;
        }

    public void setActive(boolean fActive)
        {
        __m_Active = fActive;
        }

    public BMEventFabric.EventQueue getEventQueue()
        {
        return __m_EventQueue;
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return PartitionedCache$Storage$EntryStatus.class;
        }
    //-- Java CLASS
    }
