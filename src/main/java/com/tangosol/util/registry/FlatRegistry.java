/*
 * Declares a registry of entries found by name or integer id, with register, unregister, count and
 * iteration, and callbacks that tell an entry when it joins or leaves a registry.
 */
package com.tangosol.util.registry;

import java.util.Iterator;

public interface FlatRegistry
    {
    public void register(Entry entry)
            throws RegistryException;

    public void unregister(Entry entry)
            throws RegistryException;

    public Entry getByName(String sName);

    public Entry getById(int nId);

    public int getSize();

    public Iterator iterator();


    public interface Entry
        {
        public int getId();

        public String getName();

        public void onRegister(FlatRegistry registry, int nId);

        public void onUnregister(FlatRegistry registry);
        }
    }
