package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.InvocableMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Base for operations that run an EntryProcessor; they count as mutating and are never deferred or
 * batched.
 */
public abstract class InvokeOperation
        extends AbstractOperation
    {

    // ----- constructors ---------------------------------------------------

    /**
     * Default constructor (necessary for ExternalizableLite)
     */
    protected InvokeOperation()
        {
        }

    /**
     * Construct InvokeOperation objects with a specified service name.
     *
     * @param sServiceName  the service upon which this operation operates
     */
    protected InvokeOperation(String sServiceName)
        {
        super(sServiceName);
        }


    // ----- Operation interface --------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDeferrable()
        {
        // An entry processor's result is needed at once and it may change entries, so it cannot be
        // batched like PutAllOperation.
        return false;
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isMutating()
        {
        // Any processor may change entries, so every invoke is treated as mutating whatever the
        // processor actually does.
        return true;
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getId()
        {
        return ID;
        }

    // ----- AbstractOperation methods --------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isA(int nId)
        {
        // Subclasses return their own id from getId, so this check keeps them recognisable as
        // invoke operations.
        return super.isA(nId) || nId == ID;
        }


    // ----- ExternalizableLite interface -----------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(DataInput in) throws IOException
        {
        super.readExternal(in);
        // The fields must be read in the same order writeExternal writes them: superclass state
        // first, then the processor.
        m_entryProcessor = (InvocableMap.EntryProcessor) ExternalizableHelper.readObject(in);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(DataOutput out) throws IOException
        {
        super.writeExternal(out);
        ExternalizableHelper.writeObject(out, m_entryProcessor);
        }


    // ----- PortableObject interface ---------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(PofReader in) throws IOException
        {
        super.readExternal(in);
        // POF index 10 must match writeExternal and must not clash with any index the superclass
        // uses.
        m_entryProcessor = (InvocableMap.EntryProcessor) in.readObject(10);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(PofWriter out) throws IOException
        {
        super.writeExternal(out);
        out.writeObject(10, m_entryProcessor);
        }


    // ----- properties -----------------------------------------------------

    /**
     * Obtain the EntryProcessor object this InvokeOperation is intended to run.
     *
     * @return the EntryProcessor object this InvokeOperation is intended to run
     */
    public InvocableMap.EntryProcessor getEntryProcessor()
        {
        return m_entryProcessor;
        }

    /**
     * Set the EntryProcessor object this InvokeOperation is intended to run.
     *
     * @param entryProcessor  the EntryProcessor object this InvokeOperation is
     *                        intended to run
     */
    public void setEntryProcessor(InvocableMap.EntryProcessor entryProcessor)
        {
        m_entryProcessor = entryProcessor;
        }


    // ----- constants ------------------------------------------------------

    /**
     * ID of POF-based Operation object.
     */
    public static final int ID = 30;


    // ----- data members --------------------------------------------------

    /**
     * EntryProcessor that is to be executed.
     */
    private InvocableMap.EntryProcessor m_entryProcessor;
    }
