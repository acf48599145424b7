package com.tangosol.util.registry;

/**
 * Signals that an entry could not be registered with, or unregistered from, a registry.
 */
public class RegistryException
        extends Exception
    {
    }
