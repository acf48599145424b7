package com.tangosol.io.lh;

/**
 * Exception that indicates that a record is stored in a group other than the one its key hashes
 * to: the file does not match the hash function.
 */
public class LHGroupCalculationException
    extends LHException
    {
    /**
     * Construct the exception for a group.
     */
    public LHGroupCalculationException(String Name, int Group)
        {
        // No key is known, so the message ends at the group number.
        this(Name, Group, null);
        }

    /**
     * Construct the exception for the group that a key was looked for in.
     */
    public LHGroupCalculationException(String Name, int Group, byte[] Key)
        {
        this.Name  = Name;
        this.Group = Group;
        this.Key   = Key;
        }

    /**
     * Return the error message.
     */
    public String getMessage()
        {
        // Only the key's length is shown, never its bytes. Group 12 with a 16-byte key ends "group
        // 12 holds a record that hashes elsewhere (key of 16 bytes).".
        return Name + ": group " + Group + " holds a record that hashes elsewhere" +
               (Key == null ? "." : " (key of " + Key.length + " bytes).");
        }

    /**
     * Return the error code.
     */
    public int getErrorCode()
        {
        return 107;
        }

    // the name of the file
    private String Name;

    // the group
    private int    Group;

    // the key looked for, if any
    private byte[] Key;
    }
