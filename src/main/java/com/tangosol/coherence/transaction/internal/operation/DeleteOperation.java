package com.tangosol.coherence.transaction.internal.operation;

/**
 * DeleteOperation is a MutatingOperation used to remove data from a table.
 *
 */
public class DeleteOperation
        extends AbstractMutatingOperation
    {
    /**
     * This id is static but not final, so it can be reassigned at run time, which would change
     * what getId returns.
     */
    public static int ID = 3;


    /**
     * Construct a DeleteOperation
     */
    public DeleteOperation()
        {
        // required for externalization
        }

    /**
     * Construct a DeleteOperation
     *
     * @param sServiceName  the service
     */
    public DeleteOperation(String sServiceName)
        {
        super(sServiceName);
        }

    // ----- MutatingOperation implementation -------------------------------

    public int getId()
        {
        return ID;
        }
    }
