/*
 * Base for operations that change table data. It keeps a key-to-value map alongside the key set
 * inherited from AbstractOperation, and appends that map to both serialized forms after the
 * superclass fields. Values arrive either as a whole map through setValues or one at a time for
 * the operation's single key through setValue. The operation reports itself as mutating and
 * deferrable, and it targets the natural-keys table.
 */
package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.net.NamedCache;
import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class AbstractMutatingOperation
        extends AbstractOperation
        implements MutatingOperation, ExternalizableLite, PortableObject
    {

    /**
     * Values to apply, keyed by key. Deserialization reads into this existing instance rather than
     * assigning a new map, so the initializer must have run before readExternal.
     */
    private Map m_mapValues = new HashMap();

    protected AbstractMutatingOperation()
        {
        }

    public AbstractMutatingOperation(String sServiceName)
        {
        super(sServiceName);
        }

    // ----- MutatingOperation implementation -------------------------------

    public void setValues(Map map)
        {
        // Replaces the map reference, so later setValue calls write into the caller's map.
        m_mapValues = map;
        }

    public Map getValues()
        {
        return m_mapValues;
        }

    public Set getKeys()
        {
        // Reports the keys of the values map, not the superclass key set filled by addKey, so the
        // two sets can differ.
        return m_mapValues.keySet();
        }

    public Set getKeys(String sTable)
        {
        // Returns the value keys only when sTable equals this operation's table name, otherwise
        // null; for table "a" and a call with "b", the result is null.
        return getTableName().equals(sTable)
                ? m_mapValues.keySet()
                : null;
        }

    public void setValue(Object oValue)
        {
        // getKey asserts that exactly one key was added, so addKey must have been called for a
        // single key first; after addKey("k"), setValue(v) stores k -> v.
        m_mapValues.put(getKey(), oValue);
        }

    public Object getValue(Object oKey)
        {
        return m_mapValues.get(oKey);
        }

    public boolean isMutating()
        {
        return true;
        }

    public NamedCache getTable()
        {
        return getSchema().getNaturalKeysTableByName(getTableName());
        }

    public boolean isDeferrable()
        {
        return true;
        }

    // ----- Operation implementation ---------------------------------------

    public boolean isA(int nId)
        {
        // Also matches id 0, so every mutating operation answers isA(0) as well as its own id and
        // -1.
        return super.isA(nId) || nId == 0;
        }

    // ----- ExternalizableLite ---------------------------------------------

    public void readExternal(DataInput in)
            throws IOException
        {
        super.readExternal(in);

        ExternalizableHelper.readMap(in, m_mapValues, null);
        }

    public void writeExternal(DataOutput out)
            throws IOException
        {
        super.writeExternal(out);

        ExternalizableHelper.writeMap(out, m_mapValues);
        }

    // ----- PortableObject -------------------------------------------------

    public void readExternal(PofReader in)
            throws IOException
        {
        super.readExternal(in);

        // POF index 10 follows the superclass indexes 1 to 7; a subclass must not reuse it.
        in.readMap(10, m_mapValues);
        }

    public void writeExternal(PofWriter out)
            throws IOException
        {
        super.writeExternal(out);

        out.writeMap(10, m_mapValues);
        }
    }
