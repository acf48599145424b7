package com.tangosol.net;

import com.tangosol.run.xml.XmlElement;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The addresses listed in an XML element, each child (socket-address or any other name)
 * holding an address and a port; a fixed, ordered Set of InetSocketAddress.
 */
public class ConfigurableAddressProvider
        extends java.util.AbstractSet
        implements AddressProvider
    {
    /**
    * Read the addresses of the element.
    *
    * @throws IllegalArgumentException if an address does not resolve or a port is invalid
    */
    public ConfigurableAddressProvider(XmlElement xml)
        {
        // A LinkedHashSet keeps the configured order and drops repeated addresses. The list made
        // from it is fixed for the life of the provider.
        Set set = new LinkedHashSet();
        for (Iterator iter = xml.getElementList().iterator(); iter.hasNext(); )
            {
            XmlElement xmlAddr = (XmlElement) iter.next();
            String     sAddr   = xmlAddr.getSafeElement("address").getString();
            int        nPort   = xmlAddr.getSafeElement("port").getInt();
            // Ports outside 1..65535 are refused here. InetSocketAddress itself would accept port
            // 0.
            if (sAddr.length() == 0 || nPort < 1 || nPort > 65535)
                {
                throw new IllegalArgumentException("Invalid socket address: " + xmlAddr);
                }
            // This constructor tries to resolve the host name now. A name that does not resolve
            // gives an unresolved address, which is refused below.
            InetSocketAddress addr = new InetSocketAddress(sAddr, nPort);
            if (addr.isUnresolved())
                {
                throw new IllegalArgumentException("Unknown host \"" + sAddr + '"');
                }
            set.add(addr);
            }
        m_listAddr = Collections.unmodifiableList(new ArrayList(set));
        }

    /**
    * Return a provider of the addresses in the element.
    */
    public static AddressProvider createAddressProvider(XmlElement xml, ClassLoader loader)
        {
        // The loader is not used; the addresses come from the element alone.
        return new ConfigurableAddressProvider(xml);
        }

    /**
     * Hands out the addresses in order, then a single null, after which the next call starts again
     * from the first.
     */
    public synchronized InetSocketAddress getNextAddress()
        {
        if (m_iNext < m_listAddr.size())
            {
            return (InetSocketAddress) m_listAddr.get(m_iNext++);
            }
        m_iNext = 0;
        return null;
        }

    public Iterator iterator()
        {
        return m_listAddr.iterator();
        }

    public int size()
        {
        return m_listAddr.size();
        }

    private final List m_listAddr;

    private int m_iNext;
    }
