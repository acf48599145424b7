package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.operation.AddIndexOperation;
import com.tangosol.net.NamedCache;

/**
 * A {@link Component} for adding a {@link com.tangosol.util.ValueExtractor} index
 * to a transaction table.
 */
public class AddIndex
        implements Component {

    /**
     * Constructs a new {@link AddIndex} instance.
     */
    public AddIndex() {
    }

    /**
     * {@inheritDoc}
     */
    public Message invoke(final Message msg) {
        // Adds the index directly to the table cache returned by the operation. There is no
        // transactional isolation and nothing to roll back.
        AddIndexOperation operation = (AddIndexOperation) msg.getOperation();
        NamedCache        cache = operation.getTable();
        cache.addIndex(operation.getValueExtractor(), operation.isOrdered(), operation.getComparator());
        return msg;
    }
}
