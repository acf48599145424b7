package com.tangosol.net.partition;

import com.tangosol.net.BackingMapManager;
import com.tangosol.net.CacheService;
import com.tangosol.net.PartitionedService;
import com.tangosol.util.Base;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryWriteBuffer;

import java.io.IOException;

/**
 * The partition of a key is taken from its internal (serialised) form, so that every member
 * computes the same one: the CRC-32 of its bytes modulo the partition count.
 */
public class DefaultKeyPartitioningStrategy
        implements KeyPartitioningStrategy
    {
    public void init(PartitionedService service)
        {
        m_service = service;
        }

    public int getKeyPartition(Object oKey)
        {
        PartitionedService service = m_service;
        // Without init there is neither a partition count nor a serializer to use.
        if (service == null)
            {
            throw new IllegalStateException("not initialised with a service");
            }
        return calculateKeyPartition(toInternal(service, oKey), service.getPartitionCount());
        }

    /**
    * Return the partition of a key in internal form.
    */
    public static int calculateKeyPartition(Binary binKey, int cPartitions)
        {
        // The mask clears the sign bit so the remainder is never negative. For example, a CRC of
        // -7 becomes 2147483641, and 2147483641 % 257 gives partition 122. A count of 0 throws
        // ArithmeticException.
        return (Base.toCrc(binKey.toByteArray()) & 0x7FFFFFFF) % cPartitions;
        }

    /**
    * Return the key in the service's internal form: through the converter its backing map
    * context gives, else through its serializer.
    */
    protected static Binary toInternal(PartitionedService service, Object oKey)
        {
        // A Binary is taken as already internal and is not serialised again.
        if (oKey instanceof Binary)
            {
            return (Binary) oKey;
            }
        if (service instanceof CacheService)
            {
            BackingMapManager manager = ((CacheService) service).getBackingMapManager();
            // With a context, its converter decides the internal form; the serializer is used only
            // when there is none.
            if (manager != null && manager.getContext() != null)
                {
                return (Binary) manager.getContext().getKeyToInternalConverter().convert(oKey);
                }
            }
        try
            {
            // 64 is only the starting capacity; longer keys still serialise.
            BinaryWriteBuffer buf = new BinaryWriteBuffer(64);
            service.getSerializer().serialize(buf.getBufferOutput(), oKey);
            return buf.toBinary();
            }
        catch (IOException e)
            {
            // Wrapped so that callers of getKeyPartition see an unchecked exception.
            throw Base.ensureRuntimeException(e, "failed to serialise the key " + oKey);
            }
        }

    private PartitionedService m_service;
    }
