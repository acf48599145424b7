package com.tangosol.coherence.transaction.internal.operation;

/**
 * A single put that is never deferred, so it runs straight away instead of joining a
 * PutAllOperation batch.
 */
public class PutOperation
        extends AbstractMutatingOperation
    {

    // ----- constructors ---------------------------------------------------

    /**
     * Default constructor (necessary for ExternalizableLite)
     */
    public PutOperation()
        {
        }

    /**
     * Construct PutOperation objects with a specified service name.
     *
     * @param sServiceName  the service upon which this operation operates
     */
    public PutOperation(String sServiceName)
        {
        super(sServiceName);
        }


    // ----- Operation interface --------------------------------------------

    /**
     * {@inheritDoc}
     */
    public boolean isDeferrable()
        {
        // The put is executed at once rather than queued for batching.
        return false;
        }

    /**
     * {@inheritDoc}
     */
    public int getId()
        {
        return ID;
        }


    // ----- constants ------------------------------------------------------

    /**
     * ID of POF-based Operation object.
     */
    public static int ID = 4;
    }
