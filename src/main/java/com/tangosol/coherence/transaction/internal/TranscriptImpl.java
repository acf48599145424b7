/*
 * Keeps a transaction's operations in an ArrayList in the order they are added, and derives the
 * set of tables touched by mutating operations by scanning that list on each call.
 */
package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.internal.operation.Operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TranscriptImpl
        implements Transcript
    {
    // ----- Transcript implementation --------------------------------------

    /**
     * {@inheritDoc}
     */
    public void addOperation(Operation op)
        {
        m_listOp.add(op);
        }

    /**
     * {@inheritDoc}
     */
    public void addOperations(Collection ops)
        {
        m_listOp.addAll(ops);
        }

    /**
     * {@inheritDoc}
     */
    public List getOperations()
        {
        // Returns the live list, so changes made by a caller alter the transcript itself.
        return m_listOp;
        }

    /**
     * {@inheritDoc}
     */
    public Set getModifiedTables()
        {
        Set setTables = new HashSet<>();

        for (Iterator iter = getOperations().iterator(); iter.hasNext();)
            {
            Operation op = (Operation) iter.next();

            // Non-mutating operations are skipped, and each table appears once however many writes
            // hit it; an empty transcript gives an empty set.
            if (op.isMutating())
                {
                setTables.add(op.getTableName());
                }
            }

        return setTables;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The list of Operations that represents this transaction (Transcript).
     */
    private List m_listOp = new ArrayList<>();
    }
