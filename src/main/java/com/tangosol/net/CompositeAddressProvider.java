package com.tangosol.net;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The addresses of several providers, as one Set of InetSocketAddress; each use reads the
 * providers' current addresses.
 */
public class CompositeAddressProvider
        extends java.util.AbstractSet
        implements AddressProvider
    {
    /**
    * Add a provider whose addresses become part of this set.
    */
    public synchronized void addProvider(AddressProvider provider)
        {
        m_listProvider.add(provider);
        }

    /**
    * Return the addresses of all providers, in order, without duplicates.
    */
    protected synchronized Set getAddresses()
        {
        Set set = new LinkedHashSet();
        for (Iterator iter = m_listProvider.iterator(); iter.hasNext(); )
            {
            AddressProvider provider = (AddressProvider) iter.next();
            // Drains each provider until it returns null. That null also resets the provider to
            // its first address, so the next call reads it whole again. Addresses repeated across
            // providers are kept once.
            for (InetSocketAddress addr = provider.getNextAddress(); addr != null;
                    addr = provider.getNextAddress())
                {
                set.add(addr);
                }
            }
        return set;
        }

    public synchronized InetSocketAddress getNextAddress()
        {
        if (m_iterNext == null)
            {
            // Each pass works on a snapshot taken at its start. Providers or addresses added
            // during the pass only show up in the next pass.
            m_iterNext = getAddresses().iterator();
            }
        if (m_iterNext.hasNext())
            {
            return (InetSocketAddress) m_iterNext.next();
            }
        // Dropping the snapshot makes the call after the null start a new pass from the first
        // address, as AddressProvider requires.
        m_iterNext = null;
        return null;
        }

    /**
     * iterator and size each read the providers again. So the size and the addresses iterated can
     * differ if a provider changes between calls.
     */
    public Iterator iterator()
        {
        return getAddresses().iterator();
        }

    public int size()
        {
        return getAddresses().size();
        }

    private final List m_listProvider = new ArrayList();

    private Iterator m_iterNext;
    }
