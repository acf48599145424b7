package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.util.SafeHashMap;

import java.util.Map;

/**
 * The manager of a Storage's own maps: its backup map (Type = the service's backup type) and
 * the partitions of its key index (Type KEY_INDEX). Both are plain maps on the heap.
 */
public class PartitionedCache$Storage$BackingManager
        extends    com.tangosol.coherence.component.Util
        implements com.tangosol.net.BackingMapManager
    {
    // ---- Fields declarations ----

    /**
     * Type: a backup map on the heap.
     */
    public static final int TYPE_HEAP = 0;

    /**
     * Type: the partitions of a key index.
     */
    public static final int KEY_INDEX = 3;

    private String __m_CacheName;
    private int __m_Type;

    // Default constructor
    public PartitionedCache$Storage$BackingManager()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public PartitionedCache$Storage$BackingManager(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public void setCacheName(String sName)
        {
        __m_CacheName = sName;
        }

    public String getCacheName()
        {
        return __m_CacheName;
        }

    public void setType(int nType)
        {
        __m_Type = nType;
        }

    public int getType()
        {
        return __m_Type;
        }

    /**
     * Whether the maps of this type are split by partition (the key index only).
     */
    public boolean isPartitioned()
        {
        // TYPE_HEAP and every other type give unsplit maps.
        return getType() == KEY_INDEX;
        }

    /**
     * Nothing is kept at init; getContext asks the service each time.
     */
    public void init(BackingMapManagerContext context)
        {
        }

    /**
     * The service's context (the key index routes keys with it).
     */
    public BackingMapManagerContext getContext()
        {
        // The parent must be a Storage, or this cast fails.
        return ((PartitionedCache$Storage) get_Parent()).getService().getBackingMapContext();
        }

    public Map instantiateBackingMap(String sName)
        {
        // Every name and type gets a new SafeHashMap; sName does not choose the kind of map.
        return new SafeHashMap();
        }

    public void releaseBackingMap(String sName, Map map)
        {
        // Releasing empties the map it is given.
        map.clear();
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return PartitionedCache$Storage$BackingManager.class;
        }
    //-- Java CLASS
    }
