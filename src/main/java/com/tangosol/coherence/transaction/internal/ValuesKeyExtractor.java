package com.tangosol.coherence.transaction.internal;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.MapIndex;
import com.tangosol.util.extractor.IndexAwareExtractor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Extractor used solely to register a ValuesKeyIndex; it cannot extract values. Identity is the
 * table name, so two instances for one table are the same index key.
 */
public class ValuesKeyExtractor
        implements IndexAwareExtractor, ExternalizableLite, PortableObject
    {
    /**
     * Construct an empty ValuesKeyExtractor.
     */
    public ValuesKeyExtractor()
        {
        }

    /**
     * Construct a ValuesKeyExtractor for the specified table.
     */
    public ValuesKeyExtractor(String sTable)
        {
        m_sTable = sTable;
        }

    // ----- IndexAwareExtractor interface ----------------------------------

    /**
     * {@inheritDoc}
     */
    public MapIndex createIndex(boolean fOrdered, Comparator comparator, Map mapIndex)
        {
        ValuesKeyIndex index = new ValuesKeyIndex(this);

        mapIndex.put(this, index);
        // The static registry lets storage code find the index by table name; one index per table
        // per JVM, and a second createIndex for the same table replaces the first entry.
        m_mapIndexes.put(m_sTable, index);

        return index;
        }

    /**
     * {@inheritDoc}
     */
    public MapIndex destroyIndex(Map mapIndex)
        {
        m_mapIndexes.remove(m_sTable);

        return (MapIndex) mapIndex.remove(this);
        }

    // ----- ValueExtractor interface ---------------------------------------

    public Object extract(Object oTarget)
        {
        throw new UnsupportedOperationException("ValuesKeyExtractor may not be used as an extractor.");
        }

    // ----- ExternalizableLite interface -----------------------------------

    public void readExternal(DataInput in)
            throws IOException
        {
        m_sTable = (String) ExternalizableHelper.readObject(in);
        }

    public void writeExternal(DataOutput out)
            throws IOException
        {
        ExternalizableHelper.writeObject(out, m_sTable);
        }

    // ----- static methods -------------------------------------------------

    /**
     * Returns an index to allow direct access to a table id.
     *
     * @param sTable  the table name
     *
     * @return an index
     */
    public static ValuesKeyIndex getIndex(String sTable)
        {
        return m_mapIndexes.get(sTable);
        }

    // ----- PortableObject interface ---------------------------------------

    /**
    * Restore the contents of a user type instance by reading its
    * state using the specified reader.
    *
    * @param reader  the PofReader from which to read the object's state
    *
    * @throws java.io.IOException  if an I/O error occurs
    */
    public void readExternal(PofReader reader)
            throws IOException
        {
        m_sTable = reader.readString(PRO_ID_TABLE);
        }

    /**
    * Save the contents of a user type instance by writing its
    * state using the specified writer.
    *
    * @param writer  the PofWriter to which to write the object's state
    *
    * @throws java.io.IOException  if an I/O error occurs
    */
    public void writeExternal(PofWriter writer)
            throws IOException
        {
        writer.writeString(PRO_ID_TABLE, m_sTable);
        }

    // ----- Object methods -------------------------------------------------

    /*
     * Returns a human-readable description of this ValuesKeyExtractor.
     *
     * @return a human-readable description of this ValuesKeyExtractor
     */
    @Override
    public String toString()
        {
        return "ValuesKeyExtractor()";
        }

    /**
     * @return a hash value
     */
    @Override
    public int hashCode()
        {
        // Throws NullPointerException for an instance built with the no-arg constructor and not
        // yet deserialized.
        return m_sTable.hashCode();
        }

    /**
     * Returns true if this object is equal to the passed object.
     *
     * @return true iff this object is equal to the passed object
     */
    @Override
    public boolean equals(Object o)
        {
        return o == this || (o instanceof ValuesKeyExtractor  && m_sTable.equals(((ValuesKeyExtractor) o).m_sTable));
        }

    // ----- constants --------------------------------------------------------

    private static final int PRO_ID_TABLE = 1;

    // ----- data members ---------------------------------------------------

    /**
     * The indexes for table identifiers to facilitate direct access.
     */
    private static final Map<String, ValuesKeyIndex> m_mapIndexes = new ConcurrentHashMap<String, ValuesKeyIndex>();

    /**
     * The table name.
     */
    private String m_sTable;
    }
