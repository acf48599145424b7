package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
* TableInfoImpl is a simple implementation of TableInfo holding the
* service name and table name for a given table reference.
*
* @see com.tangosol.coherence.transaction.internal.storage.Storage
*/
public class TableInfoImpl
        implements TableInfo, ExternalizableLite, PortableObject
    {

    // ----- constructors ---------------------------------------------------

    /**
    * Default constructor (necessary for the ExternalizableLite interface).
    */
    public TableInfoImpl()
        {
        }

    /**
    * Construct a TableInfo object using the specified table and service name
    * pair. 
    *
    * @param sTable    the table name
    * @param sService  the service name
    */
    public TableInfoImpl(String sTable, String sService)
        {
        m_sTable = sTable;
        m_sService = sService;
        }
    
    // ----- TableInfo Methods  ---------------------------------------------

    /**
    * Get the name of the table represented by the information
    * in this interface.
    *
    * @return the table name
    */
    public String getTableName()
        {
        return m_sTable;
        }
    
    /**
    * Get the name of the service to which the table is associated.
    *
    * @return the service name
    */
    public String getServiceName()
        {
        return m_sService;
        }

    // ----- ExternalizableLite Methods -------------------------------------
        

    /**
    * {@inheritDoc}
    */
    public void readExternal(DataInput in)
            throws IOException
        {
        // The read order must mirror writeExternal: table first, then service.
        m_sTable = (String) ExternalizableHelper.readObject(in);
        m_sService = (String) ExternalizableHelper.readObject(in);
        }

    /**
    * {@inheritDoc}
    */
    public void writeExternal(DataOutput out)
            throws IOException
        {
        ExternalizableHelper.writeObject(out, m_sTable);
        ExternalizableHelper.writeObject(out, m_sService);
        }

    // ----- PortableObject Methods -----------------------------------------

    /**
    * {@inheritDoc}
    */
    public void readExternal(PofReader in)
            throws IOException
        {
        // The POF indices are 0 for the table and 1 for the service. They must match
        // writeExternal.
        m_sTable   = in.readString(0);
        m_sService = in.readString(1);
        }

    /**
    * {@inheritDoc}
    */
    public void writeExternal(PofWriter out)
            throws IOException
        {
        out.writeString(0, m_sTable);
        out.writeString(1, m_sService);
        }

    // ----- DataMembers ----------------------------------------------------

    /**
    * The string representation of the table name.
    */
    private String m_sTable;

    /**
    * The string representation of the service name.
    */
    private String m_sService;
    }
