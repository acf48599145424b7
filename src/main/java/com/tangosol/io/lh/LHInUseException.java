package com.tangosol.io.lh;

/**
 * Exception that indicates that an LH file is open and so cannot be deleted.
 */
public class LHInUseException
    extends LHException
    {
    /**
     * Construct the exception.
     */
    public LHInUseException(String Name)
        {
        this.Name = Name;
        }

    /**
     * Return the error message.
     */
    public String getMessage()
        {
        // Only the name is shown; a null name gives "null is open.".
        return Name + " is open.";
        }

    /**
     * Return the error code.
     */
    public int getErrorCode()
        {
        return 105;
        }

    // the name of the file
    private String Name;
    }
