package com.tangosol.io.lh;

/**
 * A cursor over the keys, or the records, of an LH file.
 */
public interface LHSelect
        {
    /**
     * Return the next element, or null past the end.
     */
    byte[] readNext()
            throws LHException;

    /**
     * Release the cursor.
     */
    void close()
            throws LHException;
        }
