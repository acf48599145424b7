package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.net.CacheService;
import com.tangosol.util.Binary;
import com.tangosol.util.Converter;
import com.tangosol.util.ExternalizableHelper;

import java.util.Map;

/**
 * The context of the cache service's backing maps: the converters between the objects of the
 * caches and their internal (Binary) form through the service's serializer, and the partition
 * and owner of an internal key.
 */
public class PartitionedCache$BackingMapContext
        extends    com.tangosol.coherence.component.Util
        implements com.tangosol.net.BackingMapManagerContext
    {
    // ---- Fields declarations ----

    // Object -> Binary
    private final Converter __m_ConverterTo = new Converter()
        {
        public Object convert(Object o)
            {
            return ExternalizableHelper.toBinary(o, getService().getSerializer());
            }
        };

    // Binary -> Object
    private final Converter __m_ConverterFrom = new Converter()
        {
        public Object convert(Object o)
            {
            // Null passes through as null; the to-internal converter has no such branch.
            return o == null ? null : ExternalizableHelper.fromBinary((Binary) o, getService().getSerializer());
            }
        };

    // Default constructor
    public PartitionedCache$BackingMapContext()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public PartitionedCache$BackingMapContext(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public PartitionedCache getService()
        {
        return (PartitionedCache) get_Parent();
        }

    public CacheService getCacheService()
        {
        return getService();
        }

    public Converter getKeyToInternalConverter()
        {
        // Keys and values share the same two converters, so both go through the service's
        // serializer.
        return __m_ConverterTo;
        }

    public Converter getKeyFromInternalConverter()
        {
        return __m_ConverterFrom;
        }

    public Converter getValueToInternalConverter()
        {
        return __m_ConverterTo;
        }

    public Converter getValueFromInternalConverter()
        {
        return __m_ConverterFrom;
        }

    public boolean isKeyOwned(Object oKey)
        {
        return getService().isPrimaryOwner(getKeyPartition(oKey));
        }

    public int getKeyPartition(Object oKey)
        {
        // The key must already be in internal form; any other object fails the Binary cast.
        return getService().getKeyPartition((Binary) oKey);
        }

    /**
     * The resource map of the cache's Storage on this member, or null for a cache the service
     * does not know.
     */
    public Map getBackingMap(String sCacheName)
        {
        // a cache of the service that has no storage here yet gets it, as a request would make it
        PartitionedCache         service = getService();
        // With a cache id of 0 only an existing Storage is returned and none is made; otherwise
        // the Storage is made when missing.
        PartitionedCache$Storage storage = service.getCacheId(sCacheName) == 0L
            ? service.getStorage(sCacheName) : service.ensureStorage(sCacheName);
        return storage == null ? null : storage.getResourceMap();
        }

    public Object getInternalValueDecoration(Object oValue, int nId)
        {
        Binary binDeco = ExternalizableHelper.getDecoration((Binary) oValue, nId);
        // The decoration is decoded with the value converter; an absent decoration gives null.
        return binDeco == null ? null : getValueFromInternalConverter().convert(binDeco);
        }

    public Object addInternalValueDecoration(Object oValue, int nId, Object oDecor)
        {
        // The decoration is serialized to a Binary before it is attached to the value.
        return ExternalizableHelper.decorate((Binary) oValue, nId,
            (Binary) getValueToInternalConverter().convert(oDecor));
        }

    public Object removeInternalValueDecoration(Object oValue, int nId)
        {
        return ExternalizableHelper.undecorate((Binary) oValue, nId);
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return PartitionedCache$BackingMapContext.class;
        }
    //-- Java CLASS
    }
