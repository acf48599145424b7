package com.tangosol.coherence.component.net.message;

/**
 * The result codes of a response: the request succeeded, failed (the response carries the
 * exception), or is to be sent again (the member no longer or not yet owns the resource).
 */
public class SimpleResponse
        extends com.tangosol.coherence.component.net.Message
    {
    // ---- Fields declarations ----

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILURE = 1;
    public static final int RESULT_RETRY   = 3;

    // Default constructor
    public SimpleResponse()
        {
        // Passes fInit true so that a response made with no arguments is fully initialized.
        this(null, null, true);
        }

    // Initializing constructor
    public SimpleResponse(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // The superclass gets false so that initialization runs only once, from here.
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return SimpleResponse.class;
        }
    //-- Java CLASS
    }
