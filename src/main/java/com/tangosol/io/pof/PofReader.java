package com.tangosol.io.pof;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * Reads the indexed properties of an object, in increasing index order.
 */
public interface PofReader
    {
    /**
     * Each read must name the index of the next property. Indexes are read in the same order they
     * were written.
     */
    boolean readBoolean(int iProp)
            throws IOException;

    int readInt(int iProp)
            throws IOException;

    long readLong(int iProp)
            throws IOException;

    String readString(int iProp)
            throws IOException;

    /**
     * PofInputStream reads its bytes through this method, one property after another from index 0.
     */
    byte[] readByteArray(int iProp)
            throws IOException;

    Object readObject(int iProp)
            throws IOException;

    /**
    * Read the elements into the collection (a new List when null) and return it.
    */
    Collection readCollection(int iProp, Collection coll)
            throws IOException;

    /**
    * Read the entries into the map (a new Map when null) and return it.
    */
    Map readMap(int iProp, Map map)
            throws IOException;
    }
