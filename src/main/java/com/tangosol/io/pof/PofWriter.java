/*
 * Declares the write side that matches PofReader: each method writes one value under a property
 * index. PofBufferWriter records that index so the reader can check it against the property it
 * asks for.
 */
package com.tangosol.io.pof;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * Writes the indexed properties of an object, in increasing index order.
 */
public interface PofWriter
    {
    /**
     * The index passed here must be requested by the reader with the matching read method, for
     * example writeLong with readLong.
     */
    void writeBoolean(int iProp, boolean f)
            throws IOException;

    void writeInt(int iProp, int n)
            throws IOException;

    void writeLong(int iProp, long l)
            throws IOException;

    void writeString(int iProp, String s)
            throws IOException;

    void writeByteArray(int iProp, byte[] ab)
            throws IOException;

    void writeObject(int iProp, Object o)
            throws IOException;

    void writeCollection(int iProp, Collection coll)
            throws IOException;

    void writeMap(int iProp, Map map)
            throws IOException;
    }
