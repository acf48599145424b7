package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * The service senior's answer to a ConfigRequest, sent after the change was published.
 */
public class Grid$ConfigResponse
        extends    Grid$Acknowledgement
    {
    // Default constructor
    public Grid$ConfigResponse()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Grid$ConfigResponse(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // False stops Acknowledgement's constructor from running __init. That call would dispatch
        // to this override and run it twice.
        super(sName, compParent, false);
        
        if (fInit)
            {
            __init();
            }
        }

    // Main initializer
    public void __init()
        {
        // private initialization
        __initPrivate();
        
        // property initialization
        try
            {
            // The type is set only here, because the Acknowledgement initializer never runs, so
            // this reply is told apart from a plain Acknowledgement.
            setMessageType(4);
            }
        catch (java.lang.Exception e)
            {
            throw new com.tangosol.util.WrapperException(e);
            }
        
        // signal the end of the initialization
        set_Constructed(true);
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            Class clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/Grid$ConfigResponse".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
