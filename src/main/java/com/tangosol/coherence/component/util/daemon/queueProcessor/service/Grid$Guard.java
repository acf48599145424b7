package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * The Guardable of a Grid service (its Guard child): a guardian that misses the service's
 * heartbeat first interrupts the service thread, then stops the service.
 */
public class Grid$Guard
        extends    com.tangosol.coherence.component.Util
        implements com.tangosol.net.Guardable
    {
    // ---- Fields declarations ----
    
    /**
     * Property Context
     *
     * The context given by the guardian.
     */
    private volatile com.tangosol.net.Guardian.GuardContext __m_Context;
    
    // Default constructor
    public Grid$Guard()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Grid$Guard(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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

    //++ getter for autogen property _Module
    private com.tangosol.coherence.Component get_Module()
        {
        // the parent is the Grid service
        return this.get_Parent();
        }
    //-- getter for autogen property _Module

    // From interface: com.tangosol.net.Guardable
    public com.tangosol.net.Guardian.GuardContext getContext()
        {
        return __m_Context;
        }

    // From interface: com.tangosol.net.Guardable
    public void setContext(com.tangosol.net.Guardian.GuardContext context)
        {
        __m_Context = context;
        }

    // From interface: com.tangosol.net.Guardable
    public void recover()
        {
        Grid   service = (Grid) get_Module();
        Thread thread  = service.getThread();
        // Recovery only interrupts the service thread and does not stop the service. When there is
        // no thread, only the trace happens.
        _trace("Attempting recovery of " + this, 2);
        if (thread != null)
            {
            thread.interrupt();
            }
        }

    // From interface: com.tangosol.net.Guardable
    public void terminate()
        {
        Grid service = (Grid) get_Module();
        _trace("Terminating " + this, 1);
        // Termination stops the whole service, not just its thread.
        service.stop();
        }

    public String toString()
        {
        // This string appears in both traces above, so it names the guarded service rather than
        // this object.
        return "Guard{Service=" + ((Grid) get_Module()).getServiceName() + "}";
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            Class clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/Grid$Guard".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
