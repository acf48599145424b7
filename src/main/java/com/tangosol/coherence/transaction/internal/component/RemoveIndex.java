package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.operation.RemoveIndexOperation;

/**
* Removes an index from the values table of the operation's table.
*/
public class RemoveIndex
        implements Component
    {
    public Message invoke(Message msg)
        {
        // Only remove-index operations may reach this step; any other operation fails the cast.
        RemoveIndexOperation op = (RemoveIndexOperation) msg.getOperation();
        op.getTable().removeIndex(op.getValueExtractor());
        return msg;
        }
    }
