package com.tangosol.io.lh;

/**
 * Exception that indicates that an LH file exists where it must not, or could not be deleted; the message names the file or says what failed.
 */
public class LHFileFoundException
    extends LHException
    {
    /**
     * Construct the exception.
     */
    public LHFileFoundException(String Message)
        {
        // This is either a file name or a whole message, and getMessage returns it unchanged.
        this.Message = Message;
        }

    /**
     * Return the error message.
     */
    public String getMessage()
        {
        return Message;
        }

    /**
     * Return the error code.
     */
    public int getErrorCode()
        {
        return 104;
        }

    // the file name, or the whole message
    private String Message;
    }
