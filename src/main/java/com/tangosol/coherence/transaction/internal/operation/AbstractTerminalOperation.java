/*
 * Marks operations that end a transaction: they are terminal, not deferrable and not auto-commit,
 * whatever setAutoCommit stored, and they answer isA(60) in addition to their own id and -1.
 */
package com.tangosol.coherence.transaction.internal.operation;

/**
 * AbstractTerminalOperation is a parent class for terminal operations.
 *
 */
public abstract class AbstractTerminalOperation
        extends AbstractOperation
        implements TerminalOperation
    {

    protected AbstractTerminalOperation()
        {
        }

    protected AbstractTerminalOperation(String sServiceName)
        {
        super(sServiceName);
        }

    // ----- TerminalOperation implementation -------------------------------

    public boolean isDeferrable()
        {
        return false;
        }

    // ---- Operation implementation ----------------------------------------

    public boolean isTerminal()
        {
        return true;
        }

    public boolean isAutoCommit()
        {
        // Overrides the inherited getter, so the stored flag is still serialized but ignored here.
        return false;
        }

    public boolean isA(int nId)
        {
        return super.isA(nId) || nId == 60;
        }
    }
