package com.tangosol.dev.component;

/**
 * Constants of the Component model.
 */
public interface Constants
    {
    }
