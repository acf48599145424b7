package com.tangosol.io.lh;

/**
* Operations on an open LH file.
*/
public interface LHFile
        {
    /**
     * Remove all Records from the file.
     */
    void clear()
            throws LHException;

    /**
    * Close the file.
    */
    void close()
            throws LHException;

    /**
    * Remove the Record with the specified Key from the file.
    */
    void deleteRecord(byte[] vKey)
            throws LHException;

    /**
    * Flush the file to disk.
    */
    void flush()
            throws LHException;

    /**
    * Return the name of the LH file.
    */
    String getFileName();

    /**
    * Return the group lock identifier.
    */
    int getGroupLockId();

    /**
    * Returns the RecordCount of the LH File.
    */
    int getRecordCount()
            throws LHException;

    /**
    * Lock the file.
    */
    boolean lockFile(boolean fShared)
            throws LHException;

    /**
    * Lock the specified group of the file.
    */
    boolean lockGroup(int nGroup, boolean fShared)
            throws LHException;

    /**
    * Lock the Record with the specified Key.
    *
    * fShared indicates a desired lock type, true for a shared lock.
    */
    boolean lockRecord(byte[] vKey, boolean fShared)
            throws LHException;

    /**
    * Read the Record with the specified Key.
    */
    byte[] readRecord(byte[] vKey)
            throws LHException;

    /**
    * Start a select over the records of the file.
    */
    LHSelect select()
            throws LHException;

    /**
    * Unlock the file.
    */
    void unlockFile()
            throws LHException;

    /**
    * Unlock the specified group of the file.
    */
    void unlockGroup(int nGroup)
            throws LHException;

    /**
     * Release the lock held on the Record with the specified Key.
     */
    void unlockRecord(byte[] vKey)
            throws LHException;

    /**
    * Update the Record with the specified Key.
    */
    byte[] updateRecord(byte[] vKey, byte[] vValue, boolean fDowngrade)
            throws LHException;

    /**
    * Write or overwrite the Record with the specified Key.
    */
    void writeRecord(byte[] vKey, byte[] vValue)
            throws LHException;
        }
