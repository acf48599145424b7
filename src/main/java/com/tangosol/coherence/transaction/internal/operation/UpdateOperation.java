package com.tangosol.coherence.transaction.internal.operation;

/**
 * Plain update, id 2; InvokeUpdateOperation extends it with id 7.
 */
public class UpdateOperation
        extends AbstractMutatingOperation
    {

    // ----- constructors ---------------------------------------------------

    /**
     * Default constructor (necessary for ExternalizableLite)
     */
    public UpdateOperation()
        {
        }

    /**
     * Construct UpdateOperation objects with a specified service name.
     *
     * @param sServiceName  the service upon which this operation operates
     */
    public UpdateOperation(String sServiceName)
        {
        super(sServiceName);
        }


    // ----- Operation methods ----------------------------------------------

    /**
     * {@inheritDoc}
     */
    public int getId()
        {
        // Subclasses override this id but inherit isA, so they still match the mutating group
        // checks.
        return ID;
        }


    // ----- constants ------------------------------------------------------

    /**
     * ID of POF-based Operation object.
     */
    public static int ID = 2;
    }
