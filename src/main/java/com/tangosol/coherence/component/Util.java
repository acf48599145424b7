package com.tangosol.coherence.component;

/**
 * Base of the util components.
 */
public abstract class Util
        extends com.tangosol.coherence.Component
    {
    // Initializing constructor
    public Util(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // Passing false defers __init until this class's fields are set; it then runs once, here
        // or in the subclass.
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return Util.class;
        }
    //-- Java CLASS
    }
