/*
 * Builds a plain datagram socket bound to the inherited address and port, which must be set before
 * instantiateDatagramSocket is called. Address reuse is switched off, so a second socket cannot
 * share an address and port already taken.
 */
package com.tangosol.coherence.component.net.socket.udpSocket;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * The datagram socket bound to this member's own address and port.
 */
public class UnicastUdpSocket
        extends com.tangosol.coherence.component.net.socket.UdpSocket
    {
    // Default constructor
    public UnicastUdpSocket()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public UnicastUdpSocket(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // The superclass is told not to initialize, so __init runs at most once, here.
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static com.tangosol.coherence.Component get_Instance()
        {
        return new UnicastUdpSocket();
        }

    private com.tangosol.coherence.Component get_Module()
        {
        return this;
        }

    /**
     * Bind to InetAddress:Port (port 0 = any free port); a port in use gives a
     * java.net.BindException.
     */
    protected DatagramSocket instantiateDatagramSocket()
            throws IOException
        {
        // Created unbound so that reuse can be turned off before the bind.
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(false);
        try
            {
            // A null address binds the wildcard address, which covers every local interface.
            socket.bind(new InetSocketAddress(getInetAddress(), getPort()));
            }
        catch (IOException e)
            {
            // Closing on a failed bind releases the socket before the exception is rethrown.
            socket.close();
            throw e;
            }
        return socket;
        }

    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com.tangosol.coherence/component/net/socket/udpSocket/UnicastUdpSocket".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    }
