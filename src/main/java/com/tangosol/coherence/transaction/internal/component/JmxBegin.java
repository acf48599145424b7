package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.util.Base;

/**
 * A {@link Component} for binding time used in JMX calculations.
 */
public class JmxBegin
        implements Component {

    // ---- constants -----------------------------------------------------

    public static final String BEGIN_TIME = "jmx-begin";

    // ---- constructors --------------------------------------------------

    /**
     * Constructs a new {@link JmxBegin} instance.
     */
    public JmxBegin() {
    }

    // ---- Component interface -------------------------------------------

    /**
     * {@inheritDoc}
     */
    public Message invoke(final Message msg) {
        // Read and removed by JmxPutEnd. Both components must use the same message.
        msg.bind(BEGIN_TIME, Base.makeLong(System.currentTimeMillis()));
        return msg;
    }
}
