/*
 * A basic registry entry that holds a name, an id and the registry that owns it. An id of -1 means
 * unassigned until onRegister supplies one. The registry link is set when the entry is registered
 * and cleared when it is unregistered.
 */
package com.tangosol.util.registry;

public class SimpleEntry
        implements FlatRegistry.Entry
    {
    protected SimpleEntry()
        {
        }

    public SimpleEntry(int nId, String sName)
        {
        assert(nId >= 0 && sName != null);
        setId(nId);
        setName(sName);
        }

    public SimpleEntry(String sName)
        {
        assert(sName != null);
        setName(sName);
        }

    public int getId()
        {
        return m_nId;
        }

    public String getName()
        {
        return m_sName;
        }

    public void onRegister(FlatRegistry reg, int nId)
        {
        assert reg != null && getRegistry() == null;
        // A name-only entry keeps -1 and takes the id passed in. A preset id must equal that id,
        // though this is checked only when assertions are on.
        assert nId >= 0 && (getId() == nId || getId() == -1);

        setRegistry(reg);

        int nIdOrig = getId();
        if (nIdOrig == -1)
            {
            setId(nId);
            }
        }

    public void onUnregister(FlatRegistry reg)
        {
        assert reg != null && getRegistry() == reg;

        setRegistry(null);
        }

    protected void setId(int nId)
        {
        m_nId = nId;
        }

    protected void setName(String sName)
        {
        m_sName = sName;
        }

    protected FlatRegistry getRegistry()
        {
        return m_reg;
        }

    protected void setRegistry(FlatRegistry reg)
        {
        m_reg = reg;
        }

    private FlatRegistry m_reg;

    private String m_sName;

    /**
     * -1 marks an unassigned id; the name-only and protected constructors leave it at -1.
     */
    private int m_nId = -1;

    }
