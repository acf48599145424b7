package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.coherence.transaction.internal.Message;
import com.tangosol.coherence.transaction.internal.Transaction;
import com.tangosol.coherence.transaction.internal.storage.Session;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.net.NamedCache;
import com.tangosol.util.Base;
import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Counts entries by aggregating in parallel, adjusted by the synthetic keys the current
 * transaction has inserted or deleted.
 */
public class SizeOperation
        extends AbstractOperation
        implements ParallelAggregatorOperation
    {

    // ----- constructors ---------------------------------------------------

    /**
     * Default constructor (necessary for ExternalizableLite)
     */
    public SizeOperation()
        {
        }

    /**
     * Construct SizeOperation objects with a specified service name.
     *
     * @param sServiceName  the service upon which this operation operates
     */
    public SizeOperation(String sServiceName)
        {
        super(sServiceName);
        }

    /**
     * @param message  the message containing the context (Transaction)
     */
    @Override
    public void initialize(Message message)
        {
        // The message context must be a Transaction, or this cast throws ClassCastException.
        Transaction tx = (Transaction) message.getContext();
        Session session = tx.getSession();
        // Need to load synthetic keys for this table and set on this operation
        setCurrentXidSynKeys((Set) session.getSyntheticKeyMap().get(getTableName()));
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDeferrable()
        {
        // The caller needs the count at once, so size is never deferred.
        return false;
        }

    // ----- Operation interface --------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public NamedCache getTable()
        {
        return getSchema().getValuesTableByName(getTableName());
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getId()
        {
        return ID;
        }


    // ----- ParallelAggregatorOperation methods ----------------------------

    @Override
    public ParallelAggregatorOperation getParallelAggregator()
        {
        // The operation acts as its own aggregator, so the partial counts and the final sum use
        // the same object.
        return this;
        }

    /**
     * Adds the per-partition counts into one total, for example 3, 0 and 5 give 8.
     */
    @Override
    public Object aggregateResults(Collection collResults)
        {
        // The sum is an int and can overflow on very large totals; each element must be an
        // Integer, or the cast throws.
        int c = 0;
        for (Iterator iter = collResults.iterator(); iter.hasNext();)
            {
            c += ((Integer) iter.next()).intValue();
            }
        return Base.makeInteger(c);
        }


    // ----- Accessors ------------------------------------------------------

    /**
     * Set the set of synthetic keys for the current transaction for this
     * table.
     *
     * @param currentXidSynKeys  set of currently locked synthetic keys
     */
    public void setCurrentXidSynKeys(Set currentXidSynKeys)
        {
        // A null from the session map is replaced by an empty set, so getCurrentXidSynKeys never
        // returns null.
        m_currentXidSynKeys = currentXidSynKeys == null ? new HashSet() : currentXidSynKeys;
        }

    /**
     * Obtain the set of synthetic keys for the current transaction for this
     * table. These are the synthetic keys that have been inserted or deleted.
     *
     * @return set of currently locked synthetic keys
     */
    public Set getCurrentXidSynKeys()
        {
        return m_currentXidSynKeys;
        }

    // ----- ExternalizableLite interface -----------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(DataInput in) throws IOException
        {
        super.readExternal(in);
        // A new set is made before reading, so keys from an earlier state are not merged in.
        ExternalizableHelper.readCollection(in, m_currentXidSynKeys = new HashSet(), null);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(DataOutput out) throws IOException
        {
        super.writeExternal(out);
        ExternalizableHelper.writeCollection(out, m_currentXidSynKeys);
        }


    // ----- PortableObject interface ---------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(PofReader in) throws IOException
        {
        super.readExternal(in);
        // Reads into the existing set, so that set must not be null and must accept additions.
        in.readCollection(7, m_currentXidSynKeys);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(PofWriter out) throws IOException
        {
        super.writeExternal(out);
        // POF index 7 must match readExternal and must not clash with an index used by the
        // superclass.
        out.writeCollection(7, m_currentXidSynKeys);
        }


    // ----- constants ------------------------------------------------------

    /**
     * ID of POF-based Operation object.
     */
    public static final int ID = 53;


    // ----- data members ---------------------------------------------------

    /**
     * Set of synthetic keys in the current transaction.
     */
    private Set m_currentXidSynKeys = new HashSet();
    }
