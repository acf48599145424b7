/*
 * Runnable that hands one stored event to each listener in a stored Listeners set; setEvent and
 * setListeners must be called before run. run treats the event as a ConnectionEvent, gets the
 * listener array from the Listeners, and dispatches the event to each listener in array order.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

/**
 * Runnable that the event dispatcher runs to deliver one ConnectionEvent to the listeners that
 * were registered when it was raised.
 */
public class Peer$DispatchEvent
        extends    com.tangosol.coherence.component.Util
        implements Runnable
    {
    // ---- Fields declarations ----

    private java.util.EventObject      __m_Event;
    private com.tangosol.util.Listeners __m_Listeners;

    // Default constructor
    public Peer$DispatchEvent()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Peer$DispatchEvent(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public java.util.EventObject getEvent()
        {
        return __m_Event;
        }

    public void setEvent(java.util.EventObject evt)
        {
        __m_Event = evt;
        }

    public com.tangosol.util.Listeners getListeners()
        {
        return __m_Listeners;
        }

    public void setListeners(com.tangosol.util.Listeners listeners)
        {
        __m_Listeners = listeners;
        }

    // From interface: java.lang.Runnable
    public void run()
        {
        // This cast means run only works with a ConnectionEvent; any other EventObject given to
        // setEvent fails here with a ClassCastException before any listener is called.
        com.tangosol.net.messaging.ConnectionEvent evt = (com.tangosol.net.messaging.ConnectionEvent) getEvent();
        java.util.EventListener[] aListener = getListeners().listeners();
        for (int i = 0; i < aListener.length; i++)
            {
            // The try sits inside the loop, so a RuntimeException from one listener is traced and
            // delivery still goes on to the listeners after it; an Error is not caught and ends
            // the loop.
            try
                {
                evt.dispatch(aListener[i]);
                }
            catch (RuntimeException e)
                {
                _trace(e, "An exception occurred while dispatching " + evt + " to " + aListener[i] + ":");
                }
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return Peer$DispatchEvent.class;
        }
    //-- Java CLASS
    }
