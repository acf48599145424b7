package com.tangosol.coherence.transaction.internal.component;

import com.tangosol.coherence.transaction.internal.Endpoint;
import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.Results;
import com.tangosol.coherence.transaction.internal.ServiceContext;
import com.tangosol.coherence.transaction.internal.operation.InvokeOperation;
import com.tangosol.coherence.transaction.internal.operation.InvokeUpdateOperation;
import com.tangosol.coherence.transaction.internal.operation.Operation;
import com.tangosol.coherence.transaction.internal.operation.UpdateOperation;
import com.tangosol.coherence.transaction.internal.storage.LocalMemberState;
import com.tangosol.coherence.transaction.internal.storage.Storage;
import com.tangosol.io.Serializer;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.ValueUpdater;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * An abstract {@link Component} implementation responsible for
 * invoking an {@link InvocableMap.EntryProcessor} against the storage layer.
 */
public abstract class AbstractStorageInvoke
        implements Component {

    // ---- data members --------------------------------------------------

    private InvokeOperation m_operation;

    // ---- constructors --------------------------------------------------

    /**
     * Constructs a new {@link AbstractStorageInvoke} instance.
     */
    public AbstractStorageInvoke() {
    }

    // ---- Component interface -------------------------------------------


    /**
     * {@inheritDoc}
     */
    @SuppressWarnings({"unchecked", "RedundantCast"})
    public Message invoke(Message msg) {
        // Stored in a field so that the dispatchWrite method of EntryProxy can read the service,
        // table and xid. A shared instance running two invokes at once would mix up their
        // operations.
        InvokeOperation op = (InvokeOperation) msg.getOperation();
        m_operation = op;

        Results              results = msg.getResults();
        Set                  setEntries = obtainEntrySet(msg);

        // make the bound write version the member's current write version
        Long ver = (Long) msg.getBinding("write-version");
        LocalMemberState.getMemberState(op.getServiceName())
                        .setCurrentWriteVersion(ver);

        // execute through the entryset
        InvocableMap.EntryProcessor processor = op.getEntryProcessor();

        // A single entry goes through process and its result is stored under its key. Two or more
        // entries go through processAll. An empty set runs the processor not at all.
        if (setEntries.size() == 1) {
            InvocableMap.Entry entry = (InvocableMap.Entry) setEntries.iterator().next();
            results.put(entry.getKey(), processor.process(entry));
        } else if (setEntries.size() > 1) {
            results.putAll(processor.processAll(setEntries));
        }

        // for each changed entry, capture it
        for (Object setEntry : setEntries) {
            // Every element of the set must be an EntryProxy; any other entry type throws
            // ClassCastException here.
            EntryProxy entry = (EntryProxy) setEntry;
            // Only entries marked as updated are captured. A setValue with an equal value leaves
            // the flag unset, unless update() was used.
            if (entry.isUpdated()) {
                results.addInvokeData(entry.getKey(), entry.getValue());
            }
        }

        return msg;
    }

    // ---- helper methods ------------------------------------------------

    /**
     * Returns the currently executing {@link InvokeOperation}.
     *
     * @return the currently executing {@link InvokeOperation}
     */
    protected InvokeOperation getOperation() {
        return m_operation;
    }

    /**
     * Creates a new {@link EntryProxy} instance.
     *
     * @param entry           underlying {@link Map.Entry} being wrapped
     * @param valueEntry      value entry
     * @param oValue          value associated with the {@link Map.Entry}
     * @param serializer      the {@link Serializer} in use
     * @param context         the {@link BackingMapManagerContext} to use
     * @param fPresent        <code>true</code>if the {@link Map.Entry} is present in
     *                        the underlying {@link Map}
     * @param msg             the current {@link Message} being processed
     *
     * @return a new {@link EntryProxy} instance
     */
    protected EntryProxy createEntryProxy(final Map.Entry          entry,
                                          final InvocableMap.Entry valueEntry,
                                          final Object           oValue,
                                          final Serializer       serializer,
                                          BackingMapManagerContext context,
                                          final boolean          fPresent,
                                          final Message          msg) {
        // An override can return a subclass. The value given here becomes the starting value that
        // getValue and extract see.
        return new EntryProxy(entry, valueEntry, oValue, serializer, context, fPresent, msg);
    }

    /**
     * Returns the {@link java.util.Set} of entries to be processed
     * by the {@link InvokeOperation}.
     *
     * @param msg the {@link Message} being processed
     *
     * @return the {@link java.util.Set} of entries to be processed
     * by the {@link InvokeOperation}
     */
    @SuppressWarnings({"unchecked", "RedundantCast"})
    protected abstract Set obtainEntrySet(Message msg);

    // ---- inner class: EntryProxy ---------------------------------------

    /**
     * Wraps an entry instance to track updates made
     * via an {@link InvocableMap.EntryProcessor}
     */
    protected class EntryProxy
            implements BinaryEntry {

        private boolean      m_fUpdated = false;
        private Object       m_oValue;
        /**
         * The key is turned into a Binary once, in the constructor, because getBinaryKey is called
         * repeatedly and the key cannot change.
         */
        private final Map.Entry          m_entry;
        private final InvocableMap.Entry m_valueEntry;
        private boolean      m_fPresent;
        private Message      m_msg;
        private final Serializer m_serializer;
        private final BackingMapManagerContext m_context;
        private final Binary m_binaryKey;

        // ---- constructors ----------------------------------------------

        EntryProxy(final Map.Entry          entry,
                   final InvocableMap.Entry valueEntry,
                   final Object           oValue,
                   final Serializer       serializer,
                   final BackingMapManagerContext context,
                   final boolean          fPresent,
                   final Message          msg) {
            m_oValue = oValue;
            m_entry = entry;
            m_valueEntry = valueEntry;
            m_fPresent = fPresent;
            m_msg = msg;
            m_serializer = serializer;
            m_context = context;
            m_binaryKey = (Binary) m_context.getKeyToInternalConverter().convert(m_entry.getKey());
        }

        // ---- Entry interface -------------------------------------------

         public Object getKey() {
            return m_entry.getKey();
        }

        public Object getValue() {
            return m_oValue;
        }

        /**
         * Returns the value held before the write, even when the write was sent to the value
         * entry.
         */
        public Object setValue(final Object oValue) {
            Object oldValue = m_oValue;
            setValue(oValue, false);
            return oldValue;
        }

        // ---- InvocableMap.Entry interface ------------------------------

        public void setValue(Object oValue, boolean synthetic) {

            // hook up to the value entry, if it is available
            if (m_valueEntry != null) {
                // When a value entry is present, the write is sent to it, and this proxy keeps its
                // own value, updated flag and presence unchanged.
                m_valueEntry.setValue(oValue, synthetic);
            } else {
                // The write is dispatched before local state changes. If dispatch throws, the
                // proxy still shows the old value and is not marked updated.
                dispatchWrite(oValue);
                // oValue must not be null, or equals throws NullPointerException. remove() passes
                // Storage.NIL rather than null for this reason.
                m_fUpdated = m_fUpdated || !(oValue.equals(m_oValue));
                m_oValue = oValue;
                m_fPresent = true;
            }
        }

        /**
         * {@inheritDoc}
         */
        @SuppressWarnings({"unchecked", "RedundantCast"})
        public void update(final ValueUpdater updater, final Object oValue) {
            // The updater changes the current value object in place, and that same object is then
            // written back. The object must be mutable for the change to take effect.
            Object oTarget = m_oValue;
            updater.update(oTarget, oValue);
            setValue(oTarget, false);
            // Forces the updated flag. The change is in place, so setValue's equals check would
            // compare the object against itself and see no change.
            m_fUpdated = true;
        }

        /**
         * {@inheritDoc}
         */
        public boolean isPresent() {
            return m_fPresent;
        }

        /**
         * {@inheritDoc}
         */
        public void remove(final boolean fSynthetic) {
            // Removal is a write of Storage.NIL, so isPresent still returns true after remove.
            setValue(Storage.NIL, fSynthetic);
        }

        /**
         * {@inheritDoc}
         */
        @SuppressWarnings({"unchecked", "RedundantCast"})
        public Object extract(final ValueExtractor valueExtractor) {
            return valueExtractor.extract(m_oValue);
        }

        // ---- BinaryEntry interface -------------------------------------

        /**
         * {@inheritDoc}
         */
        public Binary getBinaryKey() {
            return m_binaryKey;
        }

        /**
         * {@inheritDoc}
         */
        public Binary getBinaryValue() {
            // Converted on every call, so the result reflects the latest value set through this
            // proxy.
            return (Binary) getContext().getValueToInternalConverter().convert(m_oValue);
        }

        /**
         * {@inheritDoc}
         */
        public Serializer getSerializer() {
            return m_serializer;
        }

        /**
         * {@inheritDoc}
         */
        public BackingMapManagerContext getContext() {
            return m_context;
        }

        /**
         * {@inheritDoc}
         */
        public void updateBinaryValue(final Binary binary) {
            // A null binary means removal, following the BinaryEntry convention.
            if (binary == null) {
                remove(false);
            } else {
                setValue(getContext().getValueFromInternalConverter().convert(binary));
            }
        }

        /**
         * {@inheritDoc}
         */
        public Object getOriginalValue() {
            throw new UnsupportedOperationException();
        }

        /**
         * {@inheritDoc}
         */
        public Binary getOriginalBinaryValue() {
            throw new UnsupportedOperationException();
        }

        /**
         * {@inheritDoc}
         */
        public Map getBackingMap() {
            throw new UnsupportedOperationException();
        }

        // ---- inner interface -------------------------------------------

        /**
         * Returns <code>true</code> if the underlying {@link java.util.Map.Entry}
         * has been updated.
         *
         * @return <code>true</code> if the underlying {@link java.util.Map.Entry}
         *         has been updated
         */
        public boolean isUpdated() {
            return m_fUpdated;
        }

        // ---- private helper standard -----------------------------------

        @SuppressWarnings({"unchecked", "RedundantCast"})
        private Message dispatchWrite(final Object oValue) {

            // shared
            String              sService = m_operation.getServiceName();
            // Builds a one-key update under the same table and xid as the invoke. It is sent
            // through the storage.write endpoint, so each entry write goes through the normal
            // write pipeline.
            Operation           op = m_operation;
            UpdateOperation     updateOp = new InvokeUpdateOperation(sService);
            Message             msg;

            // configure
            updateOp.setTableName(op.getTableName());
            updateOp.addKey(m_entry.getKey());
            updateOp.setValue(oValue);
            updateOp.setXid(op.getXid());

            // message
            msg = new Message();
            msg.setOperation(updateOp);
            // The context holds only this entry, so the write pipeline works on exactly one key.
            msg.setContext(Collections.singleton(m_entry));
            // Results and bindings come from the outer message, so write errors and the
            // write-version binding are shared with the invoke.
            msg.setResults(m_msg.getResults());
            msg.addBindings(m_msg.getBindings());

            // write
            ServiceContext context = ServiceContext.getContext(sService);
            Endpoint       ep = context.getCompositionManager()
                                       .getEndpoint("storage.write");
            return ep.dispatch(msg);
        }
    }
}
