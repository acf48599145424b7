package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.Transaction;
import com.tangosol.coherence.transaction.internal.operation.Operation;

import java.util.Set;

/**
* Gives a commit or rollback the keys its transaction wrote in the operation's table.
*/
public class SyncSyntheticKeys
        implements Component
    {
    public Message invoke(Message msg)
        {
        Operation op = msg.getOperation();
        // The context must be the Transaction. Keys are kept per table, so only the keys of this
        // operation's table are added.
        Set setKeys = ((Transaction) msg.getContext()).getSession().getSyntheticKeyMap().get(op.getTableName());
        op.addKeys(setKeys);
        return msg;
        }
    }
