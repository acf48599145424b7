package com.tangosol.io.lh;

/**
 * Exception that indicates that an LH file does not exist.
 */
public class LHFileNotFoundException
    extends LHException
    {
    /**
     * Construct the exception.
     */
    public LHFileNotFoundException(String Name)
        {
        this.Name = Name;
        }

    /**
     * Return the error message.
     */
    public String getMessage()
        {
        // A null name gives "null does not exist.".
        return Name + " does not exist.";
        }

    /**
     * Return the error code.
     */
    public int getErrorCode()
        {
        return 103;
        }

    // the name of the file
    private String Name;
    }
