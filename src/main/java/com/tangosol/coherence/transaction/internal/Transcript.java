package com.tangosol.coherence.transaction.internal;

import com.tangosol.coherence.transaction.internal.operation.Operation;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The Transcript interface represents a collection of operations.
 */
public interface Transcript
    {
    /**
     * Adds an operation to the Transcript.
     */
    public void addOperation(Operation operation);

    /**
     * Adds a collection of operations to the Transcript.
     */
    public void addOperations(Collection collOperations);

    /**
     * Returns the list of operations.
     */
    public List<Operation> getOperations();

    /**
     * @return the set of tables modified by mutating operations in this transcript
     */
    public Set<String> getModifiedTables();
    }
