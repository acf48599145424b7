package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * Runnable that the event dispatcher runs to deliver one event to the listeners that were
 * registered when it was raised.
 */
public class Grid$DispatchEvent
        extends    com.tangosol.coherence.component.Util
        implements Runnable
    {
    // ---- Fields declarations ----
    
    /**
     * Property Event
     *
     * The event.
     */
    private java.util.EventObject __m_Event;
    
    /**
     * Property Listeners
     *
     * The listeners to deliver it to.
     */
    private com.tangosol.util.Listeners __m_Listeners;
    
    // Default constructor
    public Grid$DispatchEvent()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Grid$DispatchEvent(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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

    // Accessor for the property "Event"
    public java.util.EventObject getEvent()
        {
        return __m_Event;
        }

    // Accessor for the property "Event"
    public void setEvent(java.util.EventObject oEvent)
        {
        __m_Event = oEvent;
        }

    // Accessor for the property "Listeners"
    public com.tangosol.util.Listeners getListeners()
        {
        return __m_Listeners;
        }

    // Accessor for the property "Listeners"
    public void setListeners(com.tangosol.util.Listeners oListeners)
        {
        __m_Listeners = oListeners;
        }

    // From interface: java.lang.Runnable
    public void run()
        {
        java.util.EventObject     evt         = getEvent();
        // getListeners() must not be null here, or the run fails before any listener is called.
        java.util.EventListener[] aListener   = getListeners().listeners();
        for (int i = 0; i < aListener.length; i++)
            {
            // With a MapEvent, each listener is cast to MapListener. A listener of another kind
            // throws ClassCastException, which is caught and traced below.
            try
                {
                // Only MemberEvent and MapEvent are delivered. An event of any other type passes
                // through the loop without reaching a listener.
                if (evt instanceof com.tangosol.net.MemberEvent)
                    {
                    ((com.tangosol.net.MemberEvent) evt).dispatch(aListener[i]);
                    }
                else if (evt instanceof com.tangosol.util.MapEvent)
                    {
                    ((com.tangosol.util.MapEvent) evt).dispatch((com.tangosol.util.MapListener) aListener[i]);
                    }
                }
            catch (RuntimeException e)
                {
                // A failing listener is only traced, so the remaining listeners still receive the
                // event. Errors are not caught and end the loop.
                _trace(e, "An exception occurred while dispatching " + evt + " to " + aListener[i] + ":");
                }
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            Class clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/service/Grid$DispatchEvent".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
