package com.tangosol.coherence.component.net;

import java.io.IOException;
import java.net.InetAddress;

/**
 * A network end point of this member: its address, port, timeout and open
 * state. Subclasses open the actual java.net socket.
 */
public abstract class Socket
        extends com.tangosol.coherence.component.Net
    {
    // ---- Fields declarations ----

    private InetAddress __m_InetAddress;
    private int __m_Port;

    /**
     * The receive timeout in milliseconds, 0 = none.
     */
    private int __m_SoTimeout;
    /**
     * Volatile, so isOpen sees a change made by another thread without locking.
     */
    private volatile boolean __m_Open;

    // Initializing constructor
    public Socket(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // The super constructor is told not to initialize; __init then runs here at most once, and
        // only when fInit is true.
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    private com.tangosol.coherence.Component get_Module()
        {
        return this;
        }

    public InetAddress getInetAddress()
        {
        return __m_InetAddress;
        }

    public void setInetAddress(InetAddress addr)
        {
        __m_InetAddress = addr;
        }

    public int getPort()
        {
        return __m_Port;
        }

    public void setPort(int nPort)
        {
        __m_Port = nPort;
        }

    public int getSoTimeout()
        {
        return __m_SoTimeout;
        }

    public void setSoTimeout(int cMillis)
        {
        __m_SoTimeout = cMillis;
        }

    public boolean isOpen()
        {
        return __m_Open;
        }

    protected void setOpen(boolean fOpen)
        {
        __m_Open = fOpen;
        }

    /**
     * Open (bind) the socket; nothing if it is open already.
     */
    public abstract void open()
            throws IOException;

    /**
     * Close the socket; nothing if it is not open.
     */
    public abstract void close();

    public static Class get_CLASS()
        {
        try
            {
            // The name is written with slashes and turned into the dotted class name; a failed
            // lookup becomes a NoClassDefFoundError.
            return Class.forName("com.tangosol.coherence/component/net/Socket".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    }
