package com.tangosol.coherence.transaction.internal.operation;

/**
 * Update operation whose id, 7, separates invoke-driven updates from plain updates, which use id
 * 2.
 */
public class InvokeUpdateOperation
        extends UpdateOperation
    {

    // ----- constructors ---------------------------------------------------

    /**
     * Default constructor (necessary for ExternalizableLite)
     */
    public InvokeUpdateOperation()
        {
        }

    /**
     * Construct InvokeUpdateOperation objects with a specified service name.
     *
     * @param sService  the service upon which this operation operates
     */
    public InvokeUpdateOperation(String sService)
        {
        super(sService);
        }


    // ----- AbstractOperation methods --------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public int getId()
        {
        // UpdateOperation's isA is inherited, so this operation still matches update and mutating
        // group checks.
        return ID;
        }


    // ----- constants ------------------------------------------------------

    /**
     * ID of POF-based Operation object.
     */
    public static int ID = 7;
    }
