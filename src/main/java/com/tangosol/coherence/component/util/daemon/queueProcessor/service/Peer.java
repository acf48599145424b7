package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.ClusterConfig;
import com.tangosol.coherence.component.net.Security;
import com.tangosol.coherence.component.net.extend.Connection;
import com.tangosol.coherence.component.util.DaemonPool;
import com.tangosol.coherence.component.util.daemon.QueueProcessor$Queue;
import com.tangosol.coherence.component.util.daemon.queueProcessor.Service;
import com.tangosol.coherence.component.util.daemon.queueProcessor.Service$EventDispatcher;
import com.tangosol.io.ByteArrayReadBuffer;
import com.tangosol.io.ByteArrayWriteBuffer;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WrapperBufferInput;
import com.tangosol.io.WrapperBufferOutput;
import com.tangosol.io.WrapperDataInputStream;
import com.tangosol.io.WrapperDataOutputStream;
import com.tangosol.io.WrapperStreamFactory;
import com.tangosol.io.WriteBuffer;
import com.tangosol.license.LicenseException;
import com.tangosol.net.messaging.Channel;
import com.tangosol.net.messaging.Codec;
import com.tangosol.net.messaging.ConnectionEvent;
import com.tangosol.net.messaging.ConnectionException;
import com.tangosol.net.messaging.ConnectionListener;
import com.tangosol.net.messaging.ConnectionManager;
import com.tangosol.net.messaging.Message;
import com.tangosol.net.messaging.Protocol;
import com.tangosol.net.messaging.Request;
import com.tangosol.run.xml.XmlElement;
import com.tangosol.run.xml.XmlHelper;
import com.tangosol.util.Base;
import com.tangosol.util.ClassHelper;
import com.tangosol.util.ImmutableArrayList;
import com.tangosol.util.ListMap;
import com.tangosol.util.Listeners;
import com.tangosol.util.UUID;
import com.tangosol.util.WrapperException;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;

/**
 * Base implementation of a Messaging Peer using a Connection.
 */
