/*
 * Reads an object's properties back from a buffer input, each stored as a packed property index
 * followed by its value in ExternalizableHelper's encoding. Every read method first calls index,
 * which consumes the next packed int and compares it with the requested index. Callers must
 * therefore ask for the properties in exactly the order, and with the same indexes and value
 * types, that the writer used; a property cannot be skipped.
 */
package com.tangosol.io.pof;

import com.tangosol.io.ReadBuffer;
import com.tangosol.util.ExternalizableHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A PofReader over a buffer input written by a PofBufferWriter; the properties must be read
 * with the indexes they were written with.
 */
public class PofBufferReader
        implements PofReader
    {
    public PofBufferReader(ReadBuffer.BufferInput in, PofContext ctx)
        {
        m_in  = in;
        m_ctx = ctx;
        }

    public PofContext getPofContext()
        {
        return m_ctx;
        }

    public boolean readBoolean(int iProp)
            throws IOException
        {
        return index(iProp).readBoolean();
        }

    public int readInt(int iProp)
            throws IOException
        {
        return ExternalizableHelper.readInt(index(iProp));
        }

    public long readLong(int iProp)
            throws IOException
        {
        return ExternalizableHelper.readLong(index(iProp));
        }

    public String readString(int iProp)
            throws IOException
        {
        return (String) ExternalizableHelper.readObject(index(iProp));
        }

    public byte[] readByteArray(int iProp)
            throws IOException
        {
        return (byte[]) ExternalizableHelper.readObject(index(iProp));
        }

    public Object readObject(int iProp)
            throws IOException
        {
        return ExternalizableHelper.readObject(index(iProp));
        }

    public Collection readCollection(int iProp, Collection coll)
            throws IOException
        {
        // A null collection is replaced by a new ArrayList that is filled and returned; a given
        // collection is filled in place and returned.
        if (coll == null)
            {
            coll = new ArrayList();
            }
        ExternalizableHelper.readCollection(index(iProp), coll, null);
        return coll;
        }

    public Map readMap(int iProp, Map map)
            throws IOException
        {
        if (map == null)
            {
            // As with collections, null gives a new HashMap; otherwise the caller's map receives
            // the entries.
            map = new HashMap();
            }
        ExternalizableHelper.readMap(index(iProp), map, null);
        return map;
        }

    /**
     * Returns the same stream, now positioned at the value. For example, after writeInt(2, 7), a
     * call to readInt(3) reads 2 here and throws "property 3 expected, 2 found".
     */
    private ReadBuffer.BufferInput index(int iProp)
            throws IOException
        {
        int i = m_in.readPackedInt();
        if (i != iProp)
            {
            // The mismatched index has already been consumed when this throws, so the stream
            // cannot be retried at that property.
            throw new IOException("property " + iProp + " expected, " + i + " found");
            }
        return m_in;
        }

    private final ReadBuffer.BufferInput m_in;
    private final PofContext             m_ctx;
    }
