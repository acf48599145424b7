package com.tangosol.io.lh;

import java.util.Properties;

/**
 * Lh session.
 */
public interface LHSession
        {
    /**
    * Returns the host the Session is running on.
    */
    String GetHostName();

    /**
    * Returns the serial number the Session is running with.
    */
    String GetSerialNumber();

    /**
    * Close the session.
    */
    void close()
            throws LHException;

    /**
    * Create a new LH file.  The properties are implementation specific.
    */
    void createFile(String sFileName, Properties fileParms)
            throws LHException;

    /**
    * Delete an LH file.
    */
    void deleteFile(String sFileName)
            throws LHException;

    /**
    * Flush the open files of the session to disk.
    */
    void flush()
            throws LHException;

    /**
    * Open the named LH file in this session.
    */
    LHFile openFile(String sFileName, Properties fileParms)
            throws LHException;

    /**
     * Release every lock held by this session.
     */
    void unlockAll()
            throws LHException;
        }
