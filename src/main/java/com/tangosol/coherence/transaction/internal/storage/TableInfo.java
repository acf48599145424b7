package com.tangosol.coherence.transaction.internal.storage;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PortableObject;

/**
* TableInfo is a simple interface for retrieving the fully qualified service
* name and table name for a given table reference.
*
* @see com.tangosol.coherence.transaction.internal.storage.Storage
*/
public interface TableInfo
        extends ExternalizableLite, PortableObject
    {
    /**
    * Get the name of the table represented by the information
    * in this interface.
    *
    * @return the table name
    */
    public String getTableName();
    
    /**
    * Get the name of the service to which the table is associated.
    *
    * @return the service name
    */
    public String getServiceName();
    }
