/*
 * Reads the table's stats from this member's state and counts the get, adding its elapsed time
 * only when a start time was bound.
 */
package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.storage.JmxTableStats;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;

/**
* Counts a get and its time, from the start JmxBegin bound.
*/
public class JmxGetEnd
        implements Component
    {
    public Message invoke(Message msg)
        {
        Operation     op    = msg.getOperation();
        JmxTableStats stats = LocalMemberState.getMemberState(op.getServiceName()).getJmxStats()
                .getTableStats(op.getTableName(), op.getSchema().getService());
        // Removing the binding adds the time at most once per binding. When no start was bound,
        // lBegin is null and only the count rises. A start at 1000 read at 1012 adds 12 ms.
        Long lBegin = (Long) msg.removeBinding(JmxBegin.BEGIN_TIME);
        stats.incrementTotalGets();
        if (lBegin != null)
            {
            stats.incrementTotalGetMillis(System.currentTimeMillis() - lBegin);
            }
        return msg;
        }
    }
