/*
 * Builds and configures the multicast socket for the group address and port held in the inherited
 * properties, plus the interface address and hop limit held here. instantiateDatagramSocket reads
 * all of these when it runs, so they must be set before it is called. The setters only store
 * values and never reconfigure a socket already made. hashCode and toString read the same
 * properties, so two instances with the same group, port and TTL hash alike.
 */
package com.tangosol.coherence.component.net.socket.udpSocket;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

/**
 * The datagram socket of the cluster's multicast group: InetAddress and Port
 * are the group's; it joins the group on the interface of
 * InterfaceInetAddress and sends with TimeToLive.
 */
public class MulticastUdpSocket
        extends com.tangosol.coherence.component.net.socket.UdpSocket
    {
    // ---- Fields declarations ----

    private InetAddress __m_InterfaceInetAddress;
    private int __m_TimeToLive;

    // Default constructor
    public MulticastUdpSocket()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public MulticastUdpSocket(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // The superclass is told not to initialize, so __init runs at most once, here, and only
        // when fInit is true.
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static com.tangosol.coherence.Component get_Instance()
        {
        return new MulticastUdpSocket();
        }

    private com.tangosol.coherence.Component get_Module()
        {
        return this;
        }

    public InetAddress getInterfaceInetAddress()
        {
        return __m_InterfaceInetAddress;
        }

    public void setInterfaceInetAddress(InetAddress addr)
        {
        __m_InterfaceInetAddress = addr;
        }

    public int getTimeToLive()
        {
        return __m_TimeToLive;
        }

    public void setTimeToLive(int nTtl)
        {
        __m_TimeToLive = nTtl;
        }

    protected DatagramSocket instantiateDatagramSocket()
            throws IOException
        {
        // Created unbound so that address reuse can be set before the bind, since the option must
        // be set before binding to take effect.
        MulticastSocket socket = new MulticastSocket(null);
        try
            {
            // Reuse lets several sockets on one host bind the same group port.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(getPort())); // a socket bound to the group cannot send

            // Yields null when no local interface carries this address, and that case is turned
            // into an IOException below.
            NetworkInterface nic = NetworkInterface.getByInetAddress(getInterfaceInetAddress());
            if (nic == null)
                {
                throw new IOException("no interface for " + getInterfaceInetAddress());
                }
            socket.setNetworkInterface(nic);
            // Limits how many router hops outgoing datagrams may cross; a value of 1 keeps them on
            // the local subnet.
            socket.setTimeToLive(getTimeToLive());
            socket.setLoopbackMode(false); // false: loop back to this host
            socket.joinGroup(new InetSocketAddress(getInetAddress(), getPort()), nic);
            }
        catch (IOException e)
            {
            // An IOException from the bind, the interface setup or the join closes the
            // half-configured socket before it is rethrown.
            socket.close();
            throw e;
            }
        return socket;
        }

    /**
     * Members of one cluster share the group, so they share this value.
     */
    public int hashCode()
        {
        InetAddress addr = getInetAddress();
        // The port is shifted left 8 so that a TTL of 0 to 255 lands in the free low bits. For
        // example, a null group, port 7574 and TTL 4 give 0 ^ 1938944 ^ 4 = 1938948.
        return (addr == null ? 0 : addr.hashCode()) ^ (getPort() << 8) ^ getTimeToLive();
        }

    public String toString()
        {
        return get_Name() + "{Group=" + (getInetAddress() == null ? "null" : getInetAddress().getHostAddress())
            + ", Port=" + getPort() + ", Interface=" + getInterfaceInetAddress()
            + ", TTL=" + getTimeToLive() + ", Open=" + isOpen() + '}';
        }

    public static Class get_CLASS()
        {
        try
            {
            // The slashed name is turned into the dotted class name, and a missing class becomes a
            // NoClassDefFoundError.
            return Class.forName("com.tangosol.coherence/component/net/socket/udpSocket/MulticastUdpSocket".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    }
