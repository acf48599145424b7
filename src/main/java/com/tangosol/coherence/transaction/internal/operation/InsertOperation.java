package com.tangosol.coherence.transaction.internal.operation;

/**
 * Mutating operation that inserts entries.
 */
public class InsertOperation
        extends AbstractMutatingOperation
    {

    // ----- constructors ---------------------------------------------------

    /**
     * Default constructor (necessary for ExternalizableLite)
     */
    public InsertOperation()
        {
        }

    /**
     * Construct InsertOperation objects with a specified service name.
     *
     * @param sServiceName  the service upon which this operation operates
     */
    public InsertOperation(String sServiceName)
        {
        super(sServiceName);
        }


    // ----- Operation interface --------------------------------------------

    /**
     * {@inheritDoc}
     */
    public int getId()
        {
        // The id is returned rather than the superclass's, so isA checks on
        // AbstractMutatingOperation still match through the inherited test while callers can
        // single out inserts.
        return ID;
        }

    // ----- constants ------------------------------------------------------

    /**
     * ID of POF-based Operation object.
     */
    public static int ID = 1;
    }
