package com.tangosol.io.lh;

/**
 * Exception that indicates that the maximum number of users has been exceeded.
 */
public class LHMaximumUsersException
    extends LHException
    {
    /**
     * Construct an empty maximum-users exception.
     */
    public LHMaximumUsersException()
        {
        // A null serial number makes getMessage give the generic text without the limit.
        this.SerialNumber  = null;
        this.iMaximumUsers = -1;
        }

    /**
     * Construct a maximum-users exception.
     */
    public LHMaximumUsersException(String SerialNumber, int iMaximumUsers)
        {
        this.SerialNumber  = SerialNumber;
        this.iMaximumUsers = iMaximumUsers;
        }    

    /**
     * Return the error message.
     */
    public String getMessage()
        {
        // iMaximumUsers appears only when a serial number was given.
        return SerialNumber == null ?
               "Maximum number of users exceeded." :
               "Maximum number of users (" + iMaximumUsers +
               ") for serial number \"" + SerialNumber + "\" exceeded.";
        }

    /**
     * Return the error code.
     */
    public int getErrorCode()
        {
        // Fixed code 1022 for this condition.
        return 1022;
        }

    // the serial number (if non-null):
    private String  SerialNumber;

    // the associated maximum number of users
    private int     iMaximumUsers;
    }
