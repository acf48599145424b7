package com.tangosol.engarde;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

/**
 * An abstract archive reader.
 */
public interface ApplicationReader
    {
    /**
    * Close this application.
    */
    public void close();
    
    /**
    * Returns an Enumeration of the entries in the application.
    * The entries are guaranteed to be returned in the order in
    * which they are placed in the archive.
    *
    * @return an Enumeration of the entries
    */
    public Enumeration entries();

    /**
    * Retrieve an ApplicationReader capable of accessing the contents of a
    * contained archive.
    * 
    * Once the application uses this method to retrieve a sub-application, a
    * reference should be retained by the application to ensure that the returned
    * reader isn't prematurely closed on garbage collection.  Likewise, a
    * sub-application and its parent application can be closed independently.
    * 
    * If the entry does not exist in the application, an exception occurs.
    * If the entry is a directory, not a file, an exception occurs.
    * If the entry exists but is not an archive, an exception occurs.
    * If the archive is not readable or is not of a supported archive type, an exception occurs.
    *
    * @param sName  the name of the entry to be extracted (must not be empty or null)
    * @return an ApplicationReader corresponding to the archive specified by the given name
    *
    * 
    * @throws IOException if the file format is corrupt or if the specified archive
    *         is not a valid or supported archive
    */
    public ApplicationReader extractApplication(String sName)
            throws IOException;
    
    /**
    * Getter for the ApplicationEntry corresponding to the specified name.
    * <p>
    * If the entry does not exist within this application, one of the following
    * values is returned:
    * <ol>
    * <li>A null
    * <li>An IOException may be thrown
    * </ol>
    * <p>
    * If an IOException occurs while reading the data, an IOException may be deferred
    * until a read operation occurs.
    *
    * @param sName  the name of the desired entry
    * @return an ApplicationEntry with the specified name, or null if there is
    *         no entry corresponding to that name
    */
    public ApplicationEntry getEntry(String sName);
    
    /**
    * Get an input stream for reading the data associated with a particular
    * entry in this application.
    *
    * @param appentry  the desired entry
    * @return the input stream
    */
    public InputStream getInputStream(ApplicationEntry appentry)
            throws IOException;
    }
