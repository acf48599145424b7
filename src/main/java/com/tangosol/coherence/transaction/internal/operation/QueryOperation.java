package com.tangosol.coherence.transaction.internal.operation;

/**
 * Base for read-only query operations; the group id 20 lets isA tell queries apart from mutations.
 */
public abstract class QueryOperation
        extends AbstractOperation
    {

    // ----- constructors ---------------------------------------------------

    /**
     * Default constructor (necessary for ExternalizableLite)
     */
    protected QueryOperation()
        {
        }

    /**
     * Construct QueryOperation objects with a specified service name.
     *
     * @param sServiceName  the service upon which this operation operates
     */
    protected QueryOperation(String sServiceName)
        {
        super(sServiceName);
        }


    // ----- AbstractOperation methods --------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isA(int id)
        {
        // Adds the query group to the superclass checks, so subclasses such as KeySetOperation
        // match id 20.
        return super.isA(id) || id == ID;
        }


    // ----- constants ------------------------------------------------------

    /**
     * ID of POF-based Operation object.
     */
    public static final int ID = 20;
    }
