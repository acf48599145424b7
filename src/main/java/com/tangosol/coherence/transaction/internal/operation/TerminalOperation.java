package com.tangosol.coherence.transaction.internal.operation;

/**
* An operation that ends a transaction in a table: commit or rollback.
*/
public interface TerminalOperation
        extends Operation
    {
    }
