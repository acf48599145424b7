/*
 * Writes an object's properties to a buffer output, each as its packed property index followed by
 * the value in ExternalizableHelper's encoding. No check of ordering or duplicate indexes is made
 * here. The output reads back through PofBufferReader only if the reader requests the same
 * indexes, in the same sequence, with matching read methods.
 */
package com.tangosol.io.pof;

import com.tangosol.io.WriteBuffer;
import com.tangosol.util.ExternalizableHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * A PofWriter onto a buffer output: each property is its packed index and then its value.
 */
public class PofBufferWriter
        implements PofWriter
    {
    public PofBufferWriter(WriteBuffer.BufferOutput out, PofContext ctx)
        {
        m_out = out;
        m_ctx = ctx;
        }

    public PofContext getPofContext()
        {
        return m_ctx;
        }

    public void writeBoolean(int iProp, boolean f)
            throws IOException
        {
        // The boolean is written directly on the output, not through ExternalizableHelper, which
        // matches readBoolean on the reader side.
        index(iProp).writeBoolean(f);
        }

    public void writeInt(int iProp, int n)
            throws IOException
        {
        ExternalizableHelper.writeInt(index(iProp), n);
        }

    public void writeLong(int iProp, long l)
            throws IOException
        {
        ExternalizableHelper.writeLong(index(iProp), l);
        }

    public void writeString(int iProp, String s)
            throws IOException
        {
        ExternalizableHelper.writeObject(index(iProp), s);
        }

    public void writeByteArray(int iProp, byte[] ab)
            throws IOException
        {
        ExternalizableHelper.writeObject(index(iProp), ab);
        }

    public void writeObject(int iProp, Object o)
            throws IOException
        {
        ExternalizableHelper.writeObject(index(iProp), o);
        }

    public void writeCollection(int iProp, Collection coll)
            throws IOException
        {
        ExternalizableHelper.writeCollection(index(iProp), coll);
        }

    public void writeMap(int iProp, Map map)
            throws IOException
        {
        ExternalizableHelper.writeMap(index(iProp), map);
        }

    /**
     * Writes the index before every value; this is the prefix that PofBufferReader.index consumes
     * and compares. The same output is returned so the caller appends the value directly after it.
     */
    private WriteBuffer.BufferOutput index(int iProp)
            throws IOException
        {
        m_out.writePackedInt(iProp);
        return m_out;
        }

    private final WriteBuffer.BufferOutput m_out;
    private final PofContext               m_ctx;
    }
