/*
 * Closes the timing of a put that JmxBegin started. It takes the bound begin time, then adds one
 * put and its elapsed milliseconds to the statistics of the operation's table, looked up by table
 * name and the schema's service.
 */
package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.storage.JmxStats;
import com.tangosol.coherence.transaction.internal.storage.JmxTableStats;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;

/**
 * A {@link Component} capturing JMX stats for put()s.
 */
public class JmxPutEnd
        implements Component {

    /**
     * Constructs a new {@link JmxPutEnd} instance.
     */
    public JmxPutEnd() {
    }

    /**
     * {@inheritDoc}
     */
    public Message invoke(final Message msg) {
        Operation op = msg.getOperation();
        JmxStats stats =
                LocalMemberState.getMemberState(op.getServiceName()).getJmxStats();
        JmxTableStats tableStats =
                stats.getTableStats(op.getTableName(), op.getSchema().getService());
        // Removing the binding stops it from reaching later stages; if JmxBegin did not run,
        // unboxing the null result throws NullPointerException.
        long lBeginMillis = (Long) msg.removeBinding(JmxBegin.BEGIN_TIME);
        tableStats.incrementTotalPuts();
        tableStats.incrementTotalPutMillis(System.currentTimeMillis() - lBeginMillis);
        return msg;
    }
}
