package com.tangosol.io.lh;

/**
 * Exception that indicates that no record has the given key.
 */
public class LHRecordNotFoundException
    extends LHException
    {
    /**
     * Construct the exception.
     */
    public LHRecordNotFoundException(String Name)
        {
        this.Name = Name;
        }

    /**
     * Return the error message.
     */
    public String getMessage()
        {
        // Only the file name is shown, never the key.
        return Name + " has no record with that key.";
        }

    /**
     * Return the error code.
     */
    public int getErrorCode()
        {
        return 106;
        }

    // the name of the file
    private String Name;
    }
