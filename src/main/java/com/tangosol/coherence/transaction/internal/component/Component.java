package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;

/**
* One step of the pipeline: takes a message and returns the message for the next step.
*/
public interface Component
    {
    /**
     * Returns the message the next step gets. The steps shown return msg itself.
     */
    Message invoke(Message msg);
    }
