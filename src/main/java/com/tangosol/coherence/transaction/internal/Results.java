/*
 * Carries the outcome of a transactional operation across the wire. It holds client-visible data,
 * updated-cache data, session data (a partition version plus synthetic keys per table and natural
 * key) and an optional RuntimeException. The class itself acts as a Map whose operations all go to
 * the client-data map. Partial results are merged with combine, then applyToSession turns the
 * session data into a commit version and recorded XidSyntheticKeys on a Transaction. Both
 * ExternalizableLite and POF forms are written, and the POF form stores the exception as
 * Java-serialized bytes.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.internal.storage.SyntheticKey;
import com.tangosol.coherence.transaction.internal.storage.XidSyntheticKey;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.util.ExternalizableHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Results
        implements Map, ExternalizableLite, PortableObject
{
    public Results()
    {
        m_mapClientData        = new HashMap();
        m_mapUpdatedCacheData  = new HashMap();
        m_sessionData = new SessionData();
    }

    /**
     * Rethrows the stored exception, if any, instead of returning data. The plain Map methods
     * below do not check it.
     */
    public Map getClientData()
    {
        RuntimeException ex = getException();

        if (ex != null)
            {
            throw ex;
            }

        return m_mapClientData;
    }

    /**
     * True only when a synthetic key was recorded for this natural key under this table.
     */
    public boolean wasRowModified(String sTable, Object oNatKey)
    {
        return getSessionData().containsKey(sTable, oNatKey);
    }

    /**
     * Goes through put, so it writes the same client-data map that the Map view exposes.
     */
    public void addClientData(Object oKey, Object oVal)
    {
        put(oKey, oVal);
    }

    public void addClientData(Map mapVals)
    {
        putAll(mapVals);
    }

    /**
     * The partition version defaults to -1, and applyToSession commits at this value plus one.
     */
    public void setPartitionVersion(long lVersion)
    {
        m_sessionData.setPartitionVersion(lVersion);
    }

    public void addSyntheticKey(String sTable, Object natKey, Object synKey)
    {
        m_sessionData.addSyntheticKey(sTable, natKey, synKey);
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map getInvokeData()
    {
        return m_mapUpdatedCacheData;
    }

    public void addInvokeData(Object oKey, Object oVal)
    {
        m_mapUpdatedCacheData.put(oKey, oVal);
    }

    public void applyToSession(Transaction tx)
    {
        m_sessionData.applyToSession(tx);
    }

    public SessionData getSessionData()
    {
        return m_sessionData;
    }

    public void setException(RuntimeException e)
    {
        m_exception = e;
    }

    public RuntimeException getException()
    {
        return m_exception;
    }

    public boolean hasError()
    {
        return m_exception != null;
    }

    /**
     * Every Map method below reads or writes only the client-data map. The invoke data, session
     * data and exception are not visible through them.
     */
    public int size()
    {
        return m_mapClientData.size();
    }

    public boolean isEmpty()
    {
        return m_mapClientData.isEmpty();
    }


    public boolean containsKey(Object oKey)
    {
        return m_mapClientData.containsKey(oKey);
    }

    public boolean containsValue(Object oVal)
    {
        return m_mapClientData.containsValue(oVal);
    }

    public Object get(Object oKey)
    {
        return m_mapClientData.get(oKey);
    }

    public Object put(Object oKey, Object oVal)
    {
        return m_mapClientData.put(oKey, oVal);
    }

    public Object remove(Object oKey)
    {
        return m_mapClientData.remove(oKey);
    }

    public void putAll(Map map)
    {
        m_mapClientData.putAll(map);
    }

    public void clear()
    {
        m_mapClientData.clear();
    }

    public Set keySet()
    {
        return m_mapClientData.keySet();
    }

    public Collection values()
    {
        return m_mapClientData.values();
    }

    public Set entrySet()
    {
        return m_mapClientData.entrySet();
    }

    /**
     * Reads into the existing maps, in the exact order that writeExternal(DataOutput) writes them.
     */
    public void readExternal(DataInput in)
            throws IOException
    {
        ExternalizableHelper.readMap(in, m_mapClientData, null);
        ExternalizableHelper.readMap(in, m_mapUpdatedCacheData, null);

        m_sessionData.m_lPartitionVersion = ExternalizableHelper.readLong(in);
        ExternalizableHelper.readMap(in, m_sessionData.m_mapSynKeys, null);

        // Cast back to RuntimeException, because only that type is stored by setException.
        m_exception = (RuntimeException) ExternalizableHelper.readObject(in);
    }

    public void writeExternal(DataOutput out)
            throws IOException
    {
        ExternalizableHelper.writeMap(out, m_mapClientData);
        ExternalizableHelper.writeMap(out, m_mapUpdatedCacheData);

        // write out session data
        ExternalizableHelper.writeLong(out, m_sessionData.m_lPartitionVersion);
        ExternalizableHelper.writeMap(out, m_sessionData.m_mapSynKeys);

        ExternalizableHelper.writeObject(out, m_exception);
    }

    /**
     * POF indices are 1 client data, 2 invoke data, 3 partition version, 4 synthetic keys and 5
     * exception bytes.
     */
    public void readExternal(PofReader in)
            throws IOException
    {
        in.readMap(1, m_mapClientData);
        in.readMap(2, m_mapUpdatedCacheData);

        // read session data
        m_sessionData.m_lPartitionVersion = in.readLong(3);
        in.readMap(4, m_sessionData.m_mapSynKeys);

        // the exception is stored as Java-serialized bytes
        byte[] b = in.readByteArray(5);
        // A null byte array means no exception was sent, and m_exception stays as it was.
        if (b != null)
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(b);
            ObjectInputStream ois = new ObjectInputStream(bais);
            try
            {
                m_exception = (RuntimeException) ois.readObject();
            }
            catch (ClassNotFoundException e)
            {
                // A missing exception class is reported as an IOException, so the failure surfaces
                // from deserialization.
                throw new IOException("Unable to de-serialize Exception: " + e);
            }
        }
    }

    public void writeExternal(PofWriter out)
            throws IOException
    {
        out.writeMap(1, m_mapClientData);
        out.writeMap(2, m_mapUpdatedCacheData);

        // write out session data
        out.writeLong(3, m_sessionData.getPartitionVersion());
        out.writeMap(4, m_sessionData.m_mapSynKeys);

        // the exception is stored as Java-serialized bytes
        if (m_exception == null)
        {
            // Writes null so the reader can tell that there is no exception.
            out.writeByteArray(5, null);
        }
        else
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oas = new ObjectOutputStream(baos);
            oas.writeObject(m_exception);
            oas.close();
            out.writeByteArray(5, baos.toByteArray());
        }
    }

    /**
     * Merges another result into this one and returns this. Later values win for duplicate client
     * or invoke keys. The partition version becomes the maximum of the two, for example max(5, 7)
     * = 7. An error in other replaces any error already held here.
     */
    public Results combine(Results other)
    {
        if (other != null)
        {
            if (other.m_mapClientData != null)
            {
                m_mapClientData.putAll(other.m_mapClientData);
            }

            if (other.m_mapUpdatedCacheData != null)
            {
                m_mapUpdatedCacheData.putAll(other.m_mapUpdatedCacheData);
            }

            // Keys are merged table by table, so natural keys from both results survive under the
            // same table.
            for (Iterator iter = other.getSessionData().m_mapSynKeys.entrySet().iterator(); iter.hasNext(); )
            {
                Map.Entry entry = (Map.Entry) iter.next();
                String sTable = (String) entry.getKey();
                Map map = (Map) entry.getValue();

                // add synthetic keys for given table
                m_sessionData.addSyntheticKeys(sTable, map);
            }

            // keep the highest known partition version
            m_sessionData.setPartitionVersion(Math.max(getSessionData().getPartitionVersion(),
                    other.getSessionData().getPartitionVersion()));

            if (other.hasError())
            {
                m_exception = other.getException();
            }
        }

        return this;
    }


    /**
     * Inner class that keeps, per table, a map from natural key to synthetic key, plus the highest
     * partition version seen. The add methods synchronize on that map.
     */
    public class SessionData
    {
        public SessionData()
        {
            m_mapSynKeys = new HashMap();
        }

        public void addSyntheticKey(String sTable, Object oNatKey, Object oSynKey)
        {
            synchronized (m_mapSynKeys)
            {
                Map map = (Map) m_mapSynKeys.get(sTable);

                // A table's inner map is created on its first key.
                if (map == null)
                {
                    map = new HashMap();
                    m_mapSynKeys.put(sTable, map);
                }

                map.put(oNatKey, oSynKey);
            }
        }

        public void addSyntheticKeys(String sTable, Map mapKeys)
        {
            synchronized (m_mapSynKeys)
            {
                Map map = (Map) m_mapSynKeys.get(sTable);

                // For a new table, the caller's map is stored as it is, and later adds for that
                // table go into that same map.
                if (map == null)
                {
                    m_mapSynKeys.put(sTable, mapKeys);
                }
                else
                {
                    map.putAll(mapKeys);
                }
            }
        }

        public void setPartitionVersion(long lVersion)
        {
            m_lPartitionVersion = lVersion;
        }

        public long getPartitionVersion()
        {
            return m_lPartitionVersion;
        }

        /**
         * Sets the commit version to partition version + 1, so an unset version of -1 gives 0 and
         * version 7 gives 8. It then wraps every synthetic key with the transaction's xid and
         * records it per table in the session.
         */
        public void applyToSession(Transaction tx)
        {
            tx.setCommitVersion(getPartitionVersion() + 1);

            for (Iterator iter = m_mapSynKeys.entrySet().iterator(); iter.hasNext(); )
            {
                Map.Entry entry = (Map.Entry) iter.next();
                String sTable = (String) entry.getKey();
                Map mapNatSynKeys = (Map) entry.getValue();

                Collection synKeys = mapNatSynKeys.values();
                Set<XidSyntheticKey> xidSynKeys = new HashSet<XidSyntheticKey>(synKeys.size());

                for (Iterator synKeyIterator = synKeys.iterator(); synKeyIterator.hasNext(); )
                {
                    // The stored values must be SyntheticKey instances, or this cast fails.
                    xidSynKeys.add(new XidSyntheticKey(
                            (SyntheticKey) synKeyIterator.next(), tx.getXid()));
                }

                tx.getSession().recordSyntheticKeys(sTable, xidSynKeys);
            }
        }

        /**
         * False when the table has no map yet, as well as when the key is absent from it.
         */
        private boolean containsKey(String sTable, Object oNatKey)
        {
            Map map = (Map) m_mapSynKeys.get(sTable);
            return (map != null) && (map.containsKey(oNatKey));
        }

        private long m_lPartitionVersion = -1;

        private Map m_mapSynKeys;
    }

    private RuntimeException m_exception;

    private Map m_mapClientData;
    private Map m_mapUpdatedCacheData;

    private SessionData m_sessionData;
}
