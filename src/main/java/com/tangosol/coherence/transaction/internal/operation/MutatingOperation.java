package com.tangosol.coherence.transaction.internal.operation;

import java.util.Map;

/**
 * MutatingOperations add mutation related methods to the base Operation.
 *
 */
public interface MutatingOperation
        extends Operation
    {

    // ----- MutatingOperation interface ------------------------------------

    /**
     * Determine the associated value to the specified key.
     *
     * @param oKey  the key
     *
     * @return the value
     */
    public Object getValue(Object oKey);

    /**
     * Obtain the map of keys to values.
     *
     * @return the map of keys to values
     */
    public Map getValues();

    /**
     * Specify the value of the operation.
     *
     * @param oValue  the value
     */
    public void setValue(Object oValue);

    /**
     * Specify the map of keys to value of the operation.
     *
     * @param oValues  the values
     */
    public void setValues(Map oValues);


    // ----- constants ------------------------------------------------------

    /**
     * ID of POF-based Operation object.
     */
    public static final int ID = 0;
    }
