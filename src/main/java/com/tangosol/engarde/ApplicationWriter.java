package com.tangosol.engarde;

import java.io.IOException;

/**
 * An abstract archive stream writer.
 */
public interface ApplicationWriter
    {
    /**
    * Close this application.
    */
    public void close();

    /**
    * Begins writing a new application entry.  This implicitly closes the
    * current entry if one exists.
    *
    * @param appentry  the entry information
    *
    * @return an ApplicationEntry for the new entry
    *
    * @throws IOException  thrown if an I/O exception occurs
    */
    public ApplicationEntry createEntry(ApplicationEntry appentry)
            throws IOException;

    /**
    * Begins writing a new application entry.  This implicitly closes the
    * current entry if one exists.
    *
    * @param sName  name of the entry
    *
    * @return an ApplicationEntry for the new entry
    *
    * @throws IOException  thrown if an I/O exception occurs
    */
    public ApplicationEntry createEntry(String sName)
            throws IOException;

    /**
    * Closes the current entry.  If another entry is created, it will be at the
    * next index position.  Terminating an Application does not
    * require closing the final entry.
    *
    * @throws IOException  thrown if there is an I/O error
    */
    public void closeEntry()
            throws IOException;

    /**
    * Writes a block of bytes to the current entry, blocking as necessary
    * until the write operation is complete.
    *
    * @param ab   byte[] to write data from
    * @param ofs  the start offset of the data
    * @param cb   the number of bytes to write from the byte[] to the stream
    *
    * @throws IOException  thrown if there is an I/O error
    */
    public void writeEntryData(byte[] ab, int ofs, int cb)
            throws IOException;
    }
