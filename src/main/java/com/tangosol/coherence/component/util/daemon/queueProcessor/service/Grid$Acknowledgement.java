package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * Reply that carries nothing but its arrival: the Poll of the request it answers counts the
 * sender as having answered.
 */
public class Grid$Acknowledgement
        extends    com.tangosol.coherence.component.net.Message
    {
    // Default constructor
    public Grid$Acknowledgement()
        {
        // Passing true makes a plain construction fully initialized, its message type included.
        this(null, null, true);
        }

    // Initializing constructor
    public Grid$Acknowledgement(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // False keeps the superclass constructor from running __init. Because __init is
        // overridden, that call would dispatch here and run a second time.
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
            setMessageType(1);
            }
        catch (java.lang.Exception e)
            {
            throw new com.tangosol.util.WrapperException(e);
            }
        
        // signal the end of the initialization
        set_Constructed(true);
        }

    /**
     * Address this reply to the sender of the request and to the request's Poll.
     */
    public void respondTo(com.tangosol.coherence.component.net.Message msgRequest)
        {
        setToMember(msgRequest.getFromMember());
        // Only a RequestMessage carries a Poll id. A reply to any other message is addressed to
        // its sender alone, with no Poll to count it.
        if (msgRequest instanceof com.tangosol.coherence.component.net.message.RequestMessage)
            {
            setToPollId(((com.tangosol.coherence.component.net.message.RequestMessage) msgRequest).getFromPollId());
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            Class clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/Grid$Acknowledgement".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            // The checked lookup failure becomes an Error, so callers need not declare it.
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
