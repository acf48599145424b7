package com.tangosol.io.lh;

/**
 * Exception that indicates that a closed session or select was used.
 */
public class LHNotActiveException
    extends LHException
    {
    /**
     * Construct the exception.
     */
    public LHNotActiveException(String Kind)
        {
        // Kind is the name shown in the message, and JLHFile.CheckActive passes "LHFile".
        this.Kind = Kind;
        }

    /**
     * Return the error message.
     */
    public String getMessage()
        {
        return Kind + " is not active.";
        }

    /**
     * Return the error code.
     */
    public int getErrorCode()
        {
        return 101;
        }

    // what was used: "LHSession" or "LHSelect"
    private String Kind;
    }
