/*
 * Operation with no table and no deferral: getTable returns null and isDeferrable is always false.
 */
package com.tangosol.coherence.transaction.internal.operation;

import com.tangosol.net.NamedCache;

public class PrepareOperation
        extends AbstractOperation
    {
    public NamedCache getTable()
        {
        return null;
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDeferrable()
        {
        return false;
        }
    }
