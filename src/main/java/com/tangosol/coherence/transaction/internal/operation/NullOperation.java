package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.net.NamedCache;

import java.io.DataInput;
import java.io.DataOutput;

/**
* Stands in for the operation of a message that only carries results back.
*/
public class NullOperation
        extends AbstractOperation
    {
    public NullOperation()
        {
        }

    /**
     * There is no table, so nothing that works through getTable applies to this operation.
     */
    public NamedCache getTable()
        {
        return null;
        }

    public boolean isDeferrable()
        {
        return false;
        }

    /**
    * It carries nothing.
    */
    public void readExternal(DataInput in)
        {
        }

    /**
     * Writes nothing, which matches readExternal, so the serialized form is empty.
     */
    public void writeExternal(DataOutput out)
        {
        }
    }
