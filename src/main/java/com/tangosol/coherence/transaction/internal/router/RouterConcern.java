package com.tangosol.coherence.transaction.internal.router;

import com.tangosol.coherence.transaction.internal.Message;

/**
* One link of a router's chain.
*/
public interface RouterConcern
    {
    /**
     * Returns the message that the next link of the chain receives.
     */
    Message apply(Message msg);
    }
