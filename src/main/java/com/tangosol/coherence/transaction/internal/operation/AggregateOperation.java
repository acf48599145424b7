/*
 * Describes an aggregation over a table's values table and holds the EntryAggregator to run. When
 * that aggregator is parallel-aware, the operation exposes itself through getParallelAggregator so
 * that partial results can be combined by aggregateResults; otherwise that method returns null. It
 * is not deferrable, uses id 41, and serializes the aggregator after the superclass fields in both
 * formats.
 */
package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.net.NamedCache;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.InvocableMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;

/**
 * AggregateOperation is an Operation that aggregates values from
 * a table.
 *
 */
public class AggregateOperation
        extends AbstractOperation
        implements ParallelAggregatorOperation
    {

    /**
     * Returned by getId, so both isA(41) and isA(-1) match.
     */
    public static final int    ID = 41;
    public static final Object AGGREGATE_KEY   = "AGGREGATE_KEY";

    private InvocableMap.EntryAggregator m_entryAggregator;


    /**
     * Construct an AggregateOperation
     */
    public AggregateOperation()
        {
        }

    /**
     * Construct an AggregateOperation
     *
     * @param sServiceName the service for this operation
     */
    public AggregateOperation(String sServiceName)
        {
        super(sServiceName);
        }

    // ----- Operation implementation ---------------------------------------

    public boolean isDeferrable()
        {
        return false;
        }

    public NamedCache getTable()
        {
        return getSchema().getValuesTableByName(getTableName());
        }

    // ----- AggregateOperation functionality -------------------------------

    public InvocableMap.EntryAggregator getEntryAggregator()
        {
        return m_entryAggregator;
        }

    @Override
    public int getId()
        {
        return ID;
        }

    public void setEntryAggregator(InvocableMap.EntryAggregator entryAggregator)
        {
        m_entryAggregator = entryAggregator;
        }

    // ----- ParallelAggregatorOperation implementation ---------------------

    public Object aggregateResults(Collection collResults)
        {
        // Casts without a check, so it should be called only after getParallelAggregator has
        // returned non-null. Otherwise a ClassCastException follows, or a NullPointerException
        // when no aggregator was set.
        return ((InvocableMap.ParallelAwareAggregator) m_entryAggregator).aggregateResults(collResults);
        }

    public ParallelAggregatorOperation getParallelAggregator()
        {
        // Returns this operation itself rather than a new object, and the caller then invokes
        // aggregateResults on it. A null aggregator fails the instanceof test and yields null.
        return m_entryAggregator instanceof InvocableMap.ParallelAwareAggregator
                ? this
                : null;
        }

    // ----- ExternalizableLite ---------------------------------------------

    public void readExternal(DataInput in)
            throws IOException
        {
        super.readExternal(in);

        // Read in the same position it is written, directly after the superclass fields.
        m_entryAggregator = (InvocableMap.EntryAggregator) ExternalizableHelper.readObject(in);
        }

    public void writeExternal(DataOutput out)
            throws IOException
        {
        super.writeExternal(out);

        ExternalizableHelper.writeObject(out, m_entryAggregator);
        }

    // ----- PortableObject -------------------------------------------------

    public void readExternal(PofReader in)
            throws IOException
        {
        super.readExternal(in);

        // Index 10 follows the superclass indexes 1 to 7.
        m_entryAggregator = (InvocableMap.EntryAggregator) in.readObject(10);
        }

    public void writeExternal(PofWriter out)
            throws IOException
        {
        super.writeExternal(out);

        // Index 10 must match the index read in readExternal.
        out.writeObject(10, m_entryAggregator);
        }
    }
