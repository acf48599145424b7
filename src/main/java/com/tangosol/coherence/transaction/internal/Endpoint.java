/*
 * Holds an address, an optional component fixed at construction and a router that may be set
 * later. dispatch chooses between them again on every call.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.internal.component.Component;
import com.tangosol.coherence.transaction.internal.router.Router;

/**
* A named stop of the pipeline: a router when it has one, else its component, else the message goes on unchanged.
*/
public class Endpoint
    {
    public Endpoint(String sAddress)
        {
        this(sAddress, null);
        }

    public Endpoint(String sAddress, Component component)
        {
        m_sAddress  = sAddress;
        m_component = component;
        }

    public String getAddress()
        {
        return m_sAddress;
        }

    public void setRouter(Router router)
        {
        m_router = router;
        }

    public Router getRouter()
        {
        return m_router;
        }

    public Message dispatch(Message msg)
        {
        // Both fields are read once into locals, so a router set by another thread can't change
        // between the null check and the call.
        Router    router    = m_router;
        Component component = m_component;
        return router != null ? router.route(msg)
             : component != null ? component.invoke(msg)
             : msg;
        }

    public String toString()
        {
        return "Endpoint(" + m_sAddress + ")";
        }

    private final String    m_sAddress;
    private final Component m_component;
    /**
     * Volatile so that a router set by one thread is seen by threads that are already dispatching.
     */
    private volatile Router m_router;
    }