public abstract class Peer
        extends    Service
        implements Channel.Receiver,
                   ConnectionManager
    {
    // ---- Fields declarations ----
    
    /**
     * Property DEBUG
     *
     * Messaging debugging flag.
     */
    public static boolean DEBUG;
    
    /**
     * Child component classes, indexed by the child name key.
     */
    private static ListMap __mapChildren;
    
    /**
     * License error message; if set, the service cannot be
     * instantiated.
     */
    private static transient String s_sLicenseError;
    
    /**
     * The identifier of this process.
     */
    private static transient UUID s_ProcessId;
    
    /**
     * Property Codec
     *
     * The Codec used to encode/decode Messages
     */
    private com.tangosol.net.messaging.Codec __m_Codec;
    
    /**
     * Property ConnectionListeners
     *
     * Listeners for ConnectionEvents.
     *
     */
    private Listeners __m_ConnectionListeners;
    
    /**
     * Property MessageFactoryMap
     *
     * A mapping of request protocol names to request MessageFactory
     * objects.
     *
     */
    private transient java.util.Map __m_MessageFactoryMap;
    
    /**
     * The interval (in millis) between ping-iterations (the time
     * in between pings).
     */
    private long __m_PingInterval;
    
    /**
     * The timestamp of the last ping-timeout check.
     */
    private transient long __m_PingLastCheckMillis;
    
    /**
     * Time of the latest ping-iteration; used to calculate the
     * timeout for the next ping-iteration.
     *
     * @see #getPingInterval
     */
    private transient long __m_PingLastMillis;
    
    /**
     * The timeout (in millis) of a ping-response.
     */
    private long __m_PingTimeout;
    
    /**
     * The default protocol (if there is only one).
     */
    private Protocol __m_Protocol;
    
    /**
     * Property ProtocolMap
     *
     * A mapping of Protocol names to Protocol objects.
     *
     */
    private java.util.Map __m_ProtocolMap;
    
    /**
     * Property ReceiverMap
     *
     * A mapping of Receiver names to Receiver objects.
     *
     */
    private transient java.util.Map __m_ReceiverMap;
    
    /**
     * The maximum number of milliseconds the Peer will wait for a
     * synchronous response.
     */
    private long __m_RequestTimeout;
    
    /**
     * The number of bytes received.
     *
     */
    private transient long __m_StatsBytesReceived;
    
    /**
     * The number of bytes sent.
     *
     */
    private transient long __m_StatsBytesSent;
    
    /**
     * The number of messages sent.
     *
     */
    private transient long __m_StatsSent;
    
    /**
     * The number of requests that timed out.
     *
     */
    private transient volatile long __m_StatsTimeoutCount;
    
    /**
     * The list of WrapperStreamFactories to wrap the output and
     * input streams in stream-based protocols.
     */
    private transient List __m_WrapperStreamFactoryList;
    
    /**
     * The primary Channel.
     */
    private transient com.tangosol.coherence.component.net.extend.Channel __m_Channel;
    
    /**
     * The Connection of this Peer.
     */
    private transient Connection __m_Connection;
    
    // Static initializer
    static
        {
        DEBUG = false;
        
        // initialize the static configuration
        _initStatic();
        }
    
    // Default constructor
    public Peer(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);
        }
    
    private static void __initStatic()
        {
        __mapChildren = new ListMap();
        __mapChildren.put("DispatchEvent", Peer$DispatchEvent.get_CLASS());
        __mapChildren.put("MessageFactory", Peer$MessageFactory.get_CLASS());
        __mapChildren.put("Queue", QueueProcessor$Queue.get_CLASS());
        }
    
    private static void _initStatic$Default()
        {
        __initStatic();
        }
    
    /**
     * The initialization for _initStatic sets the default static
     * state, reads the debug flag and assigns the process id.
     */
    protected static void _initStatic()
        {
        // defaults
        _initStatic$Default();
        
        DEBUG = Boolean.getBoolean("tangosol.coherence.messaging.debug");
        
        // Each process gets a new UUID, which is used as the id of every Connection this class
        // creates.
        setProcessId(new UUID());
        }
    
    public static Class get_CLASS()
        {
        try
            {
            Class clz = Class.forName("com/tangosol/coherence/component/util/daemon/queueProcessor/service/Peer"
                    .replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    
    // ---- Accessors ----
    
    // Accessor for the property "LicenseError"
    public static String getLicenseError()
        {
        return s_sLicenseError;
        }
    
    // Accessor for the property "ProcessId"
    public static UUID getProcessId()
        {
        return s_ProcessId;
        }
    
    /**
     * Autogenerated method.
     * @return Module
     */
    private Component get_Module()
        {
        return this;
        }
    
    /**
     * Property accessor (unoptimized).
     */
    private void setConnectionListeners(Listeners connectionlisteners)
        {
        this.__m_ConnectionListeners = connectionlisteners;
        }
    
    // Accessor for the property "LicenseError"
    /**
     * Setter for property LicenseError.<p>
     * License error message; if set, the service cannot be
     * instantiated.
     */
    protected static void setLicenseError(String s)
        {
        s_sLicenseError = s;
        }
    
    protected static void setProcessId(UUID id)
        {
        Component._assert(id != null);
        s_ProcessId = id;
        }
    
    /**
     * Register a ConnectionListener.
     */
    @Override
    public void addConnectionListener(com.tangosol.net.messaging.ConnectionListener listener)
        {
        // The event dispatcher is created before the first listener is added, so events can be
        // delivered.
        ensureEventDispatcher();
        
        getConnectionListeners().add(listener);
        }
    
    /**
     * Hook invoked when a ping-timeout check is due; no-op by
     * default.
     */
    protected void checkPingTimeouts()
        {
        }
    
    public void closeChannel(com.tangosol.coherence.component.net.extend.Channel channel, boolean fNotify, Throwable cause)
        {
        closeChannel(channel, fNotify, cause, true);
        }
    
    public void closeConnection(Connection connection, boolean fNotify, Throwable cause)
        {
        closeConnection(connection, fNotify, cause, true);
        }
    
    /**
     * Getter for property Codec.<p>
     * The Codec used to encode/decode Messages
     */
    @Override
    public com.tangosol.net.messaging.Codec getCodec()
        {
        return this.__m_Codec;
        }

    /**
     * Getter for property ConnectionListeners.<p>
    * Listeners for ConnectionEvents.
    */
    public Listeners getConnectionListeners()
        {
        return __m_ConnectionListeners;
        }
    
    /**
     * Getter for property MessageFactoryMap.<p>
    * A mapping of request protocol names to request MessageFactory
    * objects.
    */
    public java.util.Map getMessageFactoryMap()
        {
        return __m_MessageFactoryMap;
        }
    
    /**
     * Getter for property Name.<p>
    * Return the name of this peer (used for logging).
    */
    @Override
    public String getName()
        {
        return getServiceName();
        }
    
    /**
     * Getter for property PingInterval.<p>
     * The interval (in millis) between ping-iterations.
     */
    public long getPingInterval()
        {
        return __m_PingInterval;
        }
    
    /**
     * Getter for property PingLastCheckMillis.<p>
     * The timestamp of the last ping-timeout check. Ping-timeouts
     * are checked in {@link #checkPingTimeouts}.
     */
    public long getPingLastCheckMillis()
        {
        return __m_PingLastCheckMillis;
        }
    
    /**
     * Getter for property PingLastMillis.<p>
     * Time of the latest ping-iteration; used to calculate the
     * timeout for the next ping-iteration.
     *
     * @see #getPingInterval
     */
    public long getPingLastMillis()
        {
        return __m_PingLastMillis;
        }
    
    /**
     * Getter for property PingNextCheckMillis.<p>
     * Calculated time of the next ping-timeout check, or
     * Long.MAX_VALUE if no check is due.
     */
    public long getPingNextCheckMillis()
        {
        long ldtLast = getPingLastMillis();
        long cMillis = getPingTimeout();
        
        // No check is due when the timeout is disabled (0), when no ping has been sent yet, or
        // when the check for the current ping already ran. For example, last=10000 and
        // timeout=3000 give 13000.
        return cMillis == 0L || ldtLast == 0L || getPingLastCheckMillis() > 0L
                ? Long.MAX_VALUE : ldtLast + cMillis;
        }
    
    /**
     * Getter for property PingTimeout.<p>
     * The timeout (in millis) of a ping-response.
     */
    public long getPingTimeout()
        {
        return __m_PingTimeout;
        }
    
    /**
     * Getter for property ProtocolMap.<p>
    * A mapping of Protocol names to Protocol objects.
    */
    public java.util.Map getProtocolMap()
        {
        return __m_ProtocolMap;
        }
    
    /**
     * Getter for property ReceiverMap.<p>
    * A mapping of Receiver names to Receiver objects.
    */
    public java.util.Map getReceiverMap()
        {
        return __m_ReceiverMap;
        }
    
    /**
     * Getter for property RequestTimeout.<p>
     * The maximum number of milliseconds the Peer will wait for a
     * synchronous response.
     */
    public long getRequestTimeout()
        {
        return __m_RequestTimeout;
        }
    
    /**
     * Getter for property StatsBytesReceived.<p>
    * The number of bytes received.
    */
    public long getStatsBytesReceived()
        {
        return __m_StatsBytesReceived;
        }
    
    /**
     * Getter for property StatsBytesSent.<p>
    * The number of bytes sent.
    */
    public long getStatsBytesSent()
        {
        return __m_StatsBytesSent;
        }
    
    /**
     * Getter for property StatsSent.<p>
    * The number of messages sent.
    */
    public long getStatsSent()
        {
        return __m_StatsSent;
        }
    
    /**
     * Getter for property StatsTimeoutCount.<p>
    * The number of requests that timed out.
    */
    public long getStatsTimeoutCount()
        {
        return __m_StatsTimeoutCount;
        }
    
    /**
     * Getter for property WrapperStreamFactoryList.<p>
    * The list of WrapperStreamFactories to wrap the output and
    * input streams in stream-based protocols.
    */
    public java.util.List getWrapperStreamFactoryList()
        {
        return __m_WrapperStreamFactoryList;
        }
    
    // Accessor for the property "Channel"
    public com.tangosol.coherence.component.net.extend.Channel get_Channel()
        {
        return this.__m_Channel;
        }
    
    /**
     * Getter for the child component classes, indexed by the child
     * name key.
     */
    @Override
    protected java.util.Map get_ChildClasses()
        {
        return __mapChildren;
        }
    
    public Connection get_Connection()
        {
        return __m_Connection;
        }

    /**
     * Factory method for creating the connection for this peer.
     *
     * @return a {@link Connection} instance.
     */
    protected Connection instantiateConnection()
        {
        return null;
        }
    
    /**
     * Notification that the specified Channel has been closed.
     *
     * @param channel  the Channel that has been closed
     */
    public void onChannelClosed(com.tangosol.coherence.component.net.extend.Channel channel)
        {
        // Channel 0 is the primary Channel, and its open and close events are not traced.
        if (channel.getId() != 0 && Component._isTraceEnabled(6))
            {
            Component._trace("Closed: " + channel, 6);
            }
        }
    
    /**
     * Notification that the specified Channel has been opened.
     *
     * @param channel  the Channel that has been opened
     */
    public void onChannelOpened(com.tangosol.coherence.component.net.extend.Channel channel)
        {
        if (channel.getId() != 0 && Component._isTraceEnabled(6))
            {
            Component._trace("Opened: " + channel, 6);
            }
        }
    
    @Override
    protected void onExit()
        {
        // Close Connection
        get_Connection().closeInternal(false /*no-notify*/, null, -1L );
        
        super.onExit();
        }
    
    /**
     * Callback method from Channel.Receiver; invoked on every
     * Message received via this Peer's primary Channel.
     */
    @Override
    public void onMessage(com.tangosol.net.messaging.Message message)
        {
        message.run();
        }
    
    /**
     * Callback invoked when the service has been completely
     * stopped.
     */
    @Override
    protected void onServiceStopped()
        {
        super.onServiceStopped();
        
        Component._trace(("Stopped: "+this), 5);
        }
    
    /**
     * Hook invoked when the ping interval has elapsed; no-op by
     * default.
     */
    protected void ping()
        {
        }
    
    /**
     * Notification that the specified Channel has registered.
     *
     * @param channel  the Channel that has registered
     */
    @Override
    public void registerChannel(com.tangosol.net.messaging.Channel channel)
        {
        // ignore
        }
    
    /**
     * Register the specified Protocol.
     *
     * @param protocol  the Protocol to register
     *
     * @throws IllegalStateException if the service has already
     *         been started
     */
    @Override
    public void registerProtocol(Protocol protocol)
        {
        // check state
        if (getServiceState() > SERVICE_INITIAL)
            {
            throw new IllegalStateException();
            }
        
        // check arg
        if (protocol == null)
            {
            throw new IllegalArgumentException("protocol cannot be null");
            }
        
        String sProtocol = protocol.getName();
        if (sProtocol == null)
            {
            throw new IllegalArgumentException(
                "missing protocol name: " + protocol);
            }
        
        // register
        getProtocolMap().put(sProtocol, protocol);
        }
    
    /**
     * Register the specified Channel.Receiver.
     *
     * @param receiver  the Channel.Receiver to register
     *
     * @throws IllegalStateException if the service has already
     *         been started
     */
    @Override
    public void registerReceiver(com.tangosol.net.messaging.Channel.Receiver receiver)
        {
        // check state
        if (getServiceState() > SERVICE_INITIAL)
            {
            throw new IllegalStateException();
            }
        
        // check arg
        if (receiver == null)
            {
            throw new IllegalArgumentException("receiver cannot be null");
            }
        
        String sReceiver = receiver.getName();
        if (sReceiver == null)
            {
            throw new IllegalArgumentException(
                "missing receiver name: " + receiver);
            }
        
        // register
        getReceiverMap().put(sReceiver, receiver);
        }
    
    /**
     * Release the specified ReadBuffer; no-op by default.
     */
    protected void releaseReadBuffer(com.tangosol.io.ReadBuffer buffer)
        {
        }
    
    /**
     * Release the specified WriteBuffer; no-op by default.
     */
    protected void releaseWriteBuffer(com.tangosol.io.WriteBuffer buffer, Throwable e)
        {
        }
    
    /**
     * Unregister a ConnectionListener.
     */
    @Override
    public void removeConnectionListener(ConnectionListener listener)
        {
        getConnectionListeners().remove(listener);
        }
    
    /**
     * Reset the Service statistics.
     */
    @Override
    public void resetStats()
        {
        setStatsBytesReceived(0L);
        setStatsBytesSent(0L);
        setStatsSent(0L);
        setStatsTimeoutCount(0L);
        
        super.resetStats();
        }
    
    // Accessor for the property "Codec"
    /**
     * Setter for property Codec.<p>
     * The Codec used to encode/decode Messages
     */
    @Override
    public void setCodec(com.tangosol.net.messaging.Codec codec)
        {
        this.__m_Codec = codec;
        }
    
    // Accessor for the property "MessageFactoryMap"
    /**
     * Setter for property MessageFactoryMap.<p>
     * A mapping of request protocol names to request MessageFactory
     * objects.
     */
    protected void setMessageFactoryMap(java.util.Map map)
        {
        __m_MessageFactoryMap = map;
        }
    
    // Accessor for the property "PingInterval"
    /**
     * Setter for property PingInterval.<p>
     * The interval (in millis) between ping-iterations (the time
     * in between pings).
     */
    protected void setPingInterval(long cMillis)
        {
        __m_PingInterval = cMillis;
        }
    
    // Accessor for the property "PingLastCheckMillis"
    /**
     * Setter for property PingLastCheckMillis.<p>
     * The timestamp of the last ping-timeout check. Ping-timeouts
     * are checked in {@link #checkPingTimeouts}.
     */
    protected void setPingLastCheckMillis(long ldt)
        {
        __m_PingLastCheckMillis = ldt;
        }
    
    // Accessor for the property "PingLastMillis"
    /**
     * Setter for property PingLastMillis.<p>
     * Time of the latest ping-iteration; used to calculate the
     * timeout for the next ping-iteration.
     * 
     * @see #getPingInterval
     */
    protected void setPingLastMillis(long ldt)
        {
        __m_PingLastMillis = ldt;
        }
    
    // Accessor for the property "PingTimeout"
    /**
     * Setter for property PingTimeout.<p>
     * The timeout (in millis) of a ping-response.
     */
    protected void setPingTimeout(long cMillis)
        {
        __m_PingTimeout = cMillis;
        }
    
    // Accessor for the property "Protocol"
    /**
     * Setter for property Protocol.<p>
     * The default protocol (if there is only one).
     */
    protected void setProtocol(Protocol protocol)
        {
        this.__m_Protocol = protocol;
        }
    
    // Accessor for the property "ProtocolMap"
    /**
     * Setter for property ProtocolMap.<p>
     * A mapping of Protocol names to Protocol objects.
     */
    protected void setProtocolMap(java.util.Map map)
        {
        __m_ProtocolMap = map;
        }
    
    // Accessor for the property "ReceiverMap"
    /**
     * Setter for property ReceiverMap.<p>
     * A mapping of Receiver names to Receiver objects.
     */
    protected void setReceiverMap(java.util.Map map)
        {
        __m_ReceiverMap = map;
        }
    
    // Accessor for the property "RequestTimeout"
    /**
     * Setter for property RequestTimeout.<p>
     * The maximum number of milliseconds the Peer will wait for a
     * synchronous response.
     */
    protected void setRequestTimeout(long cMillis)
        {
        __m_RequestTimeout = cMillis;
        }
    
    // Accessor for the property "StatsBytesReceived"
    /**
     * Setter for property StatsBytesReceived.<p>
     * The number of bytes received.
     */
    protected void setStatsBytesReceived(long pStatsBytesReceived)
        {
        __m_StatsBytesReceived = pStatsBytesReceived;
        }
    
    // Accessor for the property "StatsBytesSent"
    /**
     * Setter for property StatsBytesSent.<p>
     * The number of bytes sent.
     */
    protected void setStatsBytesSent(long pStatsBytesSent)
        {
        __m_StatsBytesSent = pStatsBytesSent;
        }
    
    // Accessor for the property "StatsSent"
    /**
     * Setter for property StatsSent.<p>
     * The number of messages sent.
     */
    protected void setStatsSent(long pStatsSent)
        {
        __m_StatsSent = pStatsSent;
        }
    
    // Accessor for the property "StatsTimeoutCount"
    /**
     * Setter for property StatsTimeoutCount.<p>
     * The number of requests that timed out.
     */
    protected void setStatsTimeoutCount(long pStatsTimeoutCount)
        {
        __m_StatsTimeoutCount = pStatsTimeoutCount;
        }
    
    // Accessor for the property "WrapperStreamFactoryList"
    /**
     * Setter for property WrapperStreamFactoryList.<p>
     * The list of WrapperStreamFactories to wrap the output and
     * input streams in stream-based protocols.
     */
    protected void setWrapperStreamFactoryList(java.util.List listFactory)
        {
        this.__m_WrapperStreamFactoryList = listFactory;
        }
    
    // Accessor for the property "Channel"
    /**
     * Setter for property Channel.<p>
     * The primary Channel.
     */
    protected void set_Channel(com.tangosol.coherence.component.net.extend.Channel channel)
        {
        this.__m_Channel = channel;
        }
    
    protected void set_Connection(Connection connection)
        {
        this.__m_Connection = connection;
        }
    
    /**
     * unregisterChannel().
     */
    @Override
    public void unregisterChannel(com.tangosol.net.messaging.Channel channel)
        {
        // not implemented
        }
    
    // ---- Declared methods ----
    
    @Override
    protected void __initPrivate()
        {
        
        super.__initPrivate();
        try
            {
            setConnectionListeners(new Listeners());
            setProtocolMap(new HashMap());
            setReceiverMap(new HashMap());
            }
        catch (java.lang.Exception e)
            {
            // re-throw as a runtime exception
            throw new com.tangosol.util.WrapperException(e);
            }
        }
    
    /**
     * Parse an XmlElement to extract a memory size.
     */
    protected static long parseMemorySize(com.tangosol.run.xml.XmlElement xml, String sElement, long cbDefault)
        {
        if (xml != null)
            {
            String sValue = xml.getSafeElement(sElement).getString();
            // An empty element keeps the default. An unparsable size is rethrown naming the
            // element and its value.
            if (sValue.length() != 0)
                {
                try
                    {
                    cbDefault = Base.parseMemorySize(sValue);
                    }
                catch (RuntimeException e)
                    {
                    throw Base.ensureRuntimeException(e, "illegal \"" +
                        sElement + "\" value: " + sValue);
                    }
                }
            }
        
        return cbDefault;
        }
    
    /**
     * Create a new WriteBuffer instance.
     */
    protected com.tangosol.io.WriteBuffer allocateWriteBuffer()
        {
        return new ByteArrayWriteBuffer(1024);
        }
    
    /**
     * Process an IdentityToken and assert an identity.
     */
    public javax.security.auth.Subject assertIdentityToken(Object oToken)
        {
        Security.getInstance();
        return Security.getIdentityAsserter().assertIdentity(oToken);
        }
    
    /**
     * Convert a serialized identity to the appropriate identity as
     * defined by the identity transformer.
     */
    public Object deserializeIdentityToken(byte[] abToken)
        {
        Object oToken;
        // A null token byte array maps to a null token without touching the serializer.
        if (abToken != null)
            {
            try
                {
                ByteArrayReadBuffer bab =
                    new ByteArrayReadBuffer(abToken);
                com.tangosol.io.ReadBuffer.BufferInput in = bab.getBufferInput();
                
                oToken = ensureSerializer().deserialize(in);
                }
            catch (Exception e)
                {
                Component._trace(e, "An exception occurred while "
                    + "deserializing an identity token");
                // The cause is traced, but callers receive only a generic SecurityException.
                throw new SecurityException("invalid identity token");
                }
            }
        else
            {
            oToken = null;
            }
        return oToken;
        }
    
    /**
     * Report all relevant Service statistics since last reset.
     *
     * @return a String representing aggregate stats for this
     *         Service over time.
     */
    @Override
    public String formatStats()
        {
        // The elapsed time is clamped at 0 in case the clock moved behind the reset time.
        long cMillis = Math.max(System.currentTimeMillis() - getStatsReset(), 0);
        
        long cbReceived = getStatsBytesReceived();
        long cbSent     = getStatsBytesSent();
        // Bytes are converted to per-second rates. For example, 5000 bytes over 2000 ms give 2500
        // B/s. A zero elapsed time reports 0 instead of dividing by zero.
        long cbpsIn     = (cMillis == 0L )? 0 : cbReceived * 1000 / cMillis;
        long cbpsOut    = (cMillis == 0L )? 0 : cbSent     * 1000 / cMillis;
        
        StringBuffer sb = new StringBuffer(super.formatStats());
        
        sb.append(", BytesReceived=")
          .append(Base.toMemorySizeString(cbReceived, false))
          .append(", BytesSent=")
          .append(Base.toMemorySizeString(cbSent, false))
          .append(", ThroughputInbound=")
          .append(Base.toBandwidthString(cbpsIn, false))
          .append(", ThroughputOutbound=")
          .append(Base.toBandwidthString(cbpsOut, false));
        
        return sb.toString();
        }
    
    /**
     * Transform the specified Subject into an identity token.
     */
    public Object generateIdentityToken(Subject subject)
        {
        Security.getInstance();
        return Security.getIdentityTransformer().transformIdentity(subject);
        }
    
    /**
     * Return the MessageFactory of the current version of the
     * default Protocol.
     */
    protected Protocol.MessageFactory getMessageFactory()
        {
        Protocol protocol = getProtocol();
        return protocol.getMessageFactory(protocol.getCurrentVersion());
        }
    
    /**
     * @return the time of the next ping-iteration, or
     *         Long.MAX_VALUE if pinging is disabled
     */
    public long getPingNextMillis()
        {
        long ldtLast = getPingLastMillis();
        long cMillis = getPingInterval ();
        
        // An interval of 0 disables pinging. When no ping has been sent yet, the next ping is due
        // immediately. For example, last=10000 and interval=5000 give 15000.
        return cMillis == 0L ? Long.MAX_VALUE        :
               ldtLast == 0L ? Base.getSafeTimeMillis() : ldtLast + cMillis;
        }
    
    /**
     * Return the default Protocol, resolving it from the "Protocol"
     * child component on first access.
     */
    @Override
    public Protocol getProtocol()
        {
        Protocol protocol = __m_Protocol;
        if (protocol == null)
            {
            // The "Protocol" child is looked up once and cached. Later calls return the cached
            // instance.
            protocol = (Protocol) _findChild("Protocol");
            setProtocol(protocol);
            }
        return protocol;
        }
    
    @Override
    public Protocol getProtocol(String sName)
        {
        return (Protocol) getProtocolMap().get(sName);
        }
    
    @Override
    public Channel.Receiver getReceiver(String sName)
        {
        return (Channel.Receiver) getReceiverMap().get(sName);
        }
    
    /**
     * Limit the wait time so that the next ping or ping-timeout
     * check is not missed.
     */
    @Override
    public long getWaitMillis()
        {
        long cMillis = super.getWaitMillis();
        if (getPingInterval() > 0L)
            {
            long ldtNow  = Base.getSafeTimeMillis();
            long ldtNext = Math.min(getPingNextMillis(), getPingNextCheckMillis());
            // -1 is returned when the next deadline has already passed, which the base service
            // treats as no wait. A positive value is the number of milliseconds until the
            // deadline.
            long cNext   = ldtNext > ldtNow ? ldtNext - ldtNow : -1L;
            
            // 0 from the base class means wait indefinitely, so the ping deadline replaces it
            // rather than being combined with min.
            cMillis = cMillis == 0L ? cNext : Math.min(cNext, cMillis);
            }
        return cMillis;
        }
    
    /**
     * Wait as the base does; a wait that ends at the next ping or
     * ping-timeout check sets the notification, so onNotify does it.
     */
    @Override
    protected void onWait()
            throws InterruptedException
        {
        super.onWait();
        
        if (getPingInterval() > 0L && Base.getSafeTimeMillis() >=
                Math.min(getPingNextMillis(), getPingNextCheckMillis()))
            {
            setNotification(true);
            }
        }
    
    public void onConnectionClosed(Connection connection)
        {
        // Events are raised only for Connections other than this Peer's own internal Connection.
        if (get_Connection() != connection)
            {
            dispatchConnectionEvent(connection,
                ConnectionEvent.CONNECTION_CLOSED, null);
        
            if (Component._isTraceEnabled(6))
                {
                Component._trace("Closed: " + connection, 6);
                }
            }
        }
    
    public void onConnectionError(Connection connection, Throwable cause)
        {
        if (get_Connection() != connection)
            {
            dispatchConnectionEvent(connection,
                ConnectionEvent.CONNECTION_ERROR, cause);
        
            if (Component._isTraceEnabled(6))
                {
                Component._trace("Closed: " + connection +
                    " due to:\n" + Component.getStackTrace(cause), 6);
                }
            }
        }
    
    public void onConnectionOpened(Connection connection)
        {
        if (get_Connection() != connection)
            {
            dispatchConnectionEvent(connection,
                ConnectionEvent.CONNECTION_OPENED, null);
        
            if (Component._isTraceEnabled(6))
                {
                Component._trace("Opened: " + connection, 6);
                }
            }
        }
    
    @Override
    public void onServiceStarted()
        {
        super.onServiceStarted();
        
        DaemonPool pool = getDaemonPool();
        // The daemon pool is started only when threads are configured. Otherwise every message
        // runs on the service thread, because onNotify checks pool.isStarted().
        if (pool.getDaemonCount() > 0)
            {
            pool.setThreadGroup(new ThreadGroup(getServiceName()));
            pool.start();
            }
        
        Component._trace(("Started: "+this), 5);
        }
    
    /**
     * Queue the specified Message on this Service if it is a
     * peer-internal Message addressed to this Peer; otherwise
     * send it to the remote endpoint.
     */
    public void post(com.tangosol.net.messaging.Message message)
        {
        Component._assert(message != null);
        
        Service$EventDispatcher dispatcher = (Service$EventDispatcher) getEventDispatcher();
        if (dispatcher != null)
            {
            // drain any event overflow prior to processing a new message
            dispatcher.drainOverflow();
            }
        
        Channel channel = message.getChannel();
        Component._assert(channel != null);
        
        // Only negative (reserved) type ids addressed to this Peer's own receiver stay local.
        // Every other message is encoded and sent to the remote endpoint.
        if (this == channel.getReceiver() && message.getTypeId() < 0 /* reserved TypeID */)
            {
            // special (peer-internal) message
            getQueue().add(message);
            }
        else
            {
            // encode and send to the remote endpoint
            send(message);
            }
        }
    
    /**
     * Serialize an identity to a byte array.
     */
    public byte[] serializeIdentityToken(Object oToken)
        {
        byte[] ab;
        // A null token serializes to null, so a Subject with no identity sends no token bytes.
        if (oToken != null)
            {
            try
                {
                ByteArrayWriteBuffer bab =
                    new ByteArrayWriteBuffer(1024);
                com.tangosol.io.WriteBuffer.BufferOutput out = bab.getBufferOutput();
                
                ensureSerializer().serialize(out, oToken);
                
                ab = bab.toByteArray();
                }
            catch (Exception e)
                {
                Component._trace(e, "An exception occurred while "
                    + "serializing an identity token");
                throw new SecurityException("unable to produce identity token");
                }
            }
        else
            {
            ab = null;
            }
        return ab;
        }
    
    /**
     * Close the specified Connection if no response to its last
     * ping was received within the ping timeout.
     */
    protected void checkPingTimeout(Connection connection)
        {
        long cMillis = getPingTimeout();
        if (cMillis > 0)
            {
            long ldtPing = connection.getPingLastMillis();
            // A ping time of 0 means no ping is outstanding. The Connection is closed without
            // notification once the timeout has elapsed since its last ping; for example,
            // ping=1000 and timeout=500 close it at 1500.
            if (ldtPing > 0 && Base.getSafeTimeMillis() >= ldtPing + cMillis)
                {
                connection.close(false, new ConnectionException(
                        "did not receive a response to a ping within " +
                        cMillis + " millis", connection));
                }
            }
        }
    
    /**
     * Closes a Channel using a request on this Peer's primary
     * Channel.
     *
     * @param channel   the Channel to close
     * @param fNotify   pass <tt>true</tt> to notify the close
     *        listeners
     * @param cause     an Exception describing why the Channel
     *        is being closed
     * @param fWait     pass <tt>true</tt> to wait for the close
     *        request to be processed
     */
    public void closeChannel(com.tangosol.coherence.component.net.extend.Channel channel, boolean fNotify, Throwable cause, boolean fWait)
        {
        Component._assert(channel != null);
        
        com.tangosol.coherence.component.net.extend.Channel channelPeer = get_Channel();
        com.tangosol.net.messaging.Protocol.MessageFactory factoryPeer = channelPeer.getMessageFactory();
        Peer$MessageFactory$CloseChannel request = (Peer$MessageFactory$CloseChannel) factoryPeer.createMessage(
                Peer$MessageFactory$CloseChannel.TYPE_ID);
        request.setCause(cause);
        request.setChannelClose(channel);
        request.setNotify(fNotify);
        
        // With fWait the close is a blocking request on the primary Channel; otherwise it is sent
        // one-way.
        if (fWait)
            {
            channelPeer.request(request);
            }
        else
            {
            channelPeer.send(request);
            }
        }
    
    /**
     * Closes a Connection using a request on this Peer's primary
     * Channel.
     *
     * @param connection  the Connection to close
     * @param fNotify     pass <tt>true</tt> to notify the close
     *        listeners
     * @param cause       an Exception describing why the
     *        Connection is being closed
     * @param fWait       pass <tt>true</tt> to wait for the close
     *        request to be processed
     */
    public void closeConnection(Connection connection, boolean fNotify, Throwable cause, boolean fWait)
        {
        Component._assert(connection != null);
        
        com.tangosol.coherence.component.net.extend.Channel channelPeer = get_Channel();
        com.tangosol.net.messaging.Protocol.MessageFactory factoryPeer = channelPeer.getMessageFactory();
        Peer$MessageFactory$CloseConnection request = (Peer$MessageFactory$CloseConnection) factoryPeer.createMessage(
                Peer$MessageFactory$CloseConnection.TYPE_ID);
        request.setCause(cause);
        request.setConnectionClose(connection);
        request.setNotify(fNotify);
        
        if (fWait)
            {
            channelPeer.request(request);
            }
        else
            {
            channelPeer.send(request);
            }
        }
    
    /**
    * Dispatch the specified Connection event.
    *
    * @param connection  the Connection that is related to this
    *        event
    * @param nType       the event type, as defined by one of
    *        the ConnectionEvent.CONNECTION_* constants
    * @param cause       an exception describing why this event
    *        was raised (optional)
    */
    protected void dispatchConnectionEvent(com.tangosol.net.messaging.Connection connection, int nType, Throwable cause)
        {
        Listeners listeners = getConnectionListeners();
        // No event object is built or dispatched when there are no listeners.
        if (!listeners.isEmpty())
            {
            ConnectionEvent evt = new ConnectionEvent(connection, nType, cause);
            dispatchEvent(evt, listeners);
            }
        }
    
    /**
     * Deliver the event on the event dispatcher through a DispatchEvent
     * child (the base Service delivers only MemberEvents).
     */
    @Override
    public void dispatchEvent(java.util.EventObject evt, Listeners listeners)
        {
        Peer$DispatchEvent task = (Peer$DispatchEvent) _newChild("DispatchEvent");
        task.setEvent(evt);
        task.setListeners(listeners);
        ensureEventDispatcher().getQueue().add(task);
        }
    
    /**
     * Encode the specified Message, preceded by the id of its
     * Channel, to the specified BufferOutput.
     */
    protected void encodeMessage(com.tangosol.net.messaging.Message message, com.tangosol.io.WriteBuffer.BufferOutput out, boolean fFilter)
            throws java.io.IOException
        {
        Component._assert(message != null);        
        Component._assert(out != null);
        
        Channel channel = message.getChannel();
        Component._assert(channel != null);
        
        Codec codec = getCodec();
        Component._assert(codec != null);
        
        if (fFilter)
            {
            out = filterBufferOutput(out);
            }
        
        // The Channel id is written first, inside the filtered stream. decodeMessage and
        // onMessageDecodeException read it back as the first packed int after applying the same
        // filters.
        out.writePackedInt(channel.getId());
        
        codec.encode(channel, message, out);
        
        // Closing the filtered output flushes any filters that buffer or compress. Without it the
        // encoded bytes could be incomplete.
        out.close();
        }
    
    /**
    * Getter for property Protocols.
    *
    * Return a mapping of registered Protocol names to Protocol
    * objects.
    *
    * @return a Map of (String, Protocol) tuples
    */
    @Override
    public java.util.Map getProtocols()
        {
        Map mapProtocol = getProtocolMap();
        synchronized (mapProtocol)
            {
            // The copy is taken under the map's lock. Callers get a snapshot that later
            // registrations do not change.
            return new HashMap(mapProtocol);
            }
        }
    
    /**
    * Getter for property Receivers.
    *
    * Return a mapping of registered Receiver names to Receiver
    * objects.
    *
    * @return a Map of (String, Receiver) tuples
    */
    @Override
    public java.util.Map getReceivers()
        {
        Map mapReceiver = getReceiverMap();
        synchronized (mapReceiver)
            {
            return new HashMap(mapReceiver);
            }
        }
    
    /**
     * Used by the Connection to pass incoming data to this Peer.
     *
     * @param buffer      the ReadBuffer containing data received
     *        from the remote endpoint
     * @param connection  the Connection on which the buffer is
     *        received
     */
    public void receive(com.tangosol.io.ReadBuffer buffer, Connection connection)
        {
        // validate the arguments
        Component._assert(buffer      != null);
        Component._assert(connection  != null);
        
        Channel             channel = get_Channel();
        if (channel == null)
            {
            // Data arriving before the primary Channel exists, or after it is gone, is discarded.
            return;
            }
        
        Protocol.MessageFactory factory = channel.getMessageFactory();
        if (factory == null)
            {
            return;
            }
        
        Peer$MessageFactory$EncodedMessage msg = (Peer$MessageFactory$EncodedMessage) factory.createMessage(
            Peer$MessageFactory$EncodedMessage.TYPE_ID);
        msg.setChannel(channel);
        msg.setConnection(connection);
        msg.setReadBuffer(buffer);
        
        // Decoding is deferred: the raw buffer is queued and processed on the service thread in
        // onNotify.
        post(msg);
        }
    
    /**
     * Request the service to shut down and, if called from another
     * thread, wait for it to stop.
     */
    @Override
    public synchronized void shutdown()
        {
        // The shutdown notification is sent only once, while the service is started and not yet
        // stopping. Repeated calls skip it.
        if (isStarted() && getServiceState() < SERVICE_STOPPING)
            {
            com.tangosol.coherence.component.net.extend.Channel channel = get_Channel();
            channel.send(channel.createMessage(
                Peer$MessageFactory$NotifyShutdown.TYPE_ID));
            }
        
        Thread thread = getThread();
        // When called on the service thread itself, the method returns without waiting, because
        // waiting there could never finish.
        if (thread != Thread.currentThread())
            {
            while (isStarted() && getServiceState() < SERVICE_STOPPED)
                {
                // shutting down in a different thread, just wait
                try
                    {
                    // wait() releases this monitor, which is held because shutdown is
                    // synchronized. The service thread is expected to notify it as its state
                    // changes.
                    wait();
                    }
                catch (InterruptedException e)
                    {
                    // The interrupt flag is restored before the exception is rethrown as
                    // unchecked, so callers can still see it.
                    Thread.currentThread().interrupt();
                    throw new WrapperException(e);
                    }
                }        
            
            // The loop also ends when the service is no longer started before reaching STOPPED. In
            // that case stop() forces termination.
            if (getServiceState() != SERVICE_STOPPED)
                {
                // the service has not stopped; stop it directly
                stop();
                }
            }
        }
    
    /**
     * Accept a new Channel on the specified Connection and bound
     * to the specified Channel URI.
     */
    public com.tangosol.net.messaging.Channel acceptChannel(Connection connection, java.net.URI uri, ClassLoader loader, com.tangosol.net.messaging.Channel.Receiver receiver, javax.security.auth.Subject subject)
        {
        Component._assert(connection != null);
        
        com.tangosol.coherence.component.net.extend.Channel channelPeer = get_Channel();
        com.tangosol.net.messaging.Protocol.MessageFactory factoryPeer = channelPeer.getMessageFactory();
        Peer$MessageFactory$AcceptChannel request = (Peer$MessageFactory$AcceptChannel) factoryPeer.createMessage(
                Peer$MessageFactory$AcceptChannel.TYPE_ID);
        request.setChannelUri(uri);
        request.setClassLoader(loader);
        request.setConnection(connection);
        
        // pass the serialized identity token of the Subject, if any
        Object oIdentityToken = generateIdentityToken(subject);
        byte[] abIdentityToken  = serializeIdentityToken(oIdentityToken);
        request.setIdentityToken(abIdentityToken);
        
        request.setReceiver(receiver);
        request.setSubject(subject);
        
        // The request is issued on the primary Channel and then waited on with RequestTimeout. A
        // missing response ends up in waitForResponse's timeout handling.
        Request.Status status = (Request.Status) channelPeer.request(request);
        Peer$MessageFactory$AcceptChannelResponse response = (Peer$MessageFactory$AcceptChannelResponse)
            status.waitForResponse(getRequestTimeout());
        return (Channel) response.getResult();
        }
    
    /**
     * Create a Channel on the specified Connection governed by
     * the specified Protocol.
     */
    public java.net.URI createChannel(Connection connection, com.tangosol.net.messaging.Protocol protocol, ClassLoader loader, com.tangosol.net.messaging.Channel.Receiver receiver)
        {
        Component._assert(connection != null);
        
        com.tangosol.coherence.component.net.extend.Channel channelPeer = get_Channel();
        com.tangosol.net.messaging.Protocol.MessageFactory factoryPeer = channelPeer.getMessageFactory();
        Peer$MessageFactory$CreateChannel request = (Peer$MessageFactory$CreateChannel) factoryPeer.createMessage(
                Peer$MessageFactory$CreateChannel.TYPE_ID);
        request.setClassLoader(loader);
        request.setConnection(connection);
        request.setProtocol(protocol);
        request.setReceiver(receiver);
        return (URI) channelPeer.request(request);
        }
    
    /**
     * Fully decode the specified Message from the specified
     * BufferInput.
     */
    protected com.tangosol.net.messaging.Message decodeMessage(com.tangosol.io.ReadBuffer.BufferInput in, Connection connection, boolean fFilter)
            throws java.io.IOException
        {
        Component._assert(in         != null);
        Component._assert(connection != null);
        
        Codec codec = getCodec();
        Component._assert(codec != null);
        
        if (fFilter)
            {
            in = filterBufferInput(in);
            }
        
        com.tangosol.coherence.component.net.extend.Channel channel = (com.tangosol.coherence.component.net.extend.Channel) connection.getChannel(
                in.readPackedInt());
        // A message for an unknown or closed Channel is dropped by returning null. The caller
        // treats null as nothing to process.
        if (channel == null || !channel.isOpen())
            {
            // the Channel is unknown or already closed
            return null;
            }
        
        com.tangosol.net.messaging.Message message = codec.decode(channel, in);
        message.setChannel(channel);
        return message;
        }
    
    @Override
    protected void onEnter()
        {
        // open the Connection
        get_Connection().openInternal();
        
        // start the Service
        setStartTimestamp(Base.getSafeTimeMillis());
        resetStats();
        setServiceState(SERVICE_STARTING);
        
        com.tangosol.coherence.component.net.extend.Channel channel = get_Channel();
        channel.send(channel.createMessage(
                Peer$MessageFactory$NotifyStartup.TYPE_ID));
        }
    
    protected void onMessageDecodeException(Throwable cause, com.tangosol.io.ReadBuffer.BufferInput in, Connection connection, boolean fFilter)
        {
        Component._trace(cause, "An exception occurred while decoding a "
                + "Message for Service=" + getServiceName()
                + " received from: " + connection);
        
        // determine how to handle the exception; either close the Connection,
        // or kill the individual Channel
        com.tangosol.coherence.component.net.extend.Channel channel = null;
        try
            {
            if (fFilter)
                {
                in = filterBufferInput(in);
                }
            channel = (com.tangosol.coherence.component.net.extend.Channel) connection.getChannel(
                    in.readPackedInt());
            }
        catch (IOException e) {}
        // Failure on the primary Channel (id 0), or on a Channel that cannot be identified, closes
        // the whole Connection. Otherwise only the affected Channel is closed.
        if (channel == null || !channel.isOpen() || channel.getId() == 0)
            {
            connection.close(true, cause);
            }
        else
            {                                    
            // close only the affected Channel
            channel.close(true, cause);
            }
        }
    
    protected void onMessageEncodeException(Throwable cause, com.tangosol.net.messaging.Message message)
        {
        Component._trace(cause, "An exception occurred while encoding a "
                + ClassHelper.getSimpleName(message.getClass())
                + " for Service=" + getServiceName());
        
        // determine how to handle the exception; either close the Connection,
        // or kill the individual Channel
        com.tangosol.coherence.component.net.extend.Channel channel = (com.tangosol.coherence.component.net.extend.Channel) message.getChannel();
        // The same rule applies here as for decode failures: a closed Channel or the primary
        // Channel escalates to the Connection. The close is deferred through close-on-exit flags
        // rather than done inside the encode path.
        if (!channel.isOpen() || channel.getId() == 0)
            {
            Connection connection = (Connection) channel.getConnection();
        
            connection.setCloseOnExit(true);
            connection.setCloseNotify(true);
            connection.setCloseThrowable(cause);
            }
        else
            {                                    
            // trigger clean-up
            channel.setCloseOnExit(true);
            channel.setCloseNotify(true);
            channel.setCloseThrowable(cause);
            }
        }
    
    /**
     * Open a new <tt>Channel</tt> on the specified
     * <tt>Connection</tt> using the specified <tt>Protocol</tt>.
     *
     * @param protocol  the Protocol that will govern the
     *        Channel's Messages
     * @param sName     the name of the remote Receiver
     * @param subject   the Subject to bind to the Channel
     */
    public com.tangosol.net.messaging.Channel openChannel(Connection connection, com.tangosol.net.messaging.Protocol protocol, String sName, ClassLoader loader, com.tangosol.net.messaging.Channel.Receiver receiver, javax.security.auth.Subject subject)
        {
        Component._assert(connection != null);
        
        com.tangosol.coherence.component.net.extend.Channel channelPeer = get_Channel();
        com.tangosol.net.messaging.Protocol.MessageFactory factoryPeer = channelPeer.getMessageFactory();
        Peer$MessageFactory$OpenChannel request = (Peer$MessageFactory$OpenChannel) factoryPeer.createMessage(
                Peer$MessageFactory$OpenChannel.TYPE_ID);
        request.setClassLoader(loader);
        request.setConnection(connection);
        
        // pass the serialized identity token of the Subject, if any
        Object oIdentityToken = generateIdentityToken(subject);
        byte[] abIdentityToken  = serializeIdentityToken(oIdentityToken);
        request.setIdentityToken(abIdentityToken);
        
        request.setProtocol(protocol);
        request.setReceiver(receiver);
        request.setReceiverName(sName);
        request.setSubject(subject);
        
        Request.Status status = (Request.Status) channelPeer.request(request);
        Peer$MessageFactory$OpenChannelResponse response = (Peer$MessageFactory$OpenChannelResponse)
            status.waitForResponse(getRequestTimeout());
        return (Channel) response.getResult();
        }
    
    /**
     * Open the specified Connection.
     */
    public void openConnection(Connection connection)
        {
        Component._assert(connection != null);
        
        com.tangosol.coherence.component.net.extend.Channel channelPeer = get_Channel();
        com.tangosol.net.messaging.Protocol.MessageFactory factoryPeer = channelPeer.getMessageFactory();
        Peer$MessageFactory$OpenConnection request = (Peer$MessageFactory$OpenConnection) factoryPeer.createMessage(
                Peer$MessageFactory$OpenConnection.TYPE_ID);
        request.setConnectionOpen(connection);
        
        Request.Status status = (Request.Status) channelPeer.request(request);
        // A null status means no response is expected, so the method returns without waiting.
        if (status != null)
            {
            status.waitForResponse(getRequestTimeout());
            }
        }
    
    /**
     * Human-readable description of the service configuration.
     */
    @Override
    public String getDescription()
        {
        StringBuffer sb   = new StringBuffer();
        DaemonPool   pool = getDaemonPool();
        if (pool.isStarted())
            {
            sb.append("ThreadCount=")
              .append(pool.getDaemonCount())
              .append(", HungThreshold=")
              .append(pool.getHungThreshold())
              .append(", TaskTimeout=")
              .append(pool.getTaskTimeout());
            }
        else
            {
            sb.append("ThreadCount=0");
            }
        
        List list = getWrapperStreamFactoryList();
        if (list != null && !list.isEmpty())
            {
            sb.append(", Filters=[");
            Iterator iter = list.iterator();
            while (iter.hasNext())
                {
                sb.append(iter.next().getClass().getName());
                if (iter.hasNext())
                    {
                    sb.append(',');
                    }
                }
            sb.append(']');
            }
        
        Codec codec = getCodec();
        if (codec != null)
            {
            sb.append(", Codec=").append(codec);
            }
        
        sb.append(", Serializer=")
          .append(ensureSerializer().getClass().getName())
          .append(", PingInterval=")
          .append(getPingInterval())
          .append(", PingTimeout=")
          .append(getPingTimeout())
          .append(", RequestTimeout=")
          .append(getRequestTimeout());
        
        return sb.toString();
        }
    
    /**
     * Encode the specified Message and send it over its Channel's
     * Connection.
     */
    protected void send(com.tangosol.net.messaging.Message message)
        {
        com.tangosol.coherence.component.net.extend.Channel channel = (com.tangosol.coherence.component.net.extend.Channel) message.getChannel();
        Component._assert(channel != null);
        // send must run on the Channel's active thread; the assertion enforces this precondition.
        Component._assert(channel.isActiveThread());
        
        // use a temporary buffer to encode the Message
        com.tangosol.io.WriteBuffer buffer = allocateWriteBuffer();
        try
            {
            encodeMessage(message, buffer.getBufferOutput(), true);
            }
        catch (Throwable e)
            {
            // The buffer is released with the cause before error handling, so no path leaks it.
            releaseWriteBuffer(buffer, e);
            onMessageEncodeException(e, message);
            throw Base.ensureRuntimeException(e);
            }
        
        // send the encoded Message over the wire
        Connection connection = (Connection) channel.getConnection();
        try
            {
            connection.send(buffer);
            releaseWriteBuffer(buffer, null);
            }
        catch (Throwable e)
            {
            releaseWriteBuffer(buffer, e);
            
            // close the Connection on exit
            connection.setCloseOnExit(true);
            // A send failure closes the Connection on exit without notifying close listeners,
            // unlike encode failures, which notify.
            connection.setCloseNotify(false);
            connection.setCloseThrowable(e);
            
            throw Base.ensureRuntimeException(e);
            }
        
        // Statistics are updated only after a successful send. Failed sends are not counted.
        setStatsSent(getStatsSent() + 1);
        // buffer.length() is read after releaseWriteBuffer, so release must leave the length
        // readable.
        setStatsBytesSent(getStatsBytesSent() + buffer.length());
        
        if (DEBUG && Component._isTraceEnabled(6))
            {
            Component._trace("Sent: " + message, 6);
            }
        }
    
    /**
     * Register the default Protocol and create the Connection and
     * its primary Channel.
     */
    @Override
    public void onInit()
        {
        // A license error set during static setup blocks every instantiation attempt.
        if (getLicenseError() != null)
            {
            throw new LicenseException("cannot instantiate " +
                get_Name() + ": " + getLicenseError());
            }
        
        // getProtocol resolves the "Protocol" child. It is registered by name while the service
        // state is still initial, which registerProtocol requires.
        Protocol protocol = getProtocol();
        
        // register the protocol
        registerProtocol(protocol);
        
        // create the connection
        Connection connection = new Connection();
        connection.setConnectionManager(this);
        connection.setId(getProcessId());
        // The Connection knows only the current version of the default protocol. Channel 0 uses it
        // as the primary Channel.
        connection.setMessageFactoryMap(Collections.singletonMap(
            protocol.getName(),
            protocol.getMessageFactory(protocol.getCurrentVersion())));
        
        // cache the primary channel
        com.tangosol.coherence.component.net.extend.Channel channel = (com.tangosol.coherence.component.net.extend.Channel)
            connection.getChannel(0);
        // Messages on the primary Channel are delivered back to this Peer's onMessage.
        channel.setReceiver(this);
        
        set_Channel(channel);
        set_Connection(connection);
        
        // The superclass init runs last, after the Connection and primary Channel exist, so later
        // lifecycle steps can rely on them.
        super.onInit();
        }
    
    /**
     * Resolve filter definitions.
     */
    public static void resolveClusterConfig(com.tangosol.run.xml.XmlElement xml, ClusterConfig config)
        {
        if (config == null)
            {
            return;
            }
        
        // Each filter-name is rewritten in place into a filter element with its class and
        // init-params. Names not found in the filter map are left unchanged.
        if (!XmlHelper.isEmpty(xml.getSafeElement("use-filters")))
            {
            XmlElement xmlFilters = xml.getElement("use-filters");
            Map mapClass  = config.getFilterMap();
            Map mapConfig = config.getFilterConfigMap();
            Component._assert(mapClass  != null);
            Component._assert(mapConfig != null);
        
            xmlFilters.setName("filters");
        
            // loop through the filter name
            Iterator iter = xmlFilters.getElements("filter-name");
            while (iter.hasNext())
                {
                XmlElement xmlFilter = (XmlElement) iter.next();
                String     sName     = xmlFilter.getString();
                String     sClass    = (String) mapClass.get(sName);
                if (sClass != null)
                    {
                    xmlFilter.setName("filter");
                    xmlFilter.setString(null);
                    xmlFilter.addElement("class-name").setString(sClass);
        
                    XmlElement xmlConfig = (XmlElement) mapConfig.get(sName);
                    if (xmlConfig != null)
                        {
                        XmlHelper.encodeInitParams(
                            xmlFilter.addElement("init-params"), xmlConfig);
                        }
                    }
                }
            }
        
        // resolve the serializer definition
        resolveSerializer(xml, config.getSerializerMap());
        }
    
    @Override
    protected void onNotify()
        {
        long ldtStart   = Base.getSafeTimeMillis();
        long cReceived  = getStatsReceived();
        long cbReceived = getStatsBytesReceived();
        
        DaemonPool pool = getDaemonPool();
        
        Message message;
        do
            {
            if (isExiting() || (message = (Message) getQueue().removeNoWait()) == null)
                {
                break;
                }
            else
                {
                ++cReceived;
        
                // Raw bytes from a Connection arrive wrapped in an EncodedMessage and are decoded
                // here on the service thread. Decoding here, rather than in receive(), keeps the
                // Connection's I/O thread free of codec and filter work.
                if (message instanceof Peer$MessageFactory$EncodedMessage)
                    {
                    Peer$MessageFactory$EncodedMessage msgImpl = (Peer$MessageFactory$EncodedMessage) message;
                    com.tangosol.io.ReadBuffer buffer = msgImpl.getReadBuffer();
                    // An empty or null buffer is skipped before any statistics are touched. It
                    // therefore counts toward cReceived but adds nothing to the byte totals.
                    if (buffer == null || buffer.length() == 0)
                        {
                        // nothing to decode
                        continue;
                        }
                    int cb           = buffer.length();
                    Connection       connection = msgImpl.getConnection();
        
                    connection.setStatsBytesReceived(connection.getStatsBytesReceived() + cb);
        
                    cbReceived += cb;
                    try
                        {
                        message = decodeMessage(buffer.getBufferInput(), connection, true);
                        }
                    catch (Throwable e)
                        {
                        // A second BufferInput is taken from the same buffer because the first was
                        // partly consumed by the failed decode. The handler must re-read the
                        // Channel id from the start.
                        onMessageDecodeException(e, buffer.getBufferInput(), connection, true);
        
                        // nothing to process
                        continue;
                        }
                    finally
                        {
                        // The buffer is released in finally, so it is freed whether decoding
                        // succeeds, fails or returns null. The buffer must not be used after this
                        // point.
                        releaseReadBuffer(buffer);
                        }
        
                    // decodeMessage returns null when the Channel id names an unknown or closed
                    // Channel. Such a message is silently dropped.
                    if (message == null)
                        {
                        continue;
                        }
        
                    if (DEBUG && Component._isTraceEnabled(6))
                        {
                        Component._trace("Received: " + message, 6);
                        }
                    }
        
                com.tangosol.coherence.component.net.extend.Channel channel = (com.tangosol.coherence.component.net.extend.Channel) message.getChannel();
                // The Channel may have closed between posting and processing, so it is rechecked
                // here on the service thread.
                if (channel == null || !channel.isOpen())
                    {
                    // guard against closed Channel
                    continue;
                    }
        
                Connection connection = (Connection) channel.getConnection();
                if (connection == null || !connection.isOpen())
                    {
                    // guard against dropped Connection
                    continue;
                    }
        
                connection.setStatsReceived(connection.getStatsReceived() + 1);
        
                // Messages whose Channel is received by this Peer itself, and messages flagged
                // execute-in-order, always run on the service thread so their relative order is
                // kept. All messages also run on the service thread while the daemon pool is not
                // started. Only the remaining messages are handed to the pool, where they may
                // complete in any order.
                if (this == channel.getReceiver() ||
                    !pool.isStarted() ||
                    message.isExecuteInOrder())
                    {
                    // process the Message on the service thread
                    channel.receive(message);
                    }
                else
                    {
                    // process the Message on the daemon pool
                    pool.add(message);
                    }
                }
            }
        while (true);
        
        long ldtNow = Base.getSafeTimeMillis();
        // The ping-timeout check runs before a new ping is sent. A new ping resets
        // PingLastCheckMillis to 0, which re-arms the next check.
        if (ldtNow >= getPingNextCheckMillis())
            {
            checkPingTimeouts();
            // A non-zero PingLastCheckMillis makes getPingNextCheckMillis return Long.MAX_VALUE.
            // This allows only one timeout check per ping-iteration.
            setPingLastCheckMillis(ldtNow);
            }
        if (ldtNow >= getPingNextMillis())
            {
            ping();
            // Clearing the last-check time lets the timeout check for this new ping happen at
            // ldtNow + PingTimeout.
            setPingLastCheckMillis(0L);
            setPingLastMillis(ldtNow);
            }

        // recalculate statistics
        setStatsReceived(cReceived);
        setStatsBytesReceived(cbReceived);
        // CPU time is approximated by the wall-clock time of this cycle. For example, a start of
        // 1000 and now of 1015 adds 15 ms.
        setStatsCpu(getStatsCpu() + (ldtNow - ldtStart));
        
        super.onNotify();
        }
    
    @Override
    protected void onServiceStarting()
        {
        super.onServiceStarting();
        
        if (getCodec() == null)
            {
            setCodec(new com.tangosol.coherence.component.net.extend.Codec());
            }
        
        // process Protocols and create MessageFactory map
        java.util.Map mapFactory = new HashMap();
        // Every registered Protocol must have a name and support its current version. Otherwise
        // startup fails with IllegalArgumentException.
        Iterator iter = getProtocolMap().values().iterator();
        while (iter.hasNext())
            {
            Protocol protocol = (Protocol) iter.next();
            int      nVersion = protocol.getCurrentVersion();
            String   sName    = protocol.getName();
            Protocol.MessageFactory factory
                             = protocol.getMessageFactory(nVersion);
            if (sName == null)
                {
                throw new IllegalArgumentException(
                    "protocol has no name: " + protocol);
                }
        
            if (factory == null)
                {
                throw new IllegalArgumentException(
                    "unsupported protocol version: " + nVersion);
                }
        
            mapFactory.put(sName, factory);
            }
        
        // The factory map is frozen at start. Protocols registered later cannot be added, which
        // matches registerProtocol rejecting calls after the initial state.
        setMessageFactoryMap(Collections.unmodifiableMap(mapFactory));
        }
    
    /**
     * Configure the Peer from the specified XML.
     */
    @Override
    public synchronized void configure(XmlElement xml)
        {
        super.configure(xml);
        
        if (xml != null)
            {
            XmlElement xmlCat = xml.getSafeElement("outgoing-message-handler");
            setRequestTimeout(Service.parseTime(xmlCat, "request-timeout", getRequestTimeout()));
            // The heartbeat timeout defaults to the request timeout parsed on the previous line,
            // not to the current ping timeout.
            setPingTimeout(Service.parseTime(xmlCat, "heartbeat-timeout", getRequestTimeout()));
            setPingInterval(Service.parseTime(xmlCat, "heartbeat-interval", getPingInterval()));
            
            // the ping timeout must not exceed the ping interval
            if (getPingInterval() > 0L)
                {
                if (getPingTimeout() == 0L)
                    {
                    setPingTimeout(getPingInterval());
                    }
                else
                    {
                    setPingTimeout(Math.min(getPingInterval(), getPingTimeout()));
                    }
                }
            
            xmlCat = xml.getSafeElement("incoming-message-handler");
            // The base Service configure is applied a second time, here with the
            // incoming-message-handler element.
            super.configure(xmlCat);
            
            ClassLoader loader = getContextClassLoader();
            
            xmlCat = xml.getSafeElement("filters");
            List     list = new ArrayList();
            Iterator iter = xmlCat.getElements("filter");
            while (iter.hasNext())
                {
                list.add(XmlHelper.createInstance((XmlElement) iter.next(), loader, null,
                        WrapperStreamFactory.class));
                }
            // The filter list is set only when filters are configured. Otherwise the existing
            // list, which may be null, is kept, and filter methods then pass streams through
            // unchanged.
            if (!list.isEmpty())
                {
                setWrapperStreamFactoryList(new ImmutableArrayList(list));
                }
            
            xmlCat = xml.getElement("message-codec");
            if (xmlCat != null)
                {
                setCodec((Codec) XmlHelper.createInstance(xmlCat, loader, null, Codec.class));
                }
            
            setServiceConfig(xml);
            }
        }
    
    /**
     * Wrap the specified BufferInput with the configured
     * WrapperStreamFactories, if any.
     */
    protected ReadBuffer.BufferInput filterBufferInput(ReadBuffer.BufferInput in)
            throws IOException
        {
        List list = getWrapperStreamFactoryList();
        if (list != null && !list.isEmpty())
            {
            InputStream stream = new WrapperDataInputStream(in);
            for (int i = 0, c = list.size(); i < c; i++)
                {
                try
                    {
                    // Factories wrap in list order, each around the previous stream. The output
                    // side wraps in the same order, so the outermost input filter undoes the
                    // outermost output filter.
                    stream = ((WrapperStreamFactory) list.get(i)).getInputStream(stream);
                    }
                catch (RuntimeException e)
                    {
                    // A wrapped IOException is unwrapped so callers see the checked exception they
                    // declare.
                    Throwable t = Base.getOriginalException(e);
                    if (t instanceof IOException)
                        {
                        throw (IOException) t;
                        }
                    throw e;
                    }
                }
            
            // The final stream is reused if it is already a DataInput, which avoids an extra
            // wrapper.
            DataInput din = stream instanceof DataInput
                    ? (DataInput) stream : new DataInputStream(stream);
            return new WrapperBufferInput(din);
            }
        return in;
        }
    
    /**
     * Wrap the specified BufferOutput with the configured
     * WrapperStreamFactories, if any.
     */
    protected WriteBuffer.BufferOutput filterBufferOutput(WriteBuffer.BufferOutput out)
            throws IOException
        {
        List list = getWrapperStreamFactoryList();
        if (list != null && !list.isEmpty())
            {
            OutputStream stream = new WrapperDataOutputStream(out);
            for (int i = 0, c = list.size(); i < c; i++)
                {
                try
                    {
                    stream = ((WrapperStreamFactory) list.get(i)).getOutputStream(stream);
                    }
                catch (RuntimeException e)
                    {
                    Throwable t = Base.getOriginalException(e);
                    if (t instanceof IOException)
                        {
                        throw (IOException) t;
                        }
                    throw e;
                    }
                }
            
            DataOutput dout = stream instanceof DataOutput
                    ? (DataOutput) stream : new DataOutputStream(stream);
            return new WrapperBufferOutput(dout);
            }
        return out;
        }
    }
