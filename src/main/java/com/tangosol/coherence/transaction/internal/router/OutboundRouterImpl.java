/*
 * Router that runs the registered concerns in registration order, feeding each concern's output
 * message to the next.
 */
package com.tangosol.coherence.transaction.internal.router;

import com.tangosol.coherence.transaction.internal.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An implementation of the {@link com.tangosol.coherence.transaction.internal.router.Router} interface.
 */
public class OutboundRouterImpl
        implements Router {

    /**
     * To store the concerns.
     */
    private List m_listConcerns = new ArrayList();

    /**
     * @see Router#registerConcern(com.tangosol.coherence.transaction.internal.router.RouterConcern)
     */
    public void registerConcern(RouterConcern routerConcern) {
        m_listConcerns.add(routerConcern);
    }

    /**
     * @see Router#route(com.tangosol.coherence.transaction.internal.Message)
     */
    public Message route(Message msg) {
        // With no concerns, the input message is returned. A concern that returns a different
        // message replaces it for every later concern.
        for (Iterator iter = m_listConcerns.iterator(); iter.hasNext();) {
            msg = ((RouterConcern) iter.next()).apply(msg);
        }
        return msg;
    }
}
