package com.tangosol.io.pof;

import java.io.IOException;

/**
 * An object that writes and reads its state as indexed properties through a PofWriter/PofReader.
 */
public interface PortableObject
    {
    /**
     * Must read the same indexes, in the same order, that writeExternal writes.
     */
    void readExternal(PofReader in)
            throws IOException;

    void writeExternal(PofWriter out)
            throws IOException;
    }
