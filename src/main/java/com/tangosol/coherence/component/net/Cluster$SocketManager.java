package com.tangosol.coherence.component.net;

import com.tangosol.coherence.component.net.socket.udpSocket.MulticastUdpSocket;
import com.tangosol.coherence.component.net.socket.udpSocket.UnicastUdpSocket;

/**
 * Owns the sockets of the cluster node: the unicast socket at the configured address and
 * port (moved up to the next free port when port-auto-adjust is on), the preferred unicast
 * socket on a free port, the multicast socket (which Cluster configures and opens itself) and
 * the TCP ring's server channel, which shares the unicast port. releaseSockets closes them.
 */
public class Cluster$SocketManager
        extends com.tangosol.coherence.component.Net
    {
    // ---- Fields declarations ----

    // the provider the sockets are made with
    private com.tangosol.net.SocketProvider __m_SocketProvider;

    /**
     * Created once with the manager and never replaced; releaseSockets closes them but keeps the
     * same objects.
     */
    private final UnicastUdpSocket __m_UnicastUdpSocket = new UnicastUdpSocket();
    private final UnicastUdpSocket __m_PreferredUnicastUdpSocket = new UnicastUdpSocket();
    /**
     * Opened by Cluster, not by bindListeners, but still closed by releaseSockets.
     */
    private final MulticastUdpSocket __m_MulticastUdpSocket = new MulticastUdpSocket();

    /**
     * Map of child classes.
     */
    private static com.tangosol.util.ListMap __mapChildren;

    // Default constructor
    public Cluster$SocketManager()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Cluster$SocketManager(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    static
        {
        __initStatic();
        }

    // Adds all of the children of this class into the children map
    private static void __initStatic()
        {
        __mapChildren = new com.tangosol.util.ListMap();
        // Lists the single child class; the same ServerSocketChannelProvider child is added in
        // __init under this name.
        __mapChildren.put("ServerSocketChannelProvider", Cluster$SocketManager$ServerSocketChannelProvider.get_CLASS());
        }

    public static com.tangosol.coherence.Component get_Instance()
        {
        return new Cluster$SocketManager();
        }

    // the Cluster
    private com.tangosol.coherence.Component get_Module()
        {
        return this.get_Parent();
        }

    protected java.util.Map get_ChildClasses()
        {
        // The map is static, so every instance shares it.
        return __mapChildren;
        }

    public void __init()
        {
        __initPrivate();

        // Added in __init, so getServerSocketChannelProvider finds it from construction on.
        _addChild(new Cluster$SocketManager$ServerSocketChannelProvider("ServerSocketChannelProvider", this, true),
                "ServerSocketChannelProvider");

        set_Constructed(true);
        }

    protected void __initPrivate()
        {
        super.__initPrivate();
        }

    public com.tangosol.net.SocketProvider getSocketProvider()
        {
        return __m_SocketProvider;
        }

    public void setSocketProvider(com.tangosol.net.SocketProvider provider)
        {
        __m_SocketProvider = provider;
        }

    public UnicastUdpSocket getUnicastUdpSocket()
        {
        return __m_UnicastUdpSocket;
        }

    public UnicastUdpSocket getPreferredUnicastUdpSocket()
        {
        return __m_PreferredUnicastUdpSocket;
        }

    public MulticastUdpSocket getMulticastUdpSocket()
        {
        return __m_MulticastUdpSocket;
        }

    public Cluster$SocketManager$ServerSocketChannelProvider getServerSocketChannelProvider()
        {
        return (Cluster$SocketManager$ServerSocketChannelProvider) _findChild("ServerSocketChannelProvider");
        }

    /**
     * Bind the unicast socket to nPort (with fAuto, to the first free port from nPort up) and,
     * with fTcpRing, the TCP ring's server channel to the same port; then bind the preferred
     * unicast socket to a free port.
     */
    public synchronized void bindListeners(int nPort, boolean fAuto, boolean fTcpRing)
            throws java.io.IOException
        {
        UnicastUdpSocket socket = getUnicastUdpSocket();
        Cluster$SocketManager$ServerSocketChannelProvider providerChannel = getServerSocketChannelProvider();
        providerChannel.setSocketProvider(getSocketProvider());
        // An address already given to the channel is kept; only a missing one defaults to the
        // unicast socket's address.
        if (providerChannel.getInetAddress() == null)
            {
            providerChannel.setInetAddress(socket.getInetAddress());
            }

        // No bound in the header; the loop ends on a successful bind or through the throw below.
        for (int nPortTry = nPort; ; nPortTry++)
            {
            try
                {
                // The ring channel takes the same port as the unicast socket, so both are bound on
                // each try.
                socket.setPort(nPortTry);
                socket.open();
                if (fTcpRing)
                    {
                    try
                        {
                        // If the ring channel cannot bind, the UDP socket is closed before
                        // rethrowing. A BindException then reaches the catch below and the next
                        // port is tried; any other IOException leaves this method.
                        providerChannel.bind(nPortTry);
                        }
                    catch (java.io.IOException e)
                        {
                        socket.close();
                        throw e;
                        }
                    }
                break;
                }
            catch (java.net.BindException e)
                {
                // Without auto-adjust, the first failure is final; with it, the search stops at
                // 65535. Example: nPort 8088 with 8088 and 8089 in use settles on 8090.
                if (!fAuto || nPortTry >= 65535)
                    {
                    // A new exception carries the address and port that failed, so the message
                    // shows where the search ended.
                    throw new java.net.BindException(e.getMessage() + " (" + socket.getInetAddress()
                        + ':' + nPortTry + ')');
                    }
                }
            }

        UnicastUdpSocket socketPref = getPreferredUnicastUdpSocket();
        // Port 0 asks for any free port. It is bound last, so it cannot take the port the unicast
        // socket and the ring need.
        socketPref.setPort(0);
        socketPref.open();
        }

    /**
     * Close every socket.
     */
    public synchronized void releaseSockets()
        {
        // Every socket and the ring channel are closed, including the multicast socket that
        // Cluster opened.
        getUnicastUdpSocket().close();
        getPreferredUnicastUdpSocket().close();
        getMulticastUdpSocket().close();
        getServerSocketChannelProvider().close();
        }

    public String toString()
        {
        // The ring channel is not part of this text.
        return "SocketManager{Unicast=" + getUnicastUdpSocket()
            + ", Preferred=" + getPreferredUnicastUdpSocket()
            + ", Multicast=" + getMulticastUdpSocket() + '}';
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com.tangosol.coherence/component/net/Cluster$SocketManager".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
