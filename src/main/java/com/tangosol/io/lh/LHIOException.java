package com.tangosol.io.lh;

/**
 * Exception that indicates that an I/O error occurred on an LH file.
 */
public class LHIOException
    extends LHException
    {
    /**
     * Construct an I/O exception without group or frame.
     */
    public LHIOException(String Name, boolean overflow,
            String operation, String description)
        {
        this.Name        = Name;
        this.overflow    = overflow;
        this.operation   = operation;
        // With group and frame at -1, getMessage leaves both out of the message.
        this.group       = -1;
        this.frame       = -1;
        this.description = description;
        }

    /**
     * Construct an I/O exception for a group.
     */
    public LHIOException(String Name, boolean overflow,
            int group, String operation, String description)
        {
        this.Name        = Name;
        this.overflow    = overflow;
        this.operation   = operation;
        this.group       = group;
        this.frame       = -1;
        this.description = description;
        }

    /**
     * Construct an I/O exception.
     */
    public LHIOException(String Name, boolean overflow,
            String operation, int group, int nFrame, String description)
        {
        this.Name        = Name;
        this.overflow    = overflow;
        this.operation   = operation;
        this.group       = group;
        this.frame       = nFrame;
        this.description = description;
        }

    /**
     * Return the error message.
     */
    public String getMessage()
        {
        // Name must not be null here: StringBuffer(String) throws NullPointerException on null.
        StringBuffer sb = new StringBuffer(Name);
        sb.append(", " + (overflow ? "Overflow" : "Primary") + " file");
        sb.append(", " + operation);
        // Group and frame are each shown only when not -1, so a caller should pass -1 for an
        // unknown value, never 0.
        if (group != -1)
            {
            sb.append(", Group " + group);
            }
        if (frame != -1)
            {
            sb.append(", Frame " + frame);
            }
        sb.append(": " + description);
        return sb.toString();
        }

    /**
     * Return the error code.
     */
    public int getErrorCode()
        {
        // Always 0; this exception carries no specific error code.
        return 0;
        }

    /**
     * Return the group number.
     */
    public int getGroup()
        {
        return group;
        }

    // the name of the file
    private String  Name;

    // the group number, or -1 for none
    private int     group;

    // the frame number, or -1 for none
    private int     frame;

    // file type: false = primary, true = overflow
    private boolean overflow;

    // the operation
    private String  operation;

    // the error description
    private String  description;
    }
