package com.tangosol.util;

/**
 * Runs before a change of an entry is committed: it may change, undo or refuse (throw) it.
 */
public interface MapTrigger
    {
    void process(Entry entry);

    /**
    * The entry being changed, with its value before the change.
    */
    public interface Entry
            extends InvocableMap.Entry
        {
        /**
         * The value before the change; getValue holds the new one.
         */
        Object getOriginalValue();

        boolean isOriginalPresent();
        }
    }
