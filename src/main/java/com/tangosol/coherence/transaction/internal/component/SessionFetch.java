package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.Transaction;
import com.tangosol.coherence.transaction.internal.operation.Operation;

import java.util.Map;
import java.util.Set;

/**
 * A {@link Component} to fetch entries previously accessed in the
 * session and organize them in the {@link Message}'s
 * {@link com.tangosol.coherence.transaction.internal.Results Results} object
 * such that it can be written to the client's session.
 */
public class SessionFetch
        implements Component {

    public SessionFetch() {
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings({"unchecked"})
    public Message invoke(final Message msg) {
        Transaction tx = (Transaction) msg.getContext();
        Operation   op = msg.getOperation();
        // Client data is organized per table. If there is no map for this table, nothing is added.
        Map mapCacheValue = (Map) tx.getSession()
                                    .getClientData()
                                    .get(op.getTableName());
        if (mapCacheValue != null) {
            Set keys = op.getKeys();
            for (Object oKey : keys) {
                // containsKey is used so that keys stored with a null value are still copied into
                // the results.
                if (mapCacheValue.containsKey(oKey)) {
                    Object oValue = mapCacheValue.get(oKey);
                    msg.getResults().addClientData(oKey, oValue);
                }
            }
        }

        return msg;
    }
}
