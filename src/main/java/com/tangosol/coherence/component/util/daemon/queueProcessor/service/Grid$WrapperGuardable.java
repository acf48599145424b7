package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * Wraps a Guardable guarded by (or belonging to) this service: the context is the wrapped
 * one's, and a late heartbeat is handed to this service's ServiceFailurePolicy (without one,
 * to the wrapped Guardable itself).
 */
public class Grid$WrapperGuardable
        extends    com.tangosol.coherence.component.Util
        implements com.tangosol.net.Guardable
    {
    // ---- Fields declarations ----
    
    /**
     * Property Guardable
     *
     * The wrapped Guardable.
     */
    private com.tangosol.net.Guardable __m_Guardable;
    
    // Default constructor
    public Grid$WrapperGuardable()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Grid$WrapperGuardable(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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

    // Accessor for the property "Guardable"
    public com.tangosol.net.Guardable getGuardable()
        {
        return __m_Guardable;
        }

    // Accessor for the property "Guardable"
    public void setGuardable(com.tangosol.net.Guardable oGuardable)
        {
        __m_Guardable = oGuardable;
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
        // getContext and setContext only delegate; the Guardable must be set first, or a
        // NullPointerException follows.
        return getGuardable().getContext();
        }

    // From interface: com.tangosol.net.Guardable
    public void setContext(com.tangosol.net.Guardian.GuardContext context)
        {
        getGuardable().setContext(context);
        }

    // From interface: com.tangosol.net.Guardable
    public void recover()
        {
        // The parent must be the Grid service. The policy is read on every call, so a policy set
        // after wrapping still applies.
        Grid                                service = (Grid) get_Module();
        com.tangosol.net.ServiceFailurePolicy policy  = service.getServiceFailurePolicy();
        // Without a policy the wrapped Guardable recovers itself.
        if (policy == null)
            {
            getGuardable().recover();
            }
        else
            {
            // With a policy, the policy alone decides and is given the service as well; the
            // wrapped recover is not called from here.
            policy.onGuardableRecovery(getGuardable(), service);
            }
        }

    // From interface: com.tangosol.net.Guardable
    public void terminate()
        {
        // Same rule as recover: the parent must be the Grid, and the policy is read on each call.
        Grid                                service = (Grid) get_Module();
        com.tangosol.net.ServiceFailurePolicy policy  = service.getServiceFailurePolicy();
        if (policy == null)
            {
            // Without a policy the wrapped Guardable terminates itself; with one, only the policy
            // is called.
            getGuardable().terminate();
            }
        else
            {
            policy.onGuardableTerminate(getGuardable(), service);
            }
        }

    public String toString()
        {
        return "WrapperGuardable{" + getGuardable() + "}";
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            Class clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/Grid$WrapperGuardable".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
