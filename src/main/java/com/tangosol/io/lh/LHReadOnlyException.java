package com.tangosol.io.lh;

/**
 * Exception that indicates that a write operation was attempted with read
 * only access.
 */
public class LHReadOnlyException
    extends LHException
    {
    /**
     * Construct a read only exception.
     */
    public LHReadOnlyException(String Name)
        {
        this.Name = Name;
        }

    /**
     * Return the error message.
     */
    public String getMessage()
        {
        // A null name gives the generic message.
        return Name == null ?
               "Read only access." :
               Name + " has read only access.";
        }

    /**
     * Return the error code.
     */
    public int getErrorCode()
        {
        // Fixed code 102 for a write attempt under read only access.
        return 102;
        }

    // the name of the file (if non-null)
    private String Name;
    }
