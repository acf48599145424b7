package com.tangosol.io.pof;

import com.tangosol.io.Serializer;

/**
 * A Serializer that writes objects as indexed properties.
 */
public interface PofContext
        extends Serializer
    {
    }
