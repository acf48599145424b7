package com.tangosol.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

/**
 * An object that writes and reads its own state to and from a data stream (it needs a public
 * no-argument constructor).
 */
public interface ExternalizableLite
        extends Serializable
    {
    /**
     * Fields must be read in the order writeExternal writes them.
     */
    void readExternal(DataInput in)
            throws IOException;

    void writeExternal(DataOutput out)
            throws IOException;
    }
