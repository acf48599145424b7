/*
 * Base for processors that carry a transactional Message and an endpoint address into the cache. A
 * processor builds an inner Message around the entries it is given and hands it to the named
 * endpoint of the operation's service. Subclasses call getMessage(Set) to build the per-invocation
 * Message, then doProcess to dispatch it. Both fields must survive the trip, so they are written
 * in two formats: a plain stream and POF.
 */
package com.tangosol.coherence.transaction.internal.router;

import com.tangosol.coherence.transaction.internal.Endpoint;
import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.Results;
import com.tangosol.coherence.transaction.internal.ServiceContext;
import com.tangosol.coherence.transaction.internal.composition.CompositionManager;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Set;

public abstract class AbstractProcessor
        implements ExternalizableLite, PortableObject {
    /**
     * Parent message whose operation, results and bindings seed each inner Message; it stays null
     * after the no-argument constructor until readExternal runs.
     */
    private Message m_message;
    private String m_sEndpointAddress;

    /**
     * Lets subclasses offer the empty constructor that deserialization fills through readExternal.
     */
    protected AbstractProcessor() {
    }

    protected AbstractProcessor(Message msg, String sAddr) {
        m_message = msg;
        m_sEndpointAddress = sAddr;
    }

    /**
     * Delegates as the main processor of the Message.
     *
     * @param msg
     * @return Message
     */
    protected Message doProcess(Message msg) {
        Operation op = msg.getOperation();
        // need to get the ComposedEndpoint for this service
        // then find the endpoint for this address
        CompositionManager manager = ServiceContext.getContext(op.getServiceName()).getCompositionManager();
        Endpoint ep = manager.getEndpoint(m_sEndpointAddress);
        return ep.dispatch(msg);
    }

    protected Message getMessage() {
        return m_message;
    }

    /**
     * resets the context of the inner Message, but retains the results from the
     * parent message.
     * @param setEntries
     * @return new Message
     */
    protected Message getMessage(Set setEntries) {
        // The inner message keeps the parent's operation but takes the given entries as its
        // context. It gets a new Results object preloaded with the parent's results, so results
        // added downstream go to this object and not to the parent's one.
        Message msg = new Message(m_message.getOperation());
        Results results = new Results();

        results.combine(m_message.getResults());

        msg.setContext(setEntries);
        msg.setResults(results);
        msg.addBindings(m_message.getBindings());

        return msg;
    }

    protected String getEndpointAddress() {
        return m_sEndpointAddress;
    }

    // ----- serialization support
    /**
     * {@inheritDoc}
     */
    public void readExternal(DataInput in)
            throws IOException {
        // Reads must follow the order used by writeExternal(DataOutput): the message first, then
        // the address.
        m_message = (Message) ExternalizableHelper.readExternalizableLite(in);
        m_sEndpointAddress = (String) ExternalizableHelper.readObject(in);
    }

    /**
     * {@inheritDoc}
     */
    public void writeExternal(DataOutput out)
            throws IOException {
        ExternalizableHelper.writeExternalizableLite(out, m_message);
        ExternalizableHelper.writeObject(out, m_sEndpointAddress);
    }

    /**
     * {@inheritDoc}
     */
    public void readExternal(PofReader in)
            throws IOException {
        // POF index 1 holds the message and index 2 the address, matching
        // writeExternal(PofWriter).
        m_message = (Message) in.readObject(1);
        m_sEndpointAddress = in.readString(2);
    }

    /**
     * {@inheritDoc}
     */
    public void writeExternal(PofWriter out)
            throws IOException {
        out.writeObject(1, m_message);
        out.writeString(2, m_sEndpointAddress);
    }
}
