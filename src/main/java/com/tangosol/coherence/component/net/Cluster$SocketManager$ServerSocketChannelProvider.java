package com.tangosol.coherence.component.net;

/**
 * The server channel the TCP ring accepts its connections on, bound by the SocketManager to
 * the local address and the unicast port.
 */
public class Cluster$SocketManager$ServerSocketChannelProvider
        extends com.tangosol.coherence.component.Net
    {
    // ---- Fields declarations ----

    private java.net.InetAddress __m_InetAddress;
    /**
     * Passed to bind as is; 0 or a negative value lets the platform pick its default backlog.
     */
    private int __m_Backlog;

    // the provider the channel is made with (a plain channel when null)
    private com.tangosol.net.SocketProvider __m_SocketProvider;

    // the bound channel, null until bound
    private java.nio.channels.ServerSocketChannel __m_ServerSocketChannel;

    // Default constructor
    public Cluster$SocketManager$ServerSocketChannelProvider()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Cluster$SocketManager$ServerSocketChannelProvider(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static com.tangosol.coherence.Component get_Instance()
        {
        return new Cluster$SocketManager$ServerSocketChannelProvider();
        }

    // the Cluster
    private com.tangosol.coherence.Component get_Module()
        {
        return this.get_Parent().get_Parent();
        }

    public void __init()
        {
        __initPrivate();

        set_Constructed(true);
        }

    protected void __initPrivate()
        {
        super.__initPrivate();
        }

    public java.net.InetAddress getInetAddress()
        {
        return __m_InetAddress;
        }

    public void setInetAddress(java.net.InetAddress addr)
        {
        __m_InetAddress = addr;
        }

    public int getBacklog()
        {
        return __m_Backlog;
        }

    public void setBacklog(int cBacklog)
        {
        __m_Backlog = cBacklog;
        }

    public com.tangosol.net.SocketProvider getSocketProvider()
        {
        return __m_SocketProvider;
        }

    public void setSocketProvider(com.tangosol.net.SocketProvider provider)
        {
        __m_SocketProvider = provider;
        }

    /**
     * The bound channel, or null if it was not bound.
     */
    public synchronized java.nio.channels.ServerSocketChannel getServerSocketChannel()
        {
        return __m_ServerSocketChannel;
        }

    /**
     * Open the channel and bind it to InetAddress:nPort; a port in use gives a
     * java.net.BindException.
     */
    public synchronized void bind(int nPort)
            throws java.io.IOException
        {
        // Any earlier channel is closed first, so rebinding never leaves the old channel open.
        close();

        com.tangosol.net.SocketProvider provider = getSocketProvider();
        // With no SocketProvider set, a plain JDK channel is opened.
        java.nio.channels.ServerSocketChannel channel = provider == null
            ? java.nio.channels.ServerSocketChannel.open() : provider.openServerSocketChannel();
        try
            {
            // A null InetAddress binds the wildcard address; nPort 0 takes any free port.
            channel.bind(new java.net.InetSocketAddress(getInetAddress(), nPort), getBacklog());
            }
        catch (java.io.IOException e)
            {
            // The channel is closed when binding fails. The field stays null because close() at
            // the start cleared it.
            channel.close();
            throw e;
            }
        // Assigned only after a successful bind, so getServerSocketChannel never returns an
        // unbound channel.
        __m_ServerSocketChannel = channel;
        }

    /**
     * Close the channel if it is open.
     */
    public synchronized void close()
        {
        java.nio.channels.ServerSocketChannel channel = __m_ServerSocketChannel;
        // Cleared before closing, so the getter returns null even if close fails; calling close
        // again does nothing.
        __m_ServerSocketChannel = null;
        if (channel != null)
            {
            try
                {
                // An IOException here is ignored, since the field is already cleared and nothing
                // else is held.
                channel.close();
                }
            catch (java.io.IOException e)
                {
                // nothing more to release
                }
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com.tangosol.coherence/component/net/Cluster$SocketManager$ServerSocketChannelProvider".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
