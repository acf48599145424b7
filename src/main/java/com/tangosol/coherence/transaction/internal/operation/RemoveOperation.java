package com.tangosol.coherence.transaction.internal.operation;

/**
 * A single remove that is never deferred, so it runs at once instead of being batched.
 */
public class RemoveOperation
        extends AbstractMutatingOperation
    {

    // ----- constructors ---------------------------------------------------

    /**
     * Default constructor (necessary for ExternalizableLite)
     */
    public RemoveOperation()
        {
        }

    /**
     * Construct RemoveOperation objects with a specified service name.
     *
     * @param sServiceName  the service upon which this operation operates
     */
    public RemoveOperation(String sServiceName)
        {
        super(sServiceName);
        }


    // ----- Operation interface --------------------------------------------

    /**
     * {@inheritDoc}
     */
    public boolean isDeferrable()
        {
        // The removal is applied straight away, not held for batching.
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
    public static int ID = 6;
    }
