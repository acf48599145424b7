package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;

/**
* Lets the operation take what it needs from the message before it is sent (the version and keys its filter checks).
*/
public class OperationInitializer
        implements Component
    {
    public Message invoke(Message msg)
        {
        // Must run before the dispatch, because here the operation copies what it needs out of the
        // message.
        msg.getOperation().initialize(msg);
        return msg;
        }
    }
