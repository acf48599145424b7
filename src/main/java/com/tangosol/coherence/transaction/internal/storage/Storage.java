package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
* Storage is an interface to hide all access to the backing map used
* for storing transactional data.
*/
public interface Storage
    {
    // ----- API methods --------------------------------------------

    /**
    * This method checks if a given key is currently stored in the backing
    * map described by the TableInfo object.
    *
    * @param tableInfo  the table info
    * @param oKey       the key to check for physical storage
    * 
    * @return true if the object exists in storage.
    */
    public boolean contains(TableInfo tableInfo, Object oKey);

    /**
    * This method is used to insert an object into the backing map
    * described by the TableInfo object.
    *
    * @param tableInfo the table info
    * @param oKey      the key to use to store an object
    * @param oValue    the value object to store
    * @param lVersion  the version timestamp for the data
    */
    public void write(TableInfo tableInfo, Object oKey, Object oValue, long lVersion);
    
    /**
    * This method is used to read an object from the backing map
    * described by the TableInfo object.
    *
    * @param tableInfo the table info
    * @param key       the key to retrieve
    * 
    * @return the data object contained in the cache
    */
    public Object read(TableInfo tableInfo, Object key);

    /**
    * This method is used to remove an object with the specified key
    * from the backing map based on the tableInfo.
    *
    * @param tableInfo the table info
    * @param key       the key to remove
    */
    public void remove(TableInfo tableInfo, Object key);

    /**
    * Removes a lock associated with a key from the supplied backing map.
    *
    * @param tableInfo the table info
    * @param oKey      the key
    */
    public void removeLock(TableInfo tableInfo, Object oKey);

    // ----- inner class NullValue -------------------------------------------

    /**
    * The NullValue class is a special PortableObject implementation
    * representing a null data value.
    */
    public static class NullValue
            implements Comparable, ExternalizableLite, PortableObject
        {
        /**
        * Generate a hash code for this object.
        *
        * @return the hash code value
        */
        public int hashCode()
            {
            // All instances are equal, so they must share one hash code.
            return 17;
            }

        /**
        * Compare this object to the passed object.
        *
        * @return true if the passed object is equal to this object
        */
        public boolean equals(Object other)
            {
            // An exact class match is required, so a subclass never equals a NullValue.
            return other != null && other.getClass() == NullValue.class;
            }

        /**
        * Compare this object to the passed NullValue; all NullValue
        * instances are equal.
        *
        * @return 0
        */
        public int compareTo(Object o)
            {
            // The cast throws ClassCastException for any argument that is not a NullValue. For a
            // NullValue the result is always 0.
            NullValue value = (NullValue) o;
            return 0;
            }

        /**
        * Deserialize the NullValue object from a PofReader.
        *
        * @param in  the PofReader used to read the value
        * 
        * @throws IOException  if an error occurs during deserialization
        */
        public void readExternal(PofReader in)
                throws IOException
            {
            }

        /**
        * Serialize the NullValue object to a PofWriter.
        *
        * @param out  the PofWriter used to write the value
        * 
        * @throws IOException  if an error occurs during serialization
        */
        public void writeExternal(PofWriter out)
                throws IOException
            {
            }

        /**
        * Deserialize the value state from the passed DataInput.
        *
        * @param in  the DataInput to read the value data from
        * 
        * @throws IOException  if an I/O error occurs
        */
        public void readExternal(DataInput in)
                throws IOException
            {
            }
        
        /**
        * Serialize the value to a DataOutput.
        *
        * @param out  the DataOutput to serialize the value to
        * 
        * @throws IOException  if an I/O error occurs while writing to the
        *                      stream
        */
        public void writeExternal(DataOutput out)
                throws IOException
            {
            }
        }

    // ----- data members ----------------------------------------------------

    /**
    * This is a single reused instance for the null data value.
    */
    public static final NullValue NIL = new NullValue();
    }
