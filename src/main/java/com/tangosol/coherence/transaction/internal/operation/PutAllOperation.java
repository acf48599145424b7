package com.tangosol.coherence.transaction.internal.operation;

/**
 * Mutating operation that sets many entries; unlike PutOperation it keeps the inherited deferral
 * setting, so other puts can be batched into it.
 */
public class PutAllOperation
        extends AbstractMutatingOperation
    {

    // ----- constructors ---------------------------------------------------

    /**
     * Default constructor (necessary for ExternalizableLite)
     */
    public PutAllOperation()
        {
        }

    /**
     * Construct PutAllOperation objects with a specified service name.
     *
     * @param sServiceName  the service upon which this operation operates
     */
    public PutAllOperation(String sServiceName)
        {
        super(sServiceName);
        }


    // ----- Operation interface --------------------------------------------

    /**
     * {@inheritDoc}
     */
    public int getId()
        {
        // Id 5 separates batched puts from single puts, which use id 4.
        return ID;
        }


    // ----- constants ------------------------------------------------------

    /**
     * ID of POF-based Operation object.
     */
    public static int ID = 5;
    }
