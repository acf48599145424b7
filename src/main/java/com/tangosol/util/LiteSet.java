package com.tangosol.util;

import java.util.Collection;
import java.util.HashSet;

/**
 * A Set for a few elements (here a plain HashSet).
 */
public class LiteSet
        extends HashSet
    {
    public LiteSet()
        {
        }

    /**
     * Holds the distinct elements of the collection.
     */
    public LiteSet(Collection coll)
        {
        super(coll);
        }
    }
