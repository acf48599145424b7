/*
 * Carries one Operation between servers, along with a map of named bindings and a Results object.
 * Both wire forms, ExternalizableLite and POF, write the operation, bindings and results in that
 * order. The context is transient and appears in neither form, so a received message has a null
 * context until setContext is called.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A message is sent between servers involved in processing a request.
 *
 */
public class Message
        implements ExternalizableLite, PortableObject {

    // ----- fields ---------------------------------------------------------

    private transient Object m_ctx;

    /**
     * Created by the constructor and never replaced, so readExternal can fill it in place and
     * callers of getBindings share the live map.
     */
    private Map<String, Object> m_mapBindings;

    /**
     * Non-null after construction, but setResults or deserialization can replace it with null, and
     * OptimisticNamedCacheImpl.invoke rejects a reply in that state.
     */
    private Results m_results;

    private Operation m_operation;

    // ------ constructors ---------------------------------------------------

    public Message() {
        m_mapBindings = new HashMap<String, Object>();
        m_results = new Results();
    }

    public Message(Operation op) {
        this();
        m_operation = op;
    }

    // ----- accessors ------------------------------------------------------

    public void setOperation(Operation operation) {
        this.m_operation = operation;
    }
    
    public Operation getOperation() {
        return m_operation;
    }

    public void setContext(Object oCtx) {
        m_ctx = oCtx;
    }

    public Object getContext() {
        return m_ctx;
    }

    public void setResults(Results r) {
        m_results = r;
    }

    public Results getResults() {
        return m_results;
    }

    public void bind(String sName, Object oValue) {
        m_mapBindings.put(sName, oValue);
    }

    public Object getBinding(String sName) {
        return m_mapBindings.get(sName);
    }

    public Object removeBinding(String sName) {
        return m_mapBindings.remove(sName);
    }

    public void addBindings(Map<String, ?> mapBindings) {
        m_mapBindings.putAll(mapBindings);
    }

    public Map<String, Object> getBindings() {
        return m_mapBindings;
    }

    // ------ ExternalizableLite interface

    public void readExternal(DataInput in)
            throws IOException {
        m_operation = (Operation)ExternalizableHelper.readExternalizableLite(in);
        // Merges into the existing map rather than replacing it, which relies on the no-arg
        // constructor having created the HashMap first.
        ExternalizableHelper.readMap(in, m_mapBindings, null);
        // The read order must match writeExternal(DataOutput): operation, then bindings, then
        // results; otherwise the stream is read out of step.
        m_results = (Results)ExternalizableHelper.readExternalizableLite(in);
    }

    public void writeExternal(DataOutput out)
            throws IOException {
        ExternalizableHelper.writeExternalizableLite(out, getOperation());
        ExternalizableHelper.writeMap(out, m_mapBindings);
        ExternalizableHelper.writeExternalizableLite(out, getResults());
    }

    // ------ PortableObject interface

    public void readExternal(PofReader in)
            throws IOException {
        // POF indices 1, 2 and 3 must stay in step with writeExternal(PofWriter); renumbering one
        // side only breaks decoding of messages from other members.
        m_operation = (Operation)in.readObject(1);
        // As with the DataInput form, entries are added to the map made by the constructor.
        in.readMap(2, m_mapBindings);
        m_results = (Results)in.readObject(3);
    }

    public void writeExternal(PofWriter out)
            throws IOException {
        out.writeObject(1, getOperation());
        out.writeMap(2, m_mapBindings);
        out.writeObject(3, getResults());
    }
}
