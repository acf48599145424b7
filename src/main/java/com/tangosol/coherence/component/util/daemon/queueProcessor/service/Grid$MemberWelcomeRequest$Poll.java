package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * The Poll of a MemberWelcomeRequest: once every other service member has answered (or left),
 * a service that is not yet accepting others starts (onServiceStarted).
 */
public class Grid$MemberWelcomeRequest$Poll
        extends    com.tangosol.coherence.component.net.Poll
    {
    // Default constructor
    public Grid$MemberWelcomeRequest$Poll()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Grid$MemberWelcomeRequest$Poll(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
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
        
        // signal the end of the initialization
        set_Constructed(true);
        }

    // Declared at the super level
    public void close()
        {
        // This is read before super.close() changes it, so a repeated close does not start the
        // service a second time.
        boolean fWasClosed = isClosed();
        
        super.close();
        
        Grid service = getService();
        // The service starts only if it exists, is still in SERVICE_STARTED and does not yet
        // accept others. A service that already accepts others, or is in another state, is left
        // alone.
        if (!fWasClosed && service != null && !service.isAcceptingOthers()
            && service.getServiceState() == Grid.SERVICE_STARTED)
            {
            service.onServiceStarted();
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            Class clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/Grid$MemberWelcomeRequest$Poll".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
