package com.tangosol.io.lh;

/**
 * Exception that indicates a group format error in an LH file.
 */
public class LHGroupFormatException
    extends LHException
    {
    /**
     * Construct a file format exception.
     */
    public LHGroupFormatException(String Name,
            int group, boolean overflow, int frame, int index,
            String description)
        {
        // Frame and index locate the error within one frame of the group; an index of -1 leaves
        // the offset out of the message.
        this.Name        = Name;
        this.group       = group;
        this.overflow    = overflow;
        this.frame       = frame;
        this.index       = index;
        this.description = description;
        }

    /**
     * Construct a whole file format exception.
     */
    public LHGroupFormatException(String Name,
            int group, boolean overflow, String description)
        {
        // Frame and index are set to -1, which getMessage reads as an error in the whole file
        // rather than in one frame.
        this.Name        = Name;
        this.group       = group;
        this.overflow    = overflow;
        this.frame       = -1;
        this.index       = -1;
        this.description = description;
        }

    /**
     * Return the error message.
     */
    public String getMessage()
        {
        // Example: name "A", group 3, overflow, frame 5, index 12 gives "A, Group 3, Overflow
        // Frame 5, Offset 12: " followed by the description.
        StringBuffer sb = new StringBuffer();
        if (Name != null)
            {
            sb.append(Name + ", ");
            }
        sb.append("Group " + group + ", "
                + (overflow ? "Overflow" : "Primary"));
        // A frame of -1 marks a whole file error, so only " File, " is added and any index is
        // ignored.
        if (frame == -1)
            {
            sb.append(" File, ");
            }
        else
            {
            sb.append(" Frame " + frame);
            if (index != -1)
                {
                sb.append(", Offset " + index);
                }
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

    // the name of the file
    private String  Name;

    // the group
    private int    group;

    // file type: false = primary, true = overflow
    private boolean overflow;

    /**
     * Frame within the group, or -1 for a whole file error.
     */
    private int    frame;

    /**
     * Offset within the frame, or -1 when not known.
     */
    private int    index;

    /**
     * Free text appended after the location.
     */
    private String description;
    }
