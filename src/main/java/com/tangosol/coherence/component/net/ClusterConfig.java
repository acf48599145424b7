package com.tangosol.coherence.component.net;

import com.tangosol.coherence.component.Net;
import com.tangosol.coherence.component.application.console.Coherence;
import com.tangosol.net.AddressProvider;
import com.tangosol.net.CompositeAddressProvider;
import com.tangosol.net.ConfigurableAddressProvider;
import com.tangosol.run.xml.SimpleElement;
import com.tangosol.run.xml.XmlElement;
import com.tangosol.run.xml.XmlHelper;
import com.tangosol.run.xml.XmlSerializable;
import com.tangosol.util.Filter;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

/**
 * A simple bean that holds the cluster configuration attributes.
 */
public class ClusterConfig
        extends Net
        implements XmlSerializable
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Default constructor.
     */
    public ClusterConfig()
        {
        this(null, null, true);
        }

    /**
     * Constructs a ClusterConfig instance.
     * 
     * @param sName    the Component name
     * @param compParent  the containing (parent) Component
     * @param fInit    true if default initialization must be performed
     */
    public ClusterConfig(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // The superclass is always told not to initialize; initialization runs here only when
        // fInit is true, after the super constructor.
        super(sName, compParent, false);
        
        if (fInit)
            {
            __init();
            }
        }

    /**
     * Upper-cases the first character only. Input of length 0 or 1 is upper-cased whole. A null
     * argument is not accepted.
     */
    public static String capitalize(String s) {
        return (s.length() > 1
            ? new StringBuffer(String.valueOf(s.substring(0, 1).toUpperCase())).append(s.substring(1)).toString()
            : s.toUpperCase());
    }

    /**
     * Create a new ClusterConfig instance.
     * 
     * @return a new ClusterConfig instance
     */
    public static com.tangosol.coherence.Component get_Instance()
        {
        return new ClusterConfig();
        }

    private final com.tangosol.coherence.Component getModule() {
        return this;
    }

    // ----- validation methods and constants -------------------------------

    /**
     * The maximum length of the member identity attributes.
     */
    public static final int MEMBER_IDENTITY_LIMIT = 32;

    /**
     * Check the configuration state.
     * 
     * @throws IllegalStateException if this object is read-only
     */
    protected void check()
        {
        // Read-only is enforced only after construction finishes, so __init can still populate the
        // collections.
        if (isReadOnly() && is_Constructed())
            {
            throw new IllegalStateException("ClusterConfig is read-only!");
            }
        }
    
    /**
     * Check the specified priority; zero is always accepted.
     * 
     * @param nPriority  the priority
     * 
     * @throws IllegalArgumentException if the priority is not valid
     */
    protected void checkPriority(int nPriority)
        {
        check();

        // Zero is always allowed, otherwise the Thread range 1 to 10 applies.
        if (nPriority != 0 &&
            (nPriority < Thread.MIN_PRIORITY || nPriority > Thread.MAX_PRIORITY))
            {
            throw new IllegalArgumentException("Invalid priority: " + nPriority);
            }
        }
    
    /**
     * Check the specified range.
     * 
     * @param nValue  the value to check
     * @param nFrom   the lower bound (inclusive)
     * @param nTo     the upper bound (inclusive)
     * 
     * @throws IllegalArgumentException if the value is out-of-range
     */
    protected void checkRange(int nValue, int nFrom, int nTo)
        {
        check();

        // Both bounds are inclusive. This also calls check(), so range-checked setters fail on a
        // read-only config.
        if (nValue < nFrom || nValue > nTo)
            {
            throw new IllegalArgumentException("Value out of range [" + nFrom + ", " + nTo + "]: " + nValue);
            }
        }

    // ----- scalar Properties ----------------------------------------------

    /**
     * "AuthorizedHostFilter" property.
     */
    private com.tangosol.util.Filter authorizedHostFilter;

    /**
     * "AuthorizedHostList" property.
     * 
     * Two-element long[] values representing host IP ranges (inclusive)
     * from which the cluster is accessible.
     */
    private java.util.List authorizedHostList;

    /**
     * "ClusterActionPolicy" property.
     */
    private com.tangosol.net.ConfigurableQuorumPolicy clusterActionPolicy;

    /**
     * "ClusterAnnounceTimeout" property.
     * 
     * The cluster join timeout for the multicast protocol.
     */
    private int clusterAnnounceTimeout;

    /**
     * "ClusterHeartbeatDelay" property.
     * 
     * The cluster heartbeat for the multicast protocol.
     */
    private int clusterHeartbeatDelay;

    /**
     * "ClusterName" property.
     */
    private String clusterName;

    /**
     * "ClusterTimestampMaxVariance" property.
     */
    private int clusterTimestampMaxVariance;

    /**
     * "Edition" property.
     */
    private int edition;

    /**
    * "EditionName" property.
    */
    private transient String editionName;

    /**
     * "FilterConfigMap" property.
     * 
     * The corresponding filter configurations indexed by filter names.
     * 
     * @see FilterList
     * @see FilterMap
     */
    private java.util.Map filterConfigMap;

    /**
     * "FilterList" property.
     * 
     * The list of filter names used for the packet processing.
     * 
     * @see FilterMap
     */
    private java.util.List filterList;

    /**
     * "FilterMap" property.
     * 
     * The class names of the filter components indexed by filter names.
     * 
     * @see FilterList
     */
    private java.util.Map filterMap;

    /**
     * "FlowControlEnabled" property.
     */
    private boolean flowControlEnabled;

    /**
     * "GroupAddress" property.
     */
    private java.net.InetAddress groupAddress;

    /**
     * "GroupAddressString" property.
     */
    private transient String groupAddressString;

    /**
     * "GroupBufferSize" property.
     * 
     * The number of UDP/multicast packets to buffer.
     */
    private int groupBufferSize;

    /**
     * "GroupInterface" property.
     */
    private java.net.InetAddress groupInterface;

    /**
     * "GroupInterfaceString" property.
     */
    private transient String groupInterfaceString;

    /**
     * "GroupListenerPriority" property.
     */
    private int groupListenerPriority;

    /**
     * "GroupPort" property.
     */
    private int groupPort;

    /**
     * "GroupTimeToLive" property.
     */
    private int groupTimeToLive;

    /**
     * "GuardTimeout" property.
     */
    private transient long guardTimeout;

    /**
     * "IpMonitorAttempts" property.
     * 
     * The number of ping packets to send before dropping a member.
     */
    private int ipMonitorAttempts;

    /**
     * "IpMonitorPriority" property.
     * 
     * The priority setting for the TCP/IP ping threads.
     */
    private int ipMonitorPriority;

    /**
     * "IpMonitorTimeout" property.
     * 
     * The TCP/IP ping time interval.
     */
    private long ipMonitorTimeout;
    
    /**
     * "LocalAddress" property.
     * 
     * The local address (interface) to bind to.
     */
    private java.net.InetAddress localAddress;

    /**
     * "LocalAddressString" property.
     */
    private transient String localAddressString;

    /**
     * "LocalBufferSize" property.
     * 
     * The number of UDP/unicast packets to buffer.
     */
    private int localBufferSize;

    /**
     * "LocalListenerPriority" property.
     */
    private int localListenerPriority;

    /**
     * "LocalMachineId" property.
     * 
     * The machine identifier.
     */
    private int localMachineId;

    /**
     * "LocalPort" property.
     */
    private int localPort;

    /**
     * "LocalPortAuto" property.
     */
    private boolean localPortAuto;

    /**
     * "LostPacketThreshold" property.
     * 
     * The number of lost (z-id) packets per pause.
     */
    private int lostPacketThreshold;

    /**
     * "MachineName" property.
     * 
     * The name of the machine.
     */
    private String machineName;

    /**
     * "MemberName" property.
     * 
     * The name of the cluster member.
     */
    private String memberName;

    /**
     * "MemberPriority" property.
     * 
     * The priority onter this Member in relation to other Members.
     */
    private int memberPriority;

    /**
     * "MessageAllocatorGrowthFactor" property.
     */
    private int messageAllocatorGrowthFactor;

    /**
     * "MessageAllocatorMinBufferSize" property.
     */
    private int messageAllocatorMinBufferSize;

    /**
     * "MessageAllocatorSegmentSize" property.
     */
    private int messageAllocatorSegmentSize;

    /**
     * "MessageAllocatorSegments" property.
     */
    private int messageAllocatorSegments;


    /**
     * "Mode" property.
     */
    private int mode;

    /**
    * "ModeName" property.
    */
    private transient String modeName;

    /**
     * "OutstandingPacketMaximum" property.
     * 
     * Once this threshold is exceeded the Publisher slows down.
     */
    private int outstandingPacketMaximum;

    /**
     * "OutstandingPacketMinimum" property.
     * 
     * Once this threshold is achieved the Publisher speeds up.
     */
    private int outstandingPacketMinimum;

    /**
     * "PacketBundlingAggression" property.
     */
    private double packetBundlingAggression;

    /**
     * "PacketBundlingThresholdNanos" property.
     */
    private long packetBundlingThresholdNanos;

    /**
     * "PacketMaxLength" property.
     */
    private int packetMaxLength;

    /**
     * "PacketPreferredLength" property.
     */
    private int packetPreferredLength;

    /**
     * "ProcessName" property.
     * 
     * The JVM's identification.
     */
    private String processName;

    /**
     * "PublisherAckDelay" property.
     * 
     * The delay between receipt and ACK sending.
     */
    private int publisherAckDelay;

    /**
     * "PublisherBufferSize" property.
     * 
     * The number of UDP/unicast packets to buffer.
     */
    private int publisherBufferSize;

    /**
     * "PublisherCloggedCount" property.
     * 
     * The number of unconfirmed packets-per-node.
     */
    private int publisherCloggedCount;

    /**
     * "PublisherCloggedDelay" property.
     * 
     * The length of the pause applied when the publisher is clogged.
     */
    private int publisherCloggedDelay;

    /**
     * "PublisherGroupThreshold" property.
     * 
     * The percent of cluster nodes that, if needed for a given packet,
     * force the packet to be sent via MulticastAddress instead of to
     * individual nodes.
     */
    private int publisherGroupThreshold;

    /**
     * "PublisherNackDelay" property.
     * 
     * The delay between receipt and NACK sending.
     */
    private int publisherNackDelay;

    /**
     * "PublisherPacketAllocatorSize" property.
     */
    private int publisherPacketAllocatorSize;

    /**
     * "PublisherPriority" property.
     */
    private int publisherPriority;

    /**
     * "PublisherResendDelay" property.
     * 
     * The time interval between sending packet retries.
     */
    private int publisherResendDelay;

    /**
     * "PublisherResendTimeout" property.
     * 
     * Once this time interval expired without an ACK the target will be
     * declared dead.
     */
    private int publisherResendTimeout;

    /**
     * "RackName" property.
     * 
     * The name of the machine rack.
     */
    private String rackName;

    /**
     * "ReadOnly" property.
     * 
     * The read-only mode flag.
     */
    private boolean readOnly;

    /**
     * "ReceiverNackEnabled" property.
     */
    private boolean receiverNackEnabled;

    /**
     * "ReceiverPacketAllocatorSize" property.
     */
    private int receiverPacketAllocatorSize;

    /**
     * "ReceiverPriority" property.
     */
    private int receiverPriority;

    /**
     * "RoleName" property.
     * 
     * The advisory name of the cluster role of this  node.
     */
    private String roleName;

    /**
     * "SerializerMap" property.
     * 
     * The configurations of the Serializer indexed by a corresponding
     * format names.
     */
    private java.util.Map serializerMap;

    /**
     * "ServiceConfigMap" property.
     * 
     * The corresponding service configurations indexed by the instance
     * names.
     * 
     * @see ServiceFilterMap
     * @see ServiceMap
     */
    private java.util.Map serviceConfigMap;

    /**
     * "ServiceFailurePolicyConfig" property.
     */
    private com.tangosol.run.xml.XmlElement serviceFailurePolicyConfig;

    /**
     * "ServiceFilterMap" property.
     * 
     * Lists of filter names indexed by service names used for packets
     * processing.
     * 
     * @see ServiceConfigMap
     * @see ServiceMap
     */
    private java.util.Map serviceFilterMap;

    /**
     * "ServiceMap" property.
     * 
     * The class names of the services indexed by service names.
     * 
     * @see ServiceConfigMap
     * @see ServiceFilterMap
     */
    private java.util.Map serviceMap;

    /**
     * "ShutdownHookOption" property.
     */
    private int shutdownHookOption;

    /**
     * "SiteName" property.
     * 
     * The name of the site where machine is being hosted.  Typically
     * this is a name of a data center.
     */
    private String siteName;

    /**
     * "SocketProviderFactory" property.
     *
    * @see com.tangosol.net.SocketProviderFactory
     */
    private com.tangosol.net.SocketProviderFactory socketProviderFactory;

    /**
     * "SocketProviderXml" property.
     * 
     * An XML fragment describing a custom socket provider.
     */
    private com.tangosol.run.xml.XmlElement socketProviderXml;

    /**
     * "SpeakerPriority" property.
     */
    private int speakerPriority;

    /**
     * "SpeakerVolumeMinimum" property.
     */
    private int speakerVolumeMinimum;

    /**
     * "TcmpEnabled" property.
     */
    private boolean tcmpEnabled;

    /**
     * "TcpBacklog" property.
     * 
     * The maximum number of outstanding TCP connect requests.
     */
    private int tcpBacklog;

    /**
     * "TcpDatagramSocketOptions" property.
     * 
     * The options used for the UDP DatagramSocket.
     */
    private java.net.SocketOptions tcpDatagramSocketOptions;

    /**
     * "TcpRingEnabled" property.
     */
    private boolean tcpRingEnabled;

    /**
     * "TcpRingPriority" property.
     * 
     * The priority setting for the TCP ring threads.
     */
    private int tcpRingPriority;

    /**
     * "TcpRingSocketOptions" property.
     * 
     * The options used for the TCP Socket.
     */
    private java.net.SocketOptions tcpRingSocketOptions;

    /**
     * "WellKnownAddresses" property.
     * 
     * List of the well know addresses to use to join the cluster by
     * location rather then by the cluster name.
     * 
     * This value set should be added to via the "addWellKnownAddress"
     * method and set via the "setWellKnownAddresses" method; it is not
     * based on any physical property.
     */
    private java.util.Set wellKnownAddresses;

    /**
     * Getter for property AuthorizedHostFilter.<p>
    * "AuthorizedHostFilter" property.
     */
    public com.tangosol.util.Filter getAuthorizedHostFilter()
            {
            return authorizedHostFilter;
            }

    /**
     * Getter for property AuthorizedHostList.<p>
    * "AuthorizedHostList" property.
    * 
    * Two-element long[] values representing host IP ranges (inclusive)
    * from which the cluster is accessible.
     */
    public java.util.List getAuthorizedHostList()
            {
            return authorizedHostList;
            }

    /**
     * Getter for property ClusterActionPolicy.<p>
    * "ClusterActionPolicy" property.
     */
    public com.tangosol.net.ConfigurableQuorumPolicy getClusterActionPolicy()
            {
            return clusterActionPolicy;
            }

    /**
     * Getter for property ClusterAnnounceTimeout.<p>
    * "ClusterAnnounceTimeout" property.
    * 
    * The cluster join timeout for the multicast protocol.
     */
    public int getClusterAnnounceTimeout()
            {
            return clusterAnnounceTimeout;
            }

    /**
     * Getter for property ClusterHeartbeatDelay.<p>
    * "ClusterHeartbeatDelay" property.
    * 
    * The cluster heartbeat for the multicast protocol.
     */
    public int getClusterHeartbeatDelay()
            {
            return clusterHeartbeatDelay;
            }

    /**
     * Getter for property ClusterName.<p>
    * "ClusterName" property.
     */
    public String getClusterName()
            {
            return clusterName;
            }

    /**
     * Getter for property ClusterTimestampMaxVariance.<p>
    * "ClusterTimestampMaxVariance" property.
     */
    public int getClusterTimestampMaxVariance()
            {
            return clusterTimestampMaxVariance;
            }

    /**
     * Getter for property Edition.<p>
    * "Edition" property.
     */
    public int getEdition()
            {
            return edition;
            }

    /**
     * Getter for property FilterConfigMap.<p>
    * "FilterConfigMap" property.
    * 
    * The corresponding filter configurations indexed by filter names.
     *
    * @see FilterList
    * @see FilterMap
     */
    public java.util.Map getFilterConfigMap()
            {
            return filterConfigMap;
            }

    /**
     * Getter for property FilterList.<p>
    * "FilterList" property.
    * 
    * The list of filter names used for the packet processing.
     *
    * @see FilterMap
     */
    public java.util.List getFilterList()
            {
            return filterList;
            }

    /**
     * Getter for property FilterMap.<p>
    * "FilterMap" property.
    * 
    * The class names of the filter components indexed by filter names.
     *
    * @see FilterList
     */
    public java.util.Map getFilterMap()
            {
            return filterMap;
            }

    /**
     * Getter for property GroupAddress.<p>
    * "GroupAddress" property.
     */
    public java.net.InetAddress getGroupAddress()
            {
            return groupAddress;
            }

    /**
     * Getter for property GroupBufferSize.<p>
    * "GroupBufferSize" property.
    * 
    * The number of UDP/multicast packets to buffer.
     */
    public int getGroupBufferSize()
            {
            return groupBufferSize;
            }

    /**
     * Getter for property GroupInterface.<p>
    * "GroupInterface" property.
     */
    public java.net.InetAddress getGroupInterface()
            {
            return groupInterface;
            }

    /**
     * Getter for property GroupListenerPriority.<p>
    * "GroupListenerPriority" property.
     */
    public int getGroupListenerPriority()
            {
            return groupListenerPriority;
            }

    /**
     * Getter for property GroupPort.<p>
    * "GroupPort" property.
     */
    public int getGroupPort()
            {
            return groupPort;
            }

    /**
     * Getter for property GroupTimeToLive.<p>
    * "GroupTimeToLive" property.
     */
    public int getGroupTimeToLive()
            {
            return groupTimeToLive;
            }

    /**
     * Getter for property GuardTimeout.<p>
    * "GuardTimeout" property.
     */
    public long getGuardTimeout()
            {
            return guardTimeout;
            }

    /**
     * Getter for property IpMonitorAttempts.<p>
    * "IpMonitorAttempts" property.
    * 
    * The number of ping packets to send before dropping a member.
     */
    public int getIpMonitorAttempts()
            {
            return ipMonitorAttempts;
            }

    /**
     * Getter for property IpMonitorPriority.<p>
    * "IpMonitorPriority" property.
    * 
    * The priority setting for the TCP/IP ping threads.
     */
    public int getIpMonitorPriority()
            {
            return ipMonitorPriority;
            }

    /**
     * Getter for property IpMonitorTimeout.<p>
    * "IpMonitorTimeout" property.
    * 
    * The TCP/IP ping time interval.
     */
    public long getIpMonitorTimeout()
            {
            return ipMonitorTimeout;
            }


    /**
     * Getter for property LocalAddress.<p>
    * "LocalAddress" property.
    * 
    * The local address (interface) to bind to.
     */
    public java.net.InetAddress getLocalAddress()
            {
            return localAddress;
            }

    /**
     * Getter for property LocalBufferSize.<p>
    * "LocalBufferSize" property.
    * 
    * The number of UDP/unicast packets to buffer.
     */
    public int getLocalBufferSize()
            {
            return localBufferSize;
            }

    /**
     * Getter for property LocalListenerPriority.<p>
    * "LocalListenerPriority" property.
     */
    public int getLocalListenerPriority()
            {
            return localListenerPriority;
            }

    /**
     * Getter for property LocalMachineId.<p>
    * "LocalMachineId" property.
    * 
    * The machine identifier.
     */
    public int getLocalMachineId()
            {
            return localMachineId;
            }

    /**
     * Getter for property LocalPort.<p>
    * "LocalPort" property.
     */
    public int getLocalPort()
            {
            return localPort;
            }

    /**
     * Getter for property LostPacketThreshold.<p>
    * "LostPacketThreshold" property.
    * 
    * The number of lost (z-id) packets per pause.
     */
    public int getLostPacketThreshold()
            {
            return lostPacketThreshold;
            }

    /**
     * Getter for property MachineName.<p>
    * "MachineName" property.
    * 
    * The name of the machine.
     */
    public String getMachineName()
            {
            return machineName;
            }

    /**
     * Getter for property MemberName.<p>
    * "MemberName" property.
    * 
    * The name of the cluster member.
     */
    public String getMemberName()
            {
            return memberName;
            }

    /**
     * Getter for property MemberPriority.<p>
    * "MemberPriority" property.
    * 
    * The priority onter this Member in relation to other Members.
     */
    public int getMemberPriority()
            {
            return memberPriority;
            }

    /**
     * Getter for property MessageAllocatorGrowthFactor.<p>
    * "MessageAllocatorGrowthFactor" property.
     */
    public int getMessageAllocatorGrowthFactor()
            {
            return messageAllocatorGrowthFactor;
            }

    /**
     * Getter for property MessageAllocatorMinBufferSize.<p>
    * "MessageAllocatorMinBufferSize" property.
     */
    public int getMessageAllocatorMinBufferSize()
            {
            return messageAllocatorMinBufferSize;
            }

    /**
     * Getter for property MessageAllocatorSegmentSize.<p>
    * "MessageAllocatorSegmentSize" property.
     */
    public int getMessageAllocatorSegmentSize()
            {
            return messageAllocatorSegmentSize;
            }

    /**
     * Getter for property MessageAllocatorSegments.<p>
    * "MessageAllocatorSegments" property.
     */
    public int getMessageAllocatorSegments()
            {
            return messageAllocatorSegments;
            }



    /**
     * Getter for property Mode.<p>
    * "Mode" property.
     */
    public int getMode()
            {
            return mode;
            }

    /**
     * Getter for property OutstandingPacketMaximum.<p>
    * "OutstandingPacketMaximum" property.
    * 
    * Once this threshold is exceeded the Publisher slows down.
     */
    public int getOutstandingPacketMaximum()
            {
            return outstandingPacketMaximum;
            }

    /**
     * Getter for property OutstandingPacketMinimum.<p>
    * "OutstandingPacketMinimum" property.
    * 
    * Once this threshold is achieved the Publisher speeds up.
     */
    public int getOutstandingPacketMinimum()
            {
            return outstandingPacketMinimum;
            }

    /**
     * Getter for property PacketBundlingAggression.<p>
    * "PacketBundlingAggression" property.
     */
    public double getPacketBundlingAggression()
            {
            return packetBundlingAggression;
            }

    /**
     * Getter for property PacketBundlingThresholdNanos.<p>
    * "PacketBundlingThresholdNanos" property.
     */
    public long getPacketBundlingThresholdNanos()
            {
            return packetBundlingThresholdNanos;
            }

    /**
     * Getter for property PacketMaxLength.<p>
    * "PacketMaxLength" property.
     */
    public int getPacketMaxLength()
            {
            return packetMaxLength;
            }

    /**
     * Getter for property PacketPreferredLength.<p>
    * "PacketPreferredLength" property.
     */
    public int getPacketPreferredLength()
            {
            return packetPreferredLength;
            }

    /**
     * Getter for property ProcessName.<p>
    * "ProcessName" property.
    * 
    * The JVM's identification.
     */
    public String getProcessName()
            {
            return processName;
            }

    /**
     * Getter for property PublisherAckDelay.<p>
    * "PublisherAckDelay" property.
    * 
    * The delay between receipt and ACK sending.
     */
    public int getPublisherAckDelay()
            {
            return publisherAckDelay;
            }

    /**
     * Getter for property PublisherBufferSize.<p>
    * "PublisherBufferSize" property.
    * 
    * The number of UDP/unicast packets to buffer.
     */
    public int getPublisherBufferSize()
            {
            return publisherBufferSize;
            }

    /**
     * Getter for property PublisherCloggedCount.<p>
    * "PublisherCloggedCount" property.
    * 
    * The number of unconfirmed packets-per-node.
     */
    public int getPublisherCloggedCount()
            {
            return publisherCloggedCount;
            }

    /**
     * Getter for property PublisherCloggedDelay.<p>
    * "PublisherCloggedDelay" property.
    * 
    * The length of the pause applied when the publisher is clogged.
     */
    public int getPublisherCloggedDelay()
            {
            return publisherCloggedDelay;
            }

    /**
     * Getter for property PublisherGroupThreshold.<p>
    * "PublisherGroupThreshold" property.
    * 
    * The percent of cluster nodes that, if needed for a given packet,
    * force the packet to be sent via MulticastAddress instead of to
    * individual nodes.
     */
    public int getPublisherGroupThreshold()
            {
            return publisherGroupThreshold;
            }

    /**
     * Getter for property PublisherNackDelay.<p>
    * "PublisherNackDelay" property.
    * 
    * The delay between receipt and NACK sending.
     */
    public int getPublisherNackDelay()
            {
            return publisherNackDelay;
            }

    /**
     * Getter for property PublisherPacketAllocatorSize.<p>
    * "PublisherPacketAllocatorSize" property.
     */
    public int getPublisherPacketAllocatorSize()
            {
            return publisherPacketAllocatorSize;
            }

    /**
     * Getter for property PublisherPriority.<p>
    * "PublisherPriority" property.
     */
    public int getPublisherPriority()
            {
            return publisherPriority;
            }

    /**
     * Getter for property PublisherResendDelay.<p>
    * "PublisherResendDelay" property.
    * 
    * The time interval between sending packet retries.
     */
    public int getPublisherResendDelay()
            {
            return publisherResendDelay;
            }

    /**
     * Getter for property PublisherResendTimeout.<p>
    * "PublisherResendTimeout" property.
    * 
    * Once this time interval expired without an ACK the target will be
    * declared dead.
     */
    public int getPublisherResendTimeout()
            {
            return publisherResendTimeout;
            }

    /**
     * Getter for property RackName.<p>
    * "RackName" property.
    * 
    * The name of the machine rack.
     */
    public String getRackName()
            {
            return rackName;
            }

    /**
     * Getter for property ReceiverPacketAllocatorSize.<p>
    * "ReceiverPacketAllocatorSize" property.
     */
    public int getReceiverPacketAllocatorSize()
            {
            return receiverPacketAllocatorSize;
            }

    /**
     * Getter for property ReceiverPriority.<p>
    * "ReceiverPriority" property.
     */
    public int getReceiverPriority()
            {
            return receiverPriority;
            }

    /**
     * Getter for property RoleName.<p>
    * "RoleName" property.
    * 
    * The advisory name of the cluster role of this  node.
     */
    public String getRoleName()
            {
            return roleName;
            }

    /**
     * Getter for property SerializerMap.<p>
    * "SerializerMap" property.
    * 
    * The configurations of the Serializer indexed by a corresponding
    * format names.
     */
    public java.util.Map getSerializerMap()
            {
            return serializerMap;
            }

    /**
     * Getter for property ServiceConfigMap.<p>
    * "ServiceConfigMap" property.
    * 
    * The corresponding service configurations indexed by the instance
    * names.
     *
    * @see ServiceFilterMap
    * @see ServiceMap
     */
    public java.util.Map getServiceConfigMap()
            {
            return serviceConfigMap;
            }

    /**
     * Getter for property ServiceFailurePolicyConfig.<p>
    * "ServiceFailurePolicyConfig" property.
     */
    public com.tangosol.run.xml.XmlElement getServiceFailurePolicyConfig()
            {
            return serviceFailurePolicyConfig;
            }

    /**
     * Getter for property ServiceFilterMap.<p>
    * "ServiceFilterMap" property.
    * 
    * Lists of filter names indexed by service names used for packets
    * processing.
     *
    * @see ServiceConfigMap
    * @see ServiceMap
     */
    public java.util.Map getServiceFilterMap()
            {
            return serviceFilterMap;
            }

    /**
     * Getter for property ServiceMap.<p>
    * "ServiceMap" property.
    * 
    * The class names of the services indexed by service names.
     *
    * @see ServiceConfigMap
    * @see ServiceFilterMap
     */
    public java.util.Map getServiceMap()
            {
            return serviceMap;
            }

    /**
     * Getter for property ShutdownHookOption.<p>
    * "ShutdownHookOption" property.
     */
    public int getShutdownHookOption()
            {
            return shutdownHookOption;
            }

    /**
     * Getter for property SiteName.<p>
    * "SiteName" property.
    * 
    * The name of the site where machine is being hosted.  Typically
    * this is a name of a data center.
     */
    public String getSiteName()
            {
            return siteName;
            }

    /**
     * Getter for property SocketProviderFactory.<p>
    * "SocketProviderFactory" property.
     *
    * @see com.tangosol.net.SocketProviderFactory
     */
    public com.tangosol.net.SocketProviderFactory getSocketProviderFactory()
            {
            return socketProviderFactory;
            }

    /**
     * Getter for property SocketProviderXml.<p>
    * "SocketProviderXml" property.
    * 
    * An XML fragment describing a custom socket provider.
     */
    public com.tangosol.run.xml.XmlElement getSocketProviderXml()
            {
            return socketProviderXml;
            }

    /**
     * Getter for property SpeakerPriority.<p>
    * "SpeakerPriority" property.
     */
    public int getSpeakerPriority()
            {
            return speakerPriority;
            }

    /**
     * Getter for property SpeakerVolumeMinimum.<p>
    * "SpeakerVolumeMinimum" property.
     */
    public int getSpeakerVolumeMinimum()
            {
            return speakerVolumeMinimum;
            }

    /**
     * Getter for property TcpBacklog.<p>
    * "TcpBacklog" property.
    * 
    * The maximum number of outstanding TCP connect requests.
     */
    public int getTcpBacklog()
            {
            return tcpBacklog;
            }

    /**
     * Getter for property TcpDatagramSocketOptions.<p>
    * "TcpDatagramSocketOptions" property.
    * 
    * The options used for the UDP DatagramSocket.
     */
    public java.net.SocketOptions getTcpDatagramSocketOptions()
            {
            return tcpDatagramSocketOptions;
            }

    /**
     * Getter for property TcpRingPriority.<p>
    * "TcpRingPriority" property.
    * 
    * The priority setting for the TCP ring threads.
     */
    public int getTcpRingPriority()
            {
            return tcpRingPriority;
            }
    /**
     * Getter for property TcpRingSocketOptions.<p>
    * "TcpRingSocketOptions" property.
    * 
    * The options used for the TCP Socket.
     */
    public java.net.SocketOptions getTcpRingSocketOptions()
            {
            return tcpRingSocketOptions;
            }

    /**
     * Getter for property WellKnownAddresses.<p>
    * "WellKnownAddresses" property.
    * 
    * List of the well know addresses to use to join the cluster by
    * location rather then by the cluster name.
    * 
    * This value set should be added to via the "addWellKnownAddress"
    * method and set via the "setWellKnownAddresses" method; it is not
    * based on any physical property.
     */
    public java.util.Set getWellKnownAddresses()
            {
            return wellKnownAddresses;
            }

    /**
     * Getter for property FlowControlEnabled.<p>
    * "FlowControlEnabled" property.
     *
     * @return  true if flow control is enabled; false otherwise
     */
    public boolean isFlowControlEnabled()
            {
            return flowControlEnabled;
            }

    /**
     * Getter for property IpMonitorEnabled.<p>
    * "IpMonitorEnabled" property.
     *
     * @return  true if both the IP monitor timeout and the number of
    * attempts yield a positive product; false otherwise
     */
    public boolean isIpMonitorEnabled()
            {
            // The monitor is enabled only when the product is positive: a timeout of 5000 with 3
            // attempts gives 15000. A zero in either disables it.
            return getIpMonitorTimeout() * getIpMonitorAttempts() > 0L;
            }

    /**
     * Getter for property LocalPortAuto.<p>
    * "LocalPortAuto" property.
     *
     * @return  true if src port auto adjustment is enabled; false
    * otherwise
     */
    public boolean isLocalPortAuto()
            {
            return localPortAuto;
            }

    /**
     * Getter for property ReadOnly.<p>
    * "ReadOnly" property.
    * 
    * The read-only mode flag.
     *
     * @return  true if the config is in read-only mode; false otherwise
    * (read-write mode)
     */
    public boolean isReadOnly()
            {
            return readOnly;
            }

    /**
     * Getter for property ReceiverNackEnabled.<p>
    * "ReceiverNackEnabled" property.
     */
    public boolean isReceiverNackEnabled()
            {
            return receiverNackEnabled;
            }

    /**
     * Getter for property TcmpEnabled.<p>
    * "TcmpEnabled" property.
     */
    public boolean isTcmpEnabled()
            {
            return tcmpEnabled;
            }

    /**
     * Getter for property TcpRingEnabled.<p>
    * "TcpRingEnabled" property.
     */
    public boolean isTcpRingEnabled()
            {
            return tcpRingEnabled;
            }

    /**
     * Setter for property AuthorizedHostFilter.<p>
    * "AuthorizedHostFilter" property.
     */
    public void setAuthorizedHostFilter(com.tangosol.util.Filter filter)
            {
            authorizedHostFilter = filter;
            }

    /**
     * Setter for property AuthorizedHostList.<p>
    * "AuthorizedHostList" property.
    * 
    * Two-element long[] values representing host IP ranges (inclusive)
    * from which the cluster is accessible.
     */
    protected void setAuthorizedHostList(java.util.List list)
            {
            authorizedHostList = list;
            }

    /**
     * Setter for property ClusterActionPolicy.<p>
    * "ClusterActionPolicy" property.
     */
    public void setClusterActionPolicy(com.tangosol.net.ConfigurableQuorumPolicy policy)
            {
            clusterActionPolicy = policy;
            }

    /**
     * Setter for property ClusterAnnounceTimeout.<p>
    * "ClusterAnnounceTimeout" property.
    * 
    * The cluster join timeout for the multicast protocol.
     */
    public void setClusterAnnounceTimeout(int cMillis)
            {
            // check the range (ms): 1 sec = 1,000 ms up to 1,000,000 ms
            checkRange(cMillis, 1000, 1000000);

            clusterAnnounceTimeout = cMillis;
            }

    /**
     * Setter for property ClusterHeartbeatDelay.<p>
    * "ClusterHeartbeatDelay" property.
    * 
    * The cluster heartbeat for the multicast protocol.
     */
    public void setClusterHeartbeatDelay(int cMillis)
            {
            // check the range (ms): 100 ms, 1 min = 60,000 ms
            checkRange(cMillis, 100, 60000);

            clusterHeartbeatDelay = cMillis;
            }



    /**
     * Setter for property ClusterTimestampMaxVariance.<p>
    * "ClusterTimestampMaxVariance" property.
     */
    public void setClusterTimestampMaxVariance(int cMillis)
            {
            // check the range (ms): 1 ms, 1 sec = 1,000 ms
            checkRange(cMillis, 1, 1000);

            clusterTimestampMaxVariance = cMillis;
            }

    /**
     * Setter for property Edition.<p>
    * "Edition" property.
     */
    public void setEdition(int n)
            {
            // check the range
            checkRange(n, 0, 5);

            edition = n;
            }

    /**
     * Setter for property FilterConfigMap.<p>
    * "FilterConfigMap" property.
    * 
    * The corresponding filter configurations indexed by filter names.
     *
    * @see FilterList
    * @see FilterMap
     */
    protected void setFilterConfigMap(java.util.Map map)
            {
            filterConfigMap = map;
            }

    /**
     * Setter for property FilterList.<p>
    * "FilterList" property.
    * 
    * The list of filter names used for the packet processing.
     *
    * @see FilterMap
     */
    protected void setFilterList(java.util.List list)
            {
            filterList = list;
            }

    /**
     * Setter for property FilterMap.<p>
    * "FilterMap" property.
    * 
    * The class names of the filter components indexed by filter names.
     *
    * @see FilterList
     */
    protected void setFilterMap(java.util.Map map)
            {
            filterMap = map;
            }

    /**
     * Setter for property FlowControlEnabled.<p>
    * "FlowControlEnabled" property.
     */
    public void setFlowControlEnabled(boolean pFlowControlEnabled)
            {
            flowControlEnabled = pFlowControlEnabled;
            }

    /**
     * Setter for property GroupAddress.<p>
    * "GroupAddress" property.
     */
    public void setGroupAddress(java.net.InetAddress addr)
            {
            check();

            // Null is allowed and clears the address. Any non-multicast address is rejected.
            if (addr != null && !addr.isMulticastAddress())
                {
                throw new IllegalArgumentException("Invalid multicast address: "+addr.getHostAddress());
                }

            groupAddress = addr;
            }

    /**
     * Setter for property GroupBufferSize.<p>
    * "GroupBufferSize" property.
    * 
    * The number of UDP/multicast packets to buffer.
     */
    public void setGroupBufferSize(int cPackets)
            {
            groupBufferSize = cPackets;
            }

    /**
     * Setter for property GroupInterface.<p>
    * "GroupInterface" property.
     */
    public void setGroupInterface(java.net.InetAddress addr)
            {
            check();

            // The interface is the inverse of the group address: a multicast address is rejected
            // here.
            if (addr != null && addr.isMulticastAddress())
                {
                throw new IllegalArgumentException("Invalid interface address: "+addr.getHostAddress());
                }

            groupInterface = addr;
            }

    /**
     * Setter for property GroupListenerPriority.<p>
    * "GroupListenerPriority" property.
     */
    public void setGroupListenerPriority(int nPriority)
            {
            // check the value
            checkPriority(nPriority);

            groupListenerPriority = nPriority;
            }

    /**
     * Setter for property GroupPort.<p>
    * "GroupPort" property.
     */
    public void setGroupPort(int nPort)
            {
            // check the range
            checkRange(nPort, 1, 65535);

            groupPort = nPort;
            }

    /**
     * Setter for property GroupTimeToLive.<p>
    * "GroupTimeToLive" property.
     */
    public void setGroupTimeToLive(int cHops)
            {
            // check the range
            checkRange(cHops, 0, 255);

            groupTimeToLive = cHops;
            }

    /**
     * Setter for property GuardTimeout.<p>
    * "GuardTimeout" property.
     */
    public void setGuardTimeout(long cTimeout)
            {
            guardTimeout = cTimeout;
            }

    /**
     * Setter for property IpMonitorAttempts.<p>
    * "IpMonitorAttempts" property.
    * 
    * The number of ping packets to send before dropping a member.
     */
    public void setIpMonitorAttempts(int cAttempts)
            {
            ipMonitorAttempts = cAttempts;
            }

    /**
     * Setter for property IpMonitorPriority.<p>
    * "IpMonitorPriority" property.
    * 
    * The priority setting for the TCP/IP ping threads.
     */
    public void setIpMonitorPriority(int nPriority)
            {
            ipMonitorPriority = nPriority;
            }

    /**
     * Setter for property IpMonitorTimeout.<p>
    * "IpMonitorTimeout" property.
    * 
    * The TCP/IP ping time interval.
     */
    public void setIpMonitorTimeout(long cMillis)
            {
            ipMonitorTimeout = cMillis;
            }

    /**
     * Setter for property LocalAddress.<p>
    * "LocalAddress" property.
    * 
    * The local address (interface) to bind to.
     */
    public void setLocalAddress(java.net.InetAddress addr)
            {
            check();

            // The address must be non-null here. Multicast addresses cannot be used for the local
            // bind.
            if (addr.isMulticastAddress())
                {
                throw new IllegalArgumentException("Invalid local address: "+addr.getHostAddress());
                }

            localAddress = addr;
            }

    /**
     * Setter for property LocalBufferSize.<p>
    * "LocalBufferSize" property.
    * 
    * The number of UDP/unicast packets to buffer.
     */
    public void setLocalBufferSize(int cPackets)
            {
            localBufferSize = cPackets;
            }

    /**
     * Setter for property LocalListenerPriority.<p>
    * "LocalListenerPriority" property.
     */
    public void setLocalListenerPriority(int nPriority)
            {
            check();
            checkPriority(nPriority);

            localListenerPriority = nPriority;
            }

    /**
     * Setter for property LocalMachineId.<p>
    * "LocalMachineId" property.
    * 
    * The machine identifier.
     */
    public void setLocalMachineId(int nId)
            {
            // Note: the local MachineId is not validated (zero is acceptable);
            // only the low 16 bits are kept

            localMachineId = nId & 0xFFFF;
            }

    /**
     * Setter for property LocalPort.<p>
    * "LocalPort" property.
     */
    public void setLocalPort(int nPort)
            {
            // check the range
            checkRange(nPort, 1, 65535);

            localPort = nPort;
            }

    /**
     * Setter for property LocalPortAuto.<p>
    * "LocalPortAuto" property.
     */
    public void setLocalPortAuto(boolean fAuto)
            {
            check();

            localPortAuto = fAuto;
            }

    /**
     * Setter for property LostPacketThreshold.<p>
    * "LostPacketThreshold" property.
    * 
    * The number of lost (z-id) packets per pause.
     */
    public void setLostPacketThreshold(int cPackets)
            {
            checkRange(cPackets, 0, 65535);

            lostPacketThreshold = cPackets;
            }

    /**
     * Setter for property MemberName.<p>
    * "MemberName" property.
    * 
    * The name of the cluster member.
     */
    public void setMemberName(String sName)
            {
            // Null clears the name. Non-null names over 32 characters are rejected.
            if (sName != null && sName.length() > MEMBER_IDENTITY_LIMIT)
                {
                throw new IllegalArgumentException(
                        "Member name is limited to " + MEMBER_IDENTITY_LIMIT + " characters in length.");
                }

            memberName = sName;
            }

    /**
     * Setter for property MemberPriority.<p>
    * "MemberPriority" property.
    * 
    * The priority onter this Member in relation to other Members.
     */
    public void setMemberPriority(int nPriority)
            {
            check();
            checkPriority(nPriority);

            memberPriority = nPriority;
            }

    /**
     * Setter for property MessageAllocatorGrowthFactor.<p>
    * "MessageAllocatorGrowthFactor" property.
     */
    public void setMessageAllocatorGrowthFactor(int pMessageAllocatorGrowthFactor)
            {
            messageAllocatorGrowthFactor = pMessageAllocatorGrowthFactor;
            }

    /**
     * Setter for property MessageAllocatorMinBufferSize.<p>
    * "MessageAllocatorMinBufferSize" property.
     */
    public void setMessageAllocatorMinBufferSize(int pMessageAllocatorMinBufferSize)
            {
            messageAllocatorMinBufferSize = pMessageAllocatorMinBufferSize;
            }

    /**
     * Setter for property MessageAllocatorSegmentSize.<p>
    * "MessageAllocatorSegmentSize" property.
     */
    public void setMessageAllocatorSegmentSize(int pMessageAllocatorSegmentSize)
            {
            messageAllocatorSegmentSize = pMessageAllocatorSegmentSize;
            }

    /**
     * Setter for property MessageAllocatorSegments.<p>
    * "MessageAllocatorSegments" property.
     */
    public void setMessageAllocatorSegments(int pMessageAllocatorSegments)
            {
            messageAllocatorSegments = pMessageAllocatorSegments;
            }


    /**
     * Setter for property Mode.<p>
    * "Mode" property.
     */
    public void setMode(int n)
            {
            // check the range
            checkRange(n, 0, 2);

            mode = n;
            }

    /**
     * Setter for property OutstandingPacketMaximum.<p>
    * "OutstandingPacketMaximum" property.
    * 
    * Once this threshold is exceeded the Publisher slows down.
     */
    public void setOutstandingPacketMaximum(int cPackets)
            {
            checkRange(cPackets, 1, 65535);

            outstandingPacketMaximum = cPackets;
            }

    /**
     * Setter for property OutstandingPacketMinimum.<p>
    * "OutstandingPacketMinimum" property.
    * 
    * Once this threshold is achieved the Publisher speeds up.
     */
    public void setOutstandingPacketMinimum(int cPackets)
            {
            // The upper bound is the current maximum, so the maximum must be set first. A minimum
            // above it is rejected.
            checkRange(cPackets, 1, getOutstandingPacketMaximum());

            outstandingPacketMinimum = cPackets;
            }

    /**
     * Setter for property PacketBundlingAggression.<p>
    * "PacketBundlingAggression" property.
     */
    public void setPacketBundlingAggression(double dAggression)
            {
            // The cast truncates, so 1000.9 passes while 1001.0 does not; negative fractions above
            // -1 also pass.
            checkRange((int) dAggression, 0, 1000);

            packetBundlingAggression = dAggression;
            }

    /**
     * Setter for property PacketBundlingThresholdNanos.<p>
    * "PacketBundlingThresholdNanos" property.
     */
    public void setPacketBundlingThresholdNanos(long cNanos)
            {
            packetBundlingThresholdNanos = cNanos;
            }

    /**
     * Setter for property PacketMaxLength.<p>
    * "PacketMaxLength" property.
     */
    public void setPacketMaxLength(int cbMax)
            {
            checkRange(cbMax, 0, 65535);

            packetMaxLength = cbMax;
            }

    /**
     * Setter for property PacketPreferredLength.<p>
    * "PacketPreferredLength" property.
     */
    public void setPacketPreferredLength(int cb)
            {
            checkRange(cb, 0, 65535);

            packetPreferredLength = cb;
            }

    /**
     * Setter for property PublisherAckDelay.<p>
    * "PublisherAckDelay" property.
    * 
    * The delay between receipt and ACK sending.
     */
    public void setPublisherAckDelay(int cMillis)
            {
            // check the range (ms): 0 sec, 1 min = 60,000 ms
            checkRange(cMillis, 0, 60000);

            publisherAckDelay = cMillis;
            }

    /**
     * Setter for property PublisherBufferSize.<p>
    * "PublisherBufferSize" property.
    * 
    * The number of UDP/unicast packets to buffer.
     */
    public void setPublisherBufferSize(int cPackets)
            {
            publisherBufferSize = cPackets;
            }

    /**
     * Setter for property PublisherCloggedCount.<p>
    * "PublisherCloggedCount" property.
    * 
    * The number of unconfirmed packets-per-node.
     */
    public void setPublisherCloggedCount(int cMax)
            {
            // check the range
            checkRange(cMax, 0, 65535);

            publisherCloggedCount = cMax;
            }

    /**
     * Setter for property PublisherCloggedDelay.<p>
    * "PublisherCloggedDelay" property.
    * 
    * The length of the pause applied when the publisher is clogged.
     */
    public void setPublisherCloggedDelay(int cMillis)
            {
            // check the range (ms): 0 sec, 1 min = 60,000 ms
            checkRange(cMillis, 0, 60000);

            publisherCloggedDelay = cMillis;
            }

    /**
     * Setter for property PublisherGroupThreshold.<p>
    * "PublisherGroupThreshold" property.
    * 
    * The percent of cluster nodes that, if needed for a given packet,
    * force the packet to be sent via MulticastAddress instead of to
    * individual nodes.
     */
    public void setPublisherGroupThreshold(int cPercent)
            {
            checkRange(cPercent, 0, 100);

            publisherGroupThreshold = cPercent;
            }

    /**
     * Setter for property PublisherNackDelay.<p>
    * "PublisherNackDelay" property.
    * 
    * The delay between receipt and NACK sending.
     */
    public void setPublisherNackDelay(int cMillis)
            {
            // check the range (ms): 0 sec, 1 min = 60,000 ms
            checkRange(cMillis, 0, 60000);

            publisherNackDelay = cMillis;
            }

    /**
     * Setter for property PublisherPacketAllocatorSize.<p>
    * "PublisherPacketAllocatorSize" property.
     */
    public void setPublisherPacketAllocatorSize(int pPublisherPacketAllocatorSize)
            {
            publisherPacketAllocatorSize = pPublisherPacketAllocatorSize;
            }

    /**
     * Setter for property PublisherPriority.<p>
    * "PublisherPriority" property.
     */
    public void setPublisherPriority(int nPriority)
            {
            checkPriority(nPriority);

            publisherPriority = nPriority;
            }

    /**
     * Setter for property PublisherResendDelay.<p>
    * "PublisherResendDelay" property.
    * 
    * The time interval between sending packet retries.
     */
    public void setPublisherResendDelay(int cMillis)
            {
            // check the range (ms): 10 ms, 1 sec = 1,000 ms
            checkRange(cMillis, 10, 1000);

            publisherResendDelay = cMillis;
            }

    /**
     * Setter for property PublisherResendTimeout.<p>
    * "PublisherResendTimeout" property.
    * 
    * Once this time interval expired without an ACK the target will be
    * declared dead.
     */
    public void setPublisherResendTimeout(int cMillis)
            {
            // check the range (ms): 1 sec = 1,000 ms up to 1,000,000 ms
            checkRange(cMillis, 1000, 1000000);

            publisherResendTimeout = cMillis;
            }

    /**
     * Setter for property RackName.<p>
    * "RackName" property.
    * 
    * The name of the machine rack.
     */
    public void setRackName(String sName)
            {
            // The same 32-character limit applies to rack names.
            if (sName != null && sName.length() > MEMBER_IDENTITY_LIMIT)
                {
                throw new IllegalArgumentException(
                        "Rack name is limited to " + MEMBER_IDENTITY_LIMIT + " characters in length.");
                }

            rackName = sName;
            }

    /**
     * Setter for property ReceiverNackEnabled.<p>
    * "ReceiverNackEnabled" property.
     */
    public void setReceiverNackEnabled(boolean fRequest)
            {
            check();

            receiverNackEnabled = fRequest;
            }

    /**
     * Setter for property ReceiverPacketAllocatorSize.<p>
    * "ReceiverPacketAllocatorSize" property.
     */
    public void setReceiverPacketAllocatorSize(int pReceiverPacketAllocatorSize)
            {
            receiverPacketAllocatorSize = pReceiverPacketAllocatorSize;
            }

    /**
     * Setter for property ReceiverPriority.<p>
    * "ReceiverPriority" property.
     */
    public void setReceiverPriority(int nPriority)
            {
            checkPriority(nPriority);

            receiverPriority = nPriority;
            }

    /**
     * Setter for property SerializerMap.<p>
    * "SerializerMap" property.
    * 
    * The configurations of the Serializer indexed by a corresponding
    * format names.
     */
    protected void setSerializerMap(java.util.Map map)
            {
            serializerMap = map;
            }

    /**
     * Setter for property ServiceConfigMap.<p>
    * "ServiceConfigMap" property.
    * 
    * The corresponding service configurations indexed by the instance
    * names.
     *
    * @see ServiceFilterMap
    * @see ServiceMap
     */
    protected void setServiceConfigMap(java.util.Map map)
            {
            serviceConfigMap = map;
            }

    /**
     * Setter for property ServiceFailurePolicyConfig.<p>
    * "ServiceFailurePolicyConfig" property.
     */
    protected void setServiceFailurePolicyConfig(com.tangosol.run.xml.XmlElement xmlConfig)
            {
            serviceFailurePolicyConfig = xmlConfig;
            }

    /**
     * Setter for property ServiceFilterMap.<p>
    * "ServiceFilterMap" property.
    * 
    * Lists of filter names indexed by service names used for packets
    * processing.
     *
    * @see ServiceConfigMap
    * @see ServiceMap
     */
    protected void setServiceFilterMap(java.util.Map map)
            {
            serviceFilterMap = map;
            }

    /**
     * Setter for property ServiceMap.<p>
    * "ServiceMap" property.
    * 
    * The class names of the services indexed by service names.
     *
    * @see ServiceConfigMap
    * @see ServiceFilterMap
     */
    protected void setServiceMap(java.util.Map map)
            {
            serviceMap = map;
            }

    /**
     * Setter for property ShutdownHookOption.<p>
    * "ShutdownHookOption" property.
     */
    public void setShutdownHookOption(int nOption)
            {
            check();

            shutdownHookOption = nOption;
            }

    /**
     * Setter for property SocketProviderFactory.<p>
    * "SocketProviderFactory" property.
     *
    * @see com.tangosol.net.SocketProviderFactory
     */
    protected void setSocketProviderFactory(com.tangosol.net.SocketProviderFactory factory)
            {
            socketProviderFactory = factory;
            }

    /**
     * Setter for property SocketProviderXml.<p>
    * "SocketProviderXml" property.
    * 
    * An XML fragment describing a custom socket provider.
     */
    public void setSocketProviderXml(com.tangosol.run.xml.XmlElement pSocketProviderXml)
            {
            socketProviderXml = pSocketProviderXml;
            }

    /**
     * Setter for property SpeakerPriority.<p>
    * "SpeakerPriority" property.
     */
    public void setSpeakerPriority(int nPriority)
            {
            checkPriority(nPriority);

            speakerPriority = nPriority;
            }

    /**
     * Setter for property SpeakerVolumeMinimum.<p>
    * "SpeakerVolumeMinimum" property.
     */
    public void setSpeakerVolumeMinimum(int iVolume)
            {
            speakerVolumeMinimum = iVolume;
            }

    /**
     * Setter for property TcmpEnabled.<p>
    * "TcmpEnabled" property.
     */
    public void setTcmpEnabled(boolean fEnabled)
            {
            check();

            tcmpEnabled = fEnabled;
            }

    /**
     * Setter for property TcpBacklog.<p>
    * "TcpBacklog" property.
    * 
    * The maximum number of outstanding TCP connect requests.
     */
    public void setTcpBacklog(int cPeers)
            {
            tcpBacklog = cPeers;
            }

    /**
     * Setter for property TcpDatagramSocketOptions.<p>
    * "TcpDatagramSocketOptions" property.
    * 
    * The options used for the UDP DatagramSocket.
     */
    public void setTcpDatagramSocketOptions(java.net.SocketOptions options)
            {
            tcpDatagramSocketOptions = options;
            }

    /**
     * Setter for property TcpRingEnabled.<p>
    * "TcpRingEnabled" property.
     */
    public void setTcpRingEnabled(boolean fEnabled)
            {
            check();

            tcpRingEnabled = fEnabled;
            }

    /**
     * Setter for property TcpRingPriority.<p>
    * "TcpRingPriority" property.
    * 
    * The priority setting for the TCP ring threads.
     */
    public void setTcpRingPriority(int nPriority)
            {
            checkPriority(nPriority);

            tcpRingPriority = nPriority;
            }
    /**
     * Setter for property TcpRingSocketOptions.<p>
    * "TcpRingSocketOptions" property.
    * 
    * The options used for the TCP Socket.
     */
    public void setTcpRingSocketOptions(java.net.SocketOptions options)
            {
            tcpRingSocketOptions = options;
            }

    /**
     * Setter for property WellKnownAddresses.<p>
    * "WellKnownAddresses" property.
    * 
    * List of the well know addresses to use to join the cluster by
    * location rather then by the cluster name.
    * 
    * This value set should be added to via the "addWellKnownAddress"
    * method and set via the "setWellKnownAddresses" method; it is not
    * based on any physical property.
     */
    protected void setWellKnownAddresses(java.util.Set list)
            {
            wellKnownAddresses = list;
            }


    /**
     * Initialize the component state.
     */
    public void __init()
        {
        // private initialization
        __initPrivate();
        
        // state initialization: public and protected properties
        try
            {
            // Ordered ListMap and list types keep filters in configuration order. Services use
            // LiteMap.
            setFilterConfigMap    (new com.tangosol.util.ListMap());
            setFilterList         (new com.tangosol.util.SafeLinkedList());
            setFilterMap          (new com.tangosol.util.ListMap());
            setSerializerMap      (new com.tangosol.util.ListMap());
            setServiceConfigMap   (new com.tangosol.util.LiteMap());
            setServiceFilterMap   (new com.tangosol.util.LiteMap());
            setServiceMap         (new com.tangosol.util.LiteMap());
            setSocketProviderFactory(new com.tangosol.net.SocketProviderFactory());
            }
        catch (Exception e)
            {
            // re-throw as a runtime exception
            throw new com.tangosol.util.WrapperException(e);
            }
        
        // signal the end of the initialization
        set_Constructed(true);
        }
    
    /**
     * Private initialization.
     */
    protected void __initPrivate()
        {
        
        super.__initPrivate();
        }

    // this configuration always reports itself as configured
    public boolean isConfigured()
        {
        return true;
        }

    /**
     * Parse the time interval held by the named child element.
     *
     * @param xml       an XML element
     * @param sProp     the name of the child element holding the time
     *                  interval
     * @param cDefault  a default value (it's a milliseconds quantity)
     *
     * @return the parsed interval, or the default if the element is
     *         missing or blank
     */
    public static long parseTime(com.tangosol.run.xml.XmlElement xml, String sProp, long cDefault)
        {
        // A null element or a blank child returns the default unchanged. Text that fails to parse
        // is rethrown with the property name.
        if (xml != null)
            {
            String sTime = xml.getSafeElement(sProp).getString().trim();
            if (sTime.length() != 0)
                {
                try
                    {
                    cDefault = com.tangosol.util.Base.parseTime(sTime);
                    }
                catch (RuntimeException e)
                    {
                    throw com.tangosol.util.Base.ensureRuntimeException(e,
                            "illegal \"" + sProp + "\" value: " + sTime);
                    }
                }
            }
        // The default is reused as the result holder, so the parsed value replaces it only on
        // success.
        return cDefault;
        }

    /**
     * Getter for property EditionName.<p>
     *
     */
    public String getEditionName()
        {
        // The index comes from setEdition's range 0 to 5, which must match the names array.
        return Coherence.EDITION_NAMES[getEdition()];
        }

    /**
     * Getter for property GroupAddressString.<p>
     *
     * @return the multicast address, or "null" if it's not specified
     */
    public String getGroupAddressString()
        {
        java.net.InetAddress addr = getGroupAddress();
        return addr == null ? null :
            addr.getHostAddress();
        }

    /**
     * Getter for property GroupInterfaceString.<p>
     *
     * @return the multicast interface to bind to, or "null" if it's not
     *         specified
     *
     * @see #getGroupAddressString
     */
    public String getGroupInterfaceString()
        {
        java.net.InetAddress addr = getGroupInterface();
        return addr == null ? null :
            addr.getHostAddress();
        }

    /**
     * Getter for property LocalAddressString.<p>
     *
     * @return the unicast address to bind, or "null" if it's not
     *         specified
     */
    public String getLocalAddressString()
        {
        java.net.InetAddress addr = getLocalAddress();
        return addr == null ? null :
            addr.getHostAddress();
        }

    /**
     * Getter for property ModeName.<p>
     *
     */
    public String getModeName()
        {
        // The index comes from setMode's range 0 to 2.
        return Coherence.MODE_NAMES[getMode()];
        }

    /**
     * Setter for property EditionName.<p>
     *
     */
    public void setEditionName(String sName)
        {
        setEdition(Coherence.parseEditionName(sName));
        }

    /**
     * Setter for property MachineName.<p>
    * "MachineName" property.
    * 
    * The name of the machine.
     */
    public void setMachineName(String sName)
            {
            // A null machine name is derived from the DNS name of the local address.
            if (sName == null)
                {
                java.net.InetAddress addrLocal = getLocalAddress();

                // attempt to use the DNS value (it can be manually overridden
                // in the /etc/hosts)
                try
                    {
                    String sDnsName = addrLocal.getCanonicalHostName();
                    // If the canonical name equals the numeric address, DNS gave no name and the
                    // machine name stays null.
                    if (!addrLocal.getHostAddress().equals(sDnsName))
                        {
                        // use the host part of the DNS name
                        int ofDelim  = sDnsName.indexOf('.');
                        int cbLength = ofDelim == -1 ? sDnsName.length() : ofDelim;

                        // Takes the part before the first dot, capped at 32 characters;
                        // "host1.east.corp" gives "host1".
                        sName = sDnsName.substring(0, Math.min(MEMBER_IDENTITY_LIMIT, cbLength));
                        }
                    }
                catch (RuntimeException e)
                    {
                    }
                }
            else
                {
                // verify the length of the specified name
                if (sName.length() > MEMBER_IDENTITY_LIMIT)
                    {
                    throw new IllegalArgumentException("Machine name is limited to "
                        + MEMBER_IDENTITY_LIMIT + " characters in length.");
                    }

                // if the MachineId property wasn't explicitly set,
                // derive it from the machine, rack and site names

                if (getLocalMachineId() == 0)
                    {
                    String sSite     = getSiteName();
                    String sRack     = getRackName();
                    // Null site or rack names are concatenated as the text "null", and the
                    // combined string is then hashed or parsed by the String overload.
                    String sMachineId = sName + sRack + sSite;

                    setLocalMachineId(sMachineId);
                    }
                }

            machineName = sName;
            }

    /**
     * Setter for property ModeName.<p>
     *
     */
    public void setModeName(String sName)
        {
        setMode(Coherence.parseModeName(sName));
        }

    /**
     * Setter for property ProcessName.<p>
    * "ProcessName" property.
    * 
    * The JVM's identification.
     */
    public void setProcessName(String sName)
            {
            // A null name asks for a value derived from the running JVM.
            if (sName == null)
                {
                try
                    {
                    // use the JMX name of the JVM
                    Class   clz   = Class.forName("java.lang.management.ManagementFactory");
                    Object  oRT   = com.tangosol.util.ClassHelper.invokeStatic(clz,
                                "getRuntimeMXBean", com.tangosol.util.ClassHelper.VOID);
                    sName = (String) com.tangosol.util.ClassHelper.invoke(
                                oRT, "getName", com.tangosol.util.ClassHelper.VOID);

                    // A JMX runtime name such as "12345@host" becomes "12345". The prefix is kept
                    // only if it parses as a long; otherwise the full name stays.
                    int ofAt = sName.indexOf('@');
                    if (ofAt != -1)
                        {
                        String s2 = sName.substring(0, ofAt);
                        try
                            {
                            Long.parseLong(s2);
                            // use for the JVM name only the first part of the JMX name
                            // (leave the @hostname out)
                            sName = s2;
                            }
                        catch (NumberFormatException e)
                            {
                            }
                        }
                    // Derived names are truncated to 32 characters, whereas explicit names over
                    // the limit are rejected.
                    if (sName.length() > MEMBER_IDENTITY_LIMIT)
                        {
                        sName = sName.substring(0, MEMBER_IDENTITY_LIMIT);
                        }
                    }
                catch (Throwable t)
                    {
                    // fall through
                    }
                }
            else
                {
                // verify the length of the specified name
                if (sName.length() > MEMBER_IDENTITY_LIMIT)
                    {
                    throw new IllegalArgumentException("Process name is limited to "
                        + MEMBER_IDENTITY_LIMIT + " characters in length.");
                    }
                }

            processName = sName;
            }

    /**
     * Setter for property SiteName.<p>
    * "SiteName" property.
    * 
    * The name of the site where machine is being hosted.  Typically
    * this is a name of a data center.
     */
    public void setSiteName(String sName)
            {
            // A null site name is derived from the domain part of the local address's DNS name.
            if (sName == null)
                {
                java.net.InetAddress addrLocal = getLocalAddress();

                // attempt to use the DNS value (it can be manually overridden
                // in the /etc/hosts)
                try
                    {
                    String sDnsName = addrLocal.getCanonicalHostName();
                    if (!addrLocal.getHostAddress().equals(sDnsName))
                        {
                        // get the domain from DNS name
                        int ofDelim = sDnsName.indexOf('.');
                        // A single-label DNS name has no domain, so the site name stays null.
                        if (ofDelim != -1)
                            {
                            // Takes the text after the first dot as the site, at most 31
                            // characters; "host1.east.corp" gives "east.corp".
                            int ofEnd = Math.min(sDnsName.length(), ofDelim + MEMBER_IDENTITY_LIMIT);
                            sName = sDnsName.substring(ofDelim + 1, ofEnd);
                            }
                        }
                    }
                catch (RuntimeException e)
                    {
                    }
                }
            else
                {
                // verify the length of the specified name
                if (sName.length() > MEMBER_IDENTITY_LIMIT)
                    {
                    throw new IllegalArgumentException("Site name is limited to "
                        + MEMBER_IDENTITY_LIMIT + " characters in length.");
                    }
                }

            siteName = sName;
            }

    /**
     * Output a developer-readable version of this Object.
     * 
     * @return a String representation of the value of this Object
     * 
     */
    public String toString()
        {
        // toString adds attributes that toXml itself does not emit.
        XmlElement xml = toXml();

        xml.addAttribute("read-only"   ).setBoolean(isReadOnly());
        xml.addAttribute("configured"  ).setBoolean(isConfigured());
        xml.addAttribute("edition-name").setString(getEditionName());
        xml.addAttribute("license-mode").setString(getModeName());

        return xml.toString();
        }

    /**
     * Obtains the class object for the ClusterConfig component.
     * 
     * @return the class object for the ClusterConfig component
     */
    public static Class get_CLASS()
        {
        try
            {
            // The name is written with slashes and converted to the dotted class name at run time.
            return Class.forName("com/tangosol/coherence/component/net/ClusterConfig".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }

    /**
     * Ensure the list of authorized addresses (creating it if necessary).
     */
    protected java.util.List ensureAuthorizedHostList()
        {
        // The list is created lazily, so a null list means no host ranges were ever configured.
        java.util.List list = getAuthorizedHostList();
        if (list == null)
            {
            list = new com.tangosol.util.SafeLinkedList();
            setAuthorizedHostList(list);
            }
        return list;
        }

    /**
     * Setter for property GroupAddressString.<p>
     *
     * @param sAddr  the multicast address, or "null" to clear it
     */
    public void setGroupAddressString(String sAddr)
        {
        // don't reapply the same value
        if (!com.tangosol.util.Base.equals(sAddr, getGroupAddressString()))
            {
            java.net.InetAddress addr = null;
            // Null or blank text clears the group address.
            if (sAddr != null && sAddr.trim().length() > 0)
                {
                try
                    {
                    addr = java.net.InetAddress.getByName(sAddr);
                    }
                catch (Exception e)
                    {
                    throw com.tangosol.util.Base.ensureRuntimeException(e, "Address=" + sAddr);
                    }
                }
            setGroupAddress(addr);
            // The raw input is kept, while the getter reports the resolved host address instead.
            groupAddressString = sAddr;
            }
        }

    /**
     * Setter for property GroupInterfaceString.<p>
     *
     * @param sAddr  the multicast interface to bind to, or "null" to use
     *               the default value
     *
     * @see #setGroupAddressString
     */
    public void setGroupInterfaceString(String sAddr)
        {
        // don't reapply the same value
        if (!com.tangosol.util.Base.equals(sAddr, getGroupInterfaceString()))
            {
            java.net.InetAddress addr = null;
            if (sAddr != null && sAddr.trim().length() > 0)
                {
                try
                    {
                    addr = java.net.InetAddress.getByName(sAddr);
                    }
                catch (Exception e)
                    {
                    throw com.tangosol.util.Base.ensureRuntimeException(e, "Address=" + sAddr);
                    }
                }
            setGroupInterface(addr);
            groupInterfaceString = sAddr;
            }
        }

    /**
     * Setter for property LocalMachineId.<p>
    * "LocalMachineId" property.
     */
    public void setLocalMachineId(String sId)
            {
            // if the specified value is null or empty,
            if (sId == null || sId.length() == 0)
                {
                // use the physical machine ID
                try
                    {
                    // Asks the platform MBean server for a physical machine id. Any failure, such
                    // as the MBean being absent, leaves sId empty.
                    sId = ManagementFactory.getPlatformMBeanServer().getAttribute(
                        new ObjectName("oracle.jrockit.management:type=Runtime"), "PhysicalMachineID").toString();
                    }
                catch (Throwable t)
                    {
                    // the attribute is not available
                    }

                if (sId == null || sId.length() == 0)
                    {
                    // no physical machine ID is available; fall back to zero
                    setLocalMachineId(0);
                    return;
                    }
                }

            // Only text starting with a digit is tried as a number. "-5", "abc" and "12abc" (which
            // fails to parse) all fall through to the hash.
            if (Character.isDigit(sId.charAt(0)))
                {
                // a numeric value is used as the id directly
                try
                    {
                    // The int overload keeps only the low 16 bits, so 70000 is stored as 4464.
                    setLocalMachineId(Integer.parseInt(sId));
                    return;
                    }
                catch (NumberFormatException e)
                    {
                    // the run-time value wasn't a number; proceed to
                    // generate the number from the string name
                    }
                }

            // A non-numeric id is turned into a number through its hash, which is also masked to
            // 16 bits.
            setLocalMachineId(sId.hashCode());
            }

    /**
     * Setter for property RoleName.<p>
    * "RoleName" property.
    * 
    * The advisory name of the cluster role of this  node.
     */
    public void setRoleName(String sName)
            {
            // A null role name is derived from the entry-point class of the main thread.
            if (sName == null)
                {
                // use the "main" thread stack trace to derive the role name
                // based on this algorithm:
                //
                //    1) default role name for DefaultCacheServer: CoherenceServer
                //    2) default name for CacheFactory and console: CoherenceConsole
                //    3) otherwise, use capitalized classname of the class
                //       in the bottom stack frame. Try prepending package names
                //       (starting from more significant end) to the class name
                //       until the limit of 32 characters is reached.

                try
                    {
                    Thread thread = Thread.currentThread();

                    java.lang.StackTraceElement[] aStack = null;

                    String sThread = thread.getName();
                    if (com.tangosol.util.Base.equals(sThread, "main"))
                        {
                        aStack = new Throwable().getStackTrace();
                        }
                    else
                        {
                        // search the top-level thread group for the main thread
                        ThreadGroup group = thread.getThreadGroup();
                        // Walks up to the root thread group so that enumerate can see every
                        // thread, including main.
                        for (ThreadGroup parent = group.getParent(); parent != null; parent = group.getParent())
                            {
                            group = parent;
                            }

                        // The array is sized from activeCount and only the c entries actually
                        // filled are scanned, since the count may change between the two calls.
                        Thread[] aThread = new Thread[group.activeCount()];
                        int c  = group.enumerate(aThread);
                        int i  = 0;

                        while (i < c)
                            {
                            thread = aThread[i];
                            sThread = thread.getName();
                            // Both "main" and "Main Thread" are recognised as the main thread's
                            // name.
                            if (com.tangosol.util.Base.equals(sThread, "main")
                                || com.tangosol.util.Base.equals(sThread, "Main Thread"))
                                {
                                // The thread may already have ended; any failure here is absorbed
                                // by the outer catch, leaving the role name null.
                                aStack = (java.lang.StackTraceElement[]) com.tangosol.util.ClassHelper.invoke(thread,
                                        "getStackTrace", com.tangosol.util.ClassHelper.VOID);
                                break;
                                }
                            i++;
                            }
                        }

                    if (aStack != null)
                        {
                        // The bottom frame of the main thread is the entry point class, which
                        // decides the default role.
                        String sClass = aStack[aStack.length - 1].getClassName();
                        if (sClass.equals("com.tangosol.coherence.component.Application") ||
                            sClass.equals("com.tangosol.net.CacheFactory"))
                            {
                            sName = "CoherenceConsole";
                            }
                        else if (sClass.equals("com.tangosol.net.DefaultCacheServer"))
                            {
                            sName = "CoherenceServer";
                            }
                        else
                            {
                            String[] sParts = com.tangosol.util.Base.parseDelimitedString(sClass, '.');
                            int cParts = sParts.length;
                            int of;

                            // skip the "com" or "org"
                            if (sParts[0].equals("com") || sParts[0].equals("org"))
                                {
                                of = 1;
                                }
                            else
                                {
                                of = 0;
                                }

                            // For a single-part class name, of is 0 and both sName and sEnd come
                            // from the same part.
                            sName = capitalize(sParts[of]);
                            String sEnd = capitalize(sParts[cParts - 1]);
                            // Package parts are added only while the result still fits in 32
                            // characters. For com.example.tools.Loader, "Example" (7) plus "Tools"
                            // (5) plus "Loader" (6) is 18, giving "ExampleToolsLoader".
                            if (sName.length() + sEnd.length() < MEMBER_IDENTITY_LIMIT)
                                {
                                for (int i = of + 1, c = cParts - 1; i < c; i++)
                                    {
                                    String sNext = sParts[i];
                                    // The raw part length is used, which matches the capitalized
                                    // length because capitalize keeps the length.
                                    if (sName.length() + sNext.length() + sEnd.length()
                                        <= MEMBER_IDENTITY_LIMIT)
                                        {
                                        sName += capitalize(sNext);
                                        }
                                    else
                                        {
                                        // It stops at the first part that does not fit, so later,
                                        // shorter parts are not tried.
                                        break;
                                        }
                                    }

                                sName += sEnd;
                                }
                            else
                                {
                                // no room for package names; use the class name, truncated if needed
                                sName = sEnd.substring(0, Math.min(sEnd.length(), MEMBER_IDENTITY_LIMIT));
                                }
                            }
                        }
                    }
                catch (Throwable t)
                    {
                    // fall through
                    }
                }
            else
                {
                // verify the length of the specified name
                if (sName.length() > MEMBER_IDENTITY_LIMIT)
                    {
                    throw new IllegalArgumentException("Role name is limited to "
                        + MEMBER_IDENTITY_LIMIT + " characters in length.");
                    }
                }

            roleName = sName;
            }

    /**
     * Create an integer array of:
     *   processor count (twice) and a machine identifier.
     */
    public int[] getCounters()
        {
        int nMembers = getLocalMachineId();
        // A zero machine id means none was configured or derived, so an id is built from the local
        // host address instead.
        if (nMembers == 0)
            {
            // build the integer from IP address chunks
            try
                {
                java.net.InetAddress addr = com.tangosol.net.InetAddressHelper.getLocalHost();

                long lAddress = com.tangosol.net.InetAddressHelper.toLong(addr);

                nMembers = ((((int) ((lAddress & 0x00FF000000l) >>> 24) & 0xFF) ^
                    ((int) ((lAddress & 0x0000FF0000l) >>> 16) & 0xFF) ^
                    ((int) ((lAddress & 0x000000FF00l) >>>  8) & 0xFF)) << 8) |
                    ((int) (lAddress & 0xFFl) & 0xFF);
                }
            catch (Throwable e)
                {
                }

            // The id must be non-zero, so if address lookup failed or the fold gave zero, 1 is
            // used.
            if (nMembers == 0)
                {
                nMembers = 1;
                }
            }

        int nProcessors = Runtime.getRuntime().availableProcessors();
        // The processor count appears twice, followed by the machine id, so the array always holds
        // exactly three elements.
        return new int[] {nProcessors, nProcessors, nMembers};
        }

    /**
     * Setter for property ClusterName.<p>
    * "ClusterName" property.
     */
    public void setClusterName(String sClusterName)
            {
            if (sClusterName == null || sClusterName.length() == 0)
                {
                // no cluster name specified; check to see if the well-known address set is empty
                java.util.Set setWka = getWellKnownAddresses();
                // A name is generated only when the well-known address set exists and is empty.
                // With a null set, the name stays null or empty.
                if (setWka != null && setWka.isEmpty())
                    {
                    // no well-known addresses; generate a static name based on the multicast configuration
                    sClusterName = "cluster:0x"
                                   + com.tangosol.util.Base.toHexString(
                                           com.tangosol.util.HashHelper.hash(getGroupTimeToLive() == 0,
                                           com.tangosol.util.HashHelper.hash(getGroupAddress().hashCode(),
                                           getGroupPort())), 4);
                    }
                }
            else
                {
                // verify the length of the specified name
                if (sClusterName.length() > MEMBER_IDENTITY_LIMIT)
                    {
                    throw new IllegalArgumentException("Cluster names are limited to "
                        + MEMBER_IDENTITY_LIMIT + " characters in length.");
                    }
                }

            clusterName = sClusterName;
            }


    /**
     * Set the well known addresses from the given configuration XmlElement.
     *
     * Note: if the configured provider is not a Set, it is wrapped into a
     *  CompositeAddressProvider.
     *
     * @param xml the XmlElement containing the attribute configuration
    */
    protected void addWellKnownAddress(com.tangosol.run.xml.XmlElement xml)
        {
        AddressProvider providerCfg =
            ConfigurableAddressProvider.createAddressProvider(xml, null);

        // A provider that is already a Set is used directly. Anything else is wrapped in a
        // composite provider so the property is always a Set.
        if (providerCfg instanceof java.util.Set)
            {
            setWellKnownAddresses((java.util.Set) providerCfg);
            }
        else
            {
            CompositeAddressProvider providerComposite = new CompositeAddressProvider();
            providerComposite.addProvider(providerCfg);

            setWellKnownAddresses(providerComposite);
            }
        }

    /**
     * Return true iff the specified host is authorized.
     */
    public boolean isAuthorizedHost(java.net.InetAddress addr)
        {
        Filter      filter = getAuthorizedHostFilter();
        java.util.List listAddr = getAuthorizedHostList();
        // With neither a filter nor a range list configured, every host is allowed.
        if (filter == null && listAddr == null)
            {
            // no configuration means "all authorized"
            return true;
            }

        if (filter != null)
            {
            try
                {
                // An exception from the filter counts as no match, and the ranges are still
                // checked.
                if (filter.evaluate(addr))
                    {
                    return true;
                    }
                }
            catch (Throwable e)
                {
                // fall through
                }
            }

        // The address is converted only once, outside the loop, and compared against inclusive
        // ranges.
        long lAddress = com.tangosol.net.InetAddressHelper.toLong(addr);
        if (listAddr != null)
            {
            for (java.util.Iterator iter = listAddr.iterator(); iter.hasNext();)
                {
                long[] lRange = (long[]) iter.next();
                // Both bounds are inclusive: a range of {10, 20} admits 10 and 20.
                if (lRange[0] <= lAddress && lAddress <= lRange[1])
                    {
                    return true;
                    }
                }
            }
        // Once a filter or list exists, an address matching neither is denied, including when the
        // list is empty.
        return false;
        }

    /**
     * Setter for property ReadOnly.<p>
    * "ReadOnly" property.
    * 
    * The read-only mode flag.
     */
    public void setReadOnly(boolean fReadOnly)
            {
            // This runs check() before the flag changes, so once the config is read-only and
            // constructed it cannot be switched back.
            check();

            // wrap filter maps into unmodifiable collections
            for (java.util.Iterator iter = getServiceFilterMap().entrySet().iterator(); iter.hasNext();)
                {
                java.util.Map.Entry entry = (java.util.Map.Entry) iter.next();
                java.util.List list = (java.util.List) entry.getValue();
                if (list != null)
                    {
                    // Each list is wrapped while the outer map is still modifiable, because an
                    // entry of an unmodifiable map would reject setValue.
                    entry.setValue(Collections.unmodifiableList(list));
                    }
                }
            // The collections are wrapped whatever fReadOnly is, so even setReadOnly(false) makes
            // them unmodifiable.
            setFilterList(Collections.unmodifiableList(getFilterList()));
            setFilterMap(Collections.unmodifiableMap(getFilterMap()));
            setFilterConfigMap(Collections.unmodifiableMap(getFilterConfigMap()));

            // wrap service property maps
            setServiceMap(Collections.unmodifiableMap(getServiceMap()));
            setServiceFilterMap(Collections.unmodifiableMap(getServiceFilterMap()));
            setServiceConfigMap(Collections.unmodifiableMap(getServiceConfigMap()));

            // The flag is set last, so check() in the calls above still passes.
            readOnly = fReadOnly;
            }

    /**
     * Parse filter list.
     */
    public static java.util.List parseFilterList(com.tangosol.run.xml.XmlElement xmlElement)
        {
        java.util.List list = new java.util.ArrayList();

        for (Iterator iter = xmlElement.getSafeElement("use-filters").getElements("filter-name");
             iter.hasNext();)
            {
            XmlElement xml = (XmlElement) iter.next();
            String         sVal = xml.getString();
            // Empty filter-name elements are skipped.
            if (sVal.length() > 0)
                {
                list.add(sVal);
                }
            }
        // A result with no names returns the shared immutable empty list rather than the new
        // ArrayList.
        return list.size() == 0 ? Collections.EMPTY_LIST : list;
        }

    /**
     * Add a host address band to the list of authorized hosts.
     *
     * @param sAddrMin  the lower address of the band
     * @param sAddrMax  the upper address of the band, or null for a
     *                  single address
     */
    protected void addAuthorizedHostString(String sAddrMin, String sAddrMax)
        {
        if (sAddrMin == null || sAddrMin.length() == 0)
            {
            // An upper bound without a lower bound still creates the list, so the node ends up
            // with a non-null, possibly empty list before the assertion fails.
            if (sAddrMax != null && sAddrMax.length() != 0)
                {
                // make sure [rare case] that authorized host list is not empty
                ensureAuthorizedHostList();
                _assertFailed("Both <from-ip> and <to-ip> elements must be specified");
                }
            }
        else
            {
            // The list is created before resolution, so an unresolvable address still leaves a
            // non-null list, which denies hosts not matched elsewhere.
            java.util.List listAuthorizedHost = ensureAuthorizedHostList();

            // validate the address
            java.net.InetAddress addrMin;
            java.net.InetAddress addrMax;
            try
                {
                addrMin = InetAddress.getByName(sAddrMin);
                if (sAddrMax == null)
                    {
                    // A null upper bound means a single-address range {a, a}.
                    addrMax = addrMin;
                    }
                else
                    {
                    addrMax = InetAddress.getByName(sAddrMax);
                    }
                }
            catch (UnknownHostException e)
                {
                _trace("Unresolvable authorized host will be ignored: " + e, 2);
                return;
                }

            // add the pair of addresses that can be used quickly at the run-time
            // to check if a specific host is allowed
            long lAddrMin = com.tangosol.net.InetAddressHelper.toLong(addrMin);
            long lAddrMax = com.tangosol.net.InetAddressHelper.toLong(addrMax);

            // Ranges must be ordered low to high by numeric address, or the config is rejected.
            if (lAddrMin > lAddrMax)
                {
                throw new IllegalArgumentException("Invalid IP range: [" + sAddrMin + ", " + sAddrMax + ']');
                }

            listAuthorizedHost.add(new long[] {lAddrMin, lAddrMax});
            }
        }

    /**
     * Setter for property LocalAddressString.<p>
     *
     * @param sAddr  the unicast address to bind, or "localhost"
     */
    public void setLocalAddressString(String sAddr)
        {
        // don't reapply the same value
        if (!com.tangosol.util.Base.equals(sAddr, getLocalAddressString()))
            {
            java.net.InetAddress addr = null;

            try
                {
                // The literal "localhost" maps to the machine's own host address, not the loopback
                // interface.
                if (sAddr.equals("localhost"))
                    {
                    // use the name of the local machine
                    addr = com.tangosol.net.InetAddressHelper.getLocalHost();
                    }
                else
                    {
                    addr = InetAddress.getByName(sAddr);
                    // a loop-back address cannot be used unless the TTL is zero
                    if (com.tangosol.net.InetAddressHelper.isLoopbackAddress(addr) && getGroupTimeToLive() > 0)
                        {
                        _trace("Specified local address \"" + sAddr + "\" is a loopback address" +
                            "; switching to the 'localhost' instead; for single-machine mode" +
                            " you must also specify a TTL of 0", 4);
                        // fallback to use the name of the local machine
                        addr = com.tangosol.net.InetAddressHelper.getLocalHost();
                        }
                    else
                        {
                        // if resolved local address is an IPv6 address check
                        // whether it matches any local interface address
                        byte[] abAddr = addr.getAddress();
                        // Sixteen bytes means IPv6. The address is flagged only if it matches no
                        // local interface, and it is still used.
                        if (abAddr.length == 16)
                            {
                            boolean fSuspect = true;
                            // check against local interface addresses; if it matches,
                            // consider it to be non-suspect
                            java.util.List listLocal = com.tangosol.net.InetAddressHelper.getAllLocalAddresses();
                            for (java.util.Iterator iter = listLocal.iterator(); iter.hasNext();)
                                {
                                java.net.InetAddress addrLocal = (java.net.InetAddress) iter.next();
                                if (com.tangosol.net.InetAddressHelper.virtuallyEqual(addrLocal.getAddress(), abAddr))
                                    {
                                    fSuspect = false;
                                    break;
                                    }
                                }
                            if (fSuspect)
                                {
                                _trace("Local IPv6 address \"" +
                                    com.tangosol.net.InetAddressHelper.toString(addr) + 
                                    "\" does not correspond to any of the local interface addresses; " + 
                                    "this cluster node may not be reachable by IPv4-bound nodes", 2); 
                                }
                            }
                        }
                    }
                }
            catch (Exception e)
                {
                throw com.tangosol.util.Base.ensureRuntimeException(e, "Address=" + sAddr);
                }

            // validate the address
            setLocalAddress(addr);
            // The original string is kept for round-tripping, not the resolved form.
            localAddressString = sAddr;
            }
        }

    /**
     * Convert this configuration object to the cluster-config XML fragment.
     * 
     * @return an XmlElement containing the configuration
     * 
     */
    public com.tangosol.run.xml.XmlElement toXml()
        {
        XmlElement xml = new SimpleElement("cluster-config");

        /*
        * configuration/member-identity
        */
        if (getClusterName() != null)
            {
            xml.ensureElement("member-identity/cluster-name").setString(getClusterName());
            }

        if (getSiteName() != null)
            {
            xml.ensureElement("member-identity/site-name").setString(getSiteName());
            }

        if (getRackName() != null)
            {
            xml.ensureElement("member-identity/rack-name").setString(getRackName());
            }

        if (getMachineName() != null)
            {
            xml.ensureElement("member-identity/machine-name").setString(getMachineName());
            }

        if (getProcessName() != null)
            {
            xml.ensureElement("member-identity/process-name").setString(getProcessName());
            }

        if (getMemberName() != null)
            {
            xml.ensureElement("member-identity/member-name").setString(getMemberName());
            }

        if (getRoleName() != null)
            {
            xml.ensureElement("member-identity/role-name").setString(getRoleName());
            }

        xml.ensureElement("member-identity/priority").setInt(getMemberPriority());

        /*
        * configuration/unicast-listener/socket-provider
        */
        xml.ensureElement("unicast-listener").getElementList().add((XmlElement) getSocketProviderXml().clone());

        /*
        * configuration/unicast-listener
        */
        if (getLocalMachineId() != 0)
            {
            xml.ensureElement("unicast-listener/machine-id").setInt(getLocalMachineId());
            }

        if (getLocalAddressString() != null)
            {
            xml.ensureElement("unicast-listener/address").setString(getLocalAddressString());
            }

        xml.ensureElement("unicast-listener/port").setInt(getLocalPort());
        xml.ensureElement("unicast-listener/port-auto-adjust").setBoolean(isLocalPortAuto());

        int cBuffer = getLocalBufferSize();
        // Negative sizes hold a packet count, so the sign is flipped back: -64 is written as
        // maximum-packets 64. Zero writes no element at all.
        if (cBuffer < 0)
            {
            xml.ensureElement("unicast-listener/packet-buffer/maximum-packets").setInt(-cBuffer);
            }
        else if (cBuffer > 0)
            {
            xml.ensureElement("unicast-listener/packet-buffer/size").setInt(cBuffer);
            }

        xml.ensureElement("unicast-listener/priority").setInt(getLocalListenerPriority());

        /*
        * configuration/multicast-listener
        */
        if (getGroupInterfaceString() != null)
            {
            xml.ensureElement("multicast-listener/interface").setString(getGroupInterfaceString());
            }

        if (getGroupAddressString() != null)
            {
            xml.ensureElement("multicast-listener/address").setString(getGroupAddressString());
            }

        xml.ensureElement("multicast-listener/port").setInt(getGroupPort());
        xml.ensureElement("multicast-listener/time-to-live").setInt(getGroupTimeToLive());

        cBuffer = getGroupBufferSize();
        // Same encoding as the unicast buffer: negative means a packet count, positive a size, and
        // zero is omitted.
        if (cBuffer < 0)
            {
            xml.ensureElement("multicast-listener/packet-buffer/maximum-packets").setInt(-cBuffer);
            }
        else if (cBuffer > 0)
            {
            xml.ensureElement("multicast-listener/packet-buffer/size").setInt(cBuffer);
            }

        xml.ensureElement("multicast-listener/priority").setInt(getGroupListenerPriority());
        xml.ensureElement("multicast-listener/join-timeout-milliseconds").setInt(getClusterAnnounceTimeout());
        xml.ensureElement("multicast-listener/multicast-threshold-percent").setInt(getPublisherGroupThreshold());

        /*
        * configuration/tcp-ring-listener
        */
        xml.ensureElement("tcp-ring-listener/enabled").setBoolean(isTcpRingEnabled());
        xml.ensureElement("tcp-ring-listener/ip-timeout").setLong(getIpMonitorTimeout());
        xml.ensureElement("tcp-ring-listener/ip-attempts").setInt(getIpMonitorAttempts());
        xml.ensureElement("tcp-ring-listener/listen-backlog").setInt(getTcpBacklog());
        xml.ensureElement("tcp-ring-listener/priority").setInt(getTcpRingPriority());

        String sOption;
        switch (getShutdownHookOption())
            {
            case SHUTDOWN_FORCE:
                sOption = "force";
                break;
            case SHUTDOWN_GRACEFUL:
                sOption = "graceful";
                break;
            case SHUTDOWN_NONE:
            default:
                sOption = "none";
                break;
            }
        xml.ensureElement("shutdown-listener/enabled").setString(sOption);

        /*
        * configuration/service-guardian
        */
        xml.ensureElement("service-guardian").getElementList().add(getServiceFailurePolicyConfig());
        xml.ensureElement("service-guardian/timeout-milliseconds").setLong(getGuardTimeout());

        /*
        * configuration/packet-speaker
        */
        xml.ensureElement("packet-speaker/volume-threshold/minimum-packets").setInt(getSpeakerVolumeMinimum());
        xml.ensureElement("packet-speaker/priority").setInt(getSpeakerPriority());

        /*
        * configuration/packet-publisher
        */
        xml.ensureElement("packet-publisher/packet-size/maximum-length").setInt(getPacketMaxLength());
        xml.ensureElement("packet-publisher/packet-size/preferred-length").setInt(getPacketPreferredLength());
        xml.ensureElement("packet-publisher/packet-delivery/resend-milliseconds").setInt(getPublisherResendDelay());
        xml.ensureElement("packet-publisher/packet-delivery/timeout-milliseconds").setInt(getPublisherResendTimeout());
        xml.ensureElement("packet-publisher/packet-delivery/heartbeat-milliseconds").setInt(getClusterHeartbeatDelay());
        xml.ensureElement("packet-publisher/packet-delivery/flow-control/enabled").setBoolean(isFlowControlEnabled());
        xml.ensureElement("packet-publisher/packet-delivery/flow-control/pause-detection/maximum-packets").setInt(getLostPacketThreshold());
        xml.ensureElement("packet-publisher/packet-delivery/flow-control/outstanding-packets/minimum-packets").setInt(getOutstandingPacketMinimum());
        xml.ensureElement("packet-publisher/packet-delivery/flow-control/outstanding-packets/maximum-packets").setInt(getOutstandingPacketMaximum());
        xml.ensureElement("packet-publisher/packet-delivery/packet-bundling/maximum-deferral-time").setLong(getPacketBundlingThresholdNanos());
        xml.ensureElement("packet-publisher/packet-delivery/packet-bundling/aggression-factor").setDouble(getPacketBundlingAggression());
        xml.ensureElement("packet-publisher/notification-queueing/ack-delay-milliseconds").setInt(getPublisherAckDelay());
        xml.ensureElement("packet-publisher/notification-queueing/nack-delay-milliseconds").setInt(getPublisherNackDelay());
        xml.ensureElement("packet-publisher/traffic-jam/maximum-packets").setInt(getPublisherCloggedCount());
        xml.ensureElement("packet-publisher/traffic-jam/pause-milliseconds").setInt(getPublisherCloggedDelay());

        cBuffer = getPublisherBufferSize();
        // Same sign encoding for the publisher buffer.
        if (cBuffer < 0)
            {
            xml.ensureElement("packet-publisher/packet-buffer/maximum-packets").setInt(-cBuffer);
            }
        else if (cBuffer > 0)
            {
            xml.ensureElement("packet-publisher/packet-buffer/size").setInt(cBuffer);
            }

        xml.ensureElement("packet-publisher/packet-pool/size").setInt(getPublisherPacketAllocatorSize());
        xml.ensureElement("packet-publisher/priority").setInt(getPublisherPriority());
        xml.ensureElement("packet-publisher/enabled").setBoolean(isTcmpEnabled());

        /*
        * configuration/incoming-message-handler
        */
        xml.ensureElement("incoming-message-handler/maximum-time-variance").setInt(getClusterTimestampMaxVariance());
        xml.ensureElement("incoming-message-handler/use-nack-packets").setBoolean(isReceiverNackEnabled());
        xml.ensureElement("incoming-message-handler/packet-pool/size").setInt(getReceiverPacketAllocatorSize());
        xml.ensureElement("incoming-message-handler/priority").setInt(getReceiverPriority());

        /*
        * configuration/outgoing-message-handler
        */
        if (!getFilterList().isEmpty())
            {
            XmlElement xmlList = xml.ensureElement("outgoing-message-handler/use-filters");
            for (Iterator iter = getFilterList().iterator(); iter.hasNext();)
                {
                xmlList.addElement("filter-name").setString((String) iter.next());
                }
            }

        /*
        * configuration/services
        */
        XmlElement xmlServices = xml.addElement("services");
        Map        mapServices = getServiceMap();
        Map        mapServiceFilters = getServiceFilterMap();
        Map        mapServiceConfigs = getServiceConfigMap();

        for (Iterator iter = mapServices.entrySet().iterator(); iter.hasNext();)
            {
            Map.Entry entry = (Map.Entry) iter.next();
            String    sName = (String) entry.getKey();
            String    sComponent = (String) entry.getValue();
            List      listFilter = (List) mapServiceFilters.get(sName);
            XmlElement xmlConfig  = (XmlElement) mapServiceConfigs.get(sName);

            XmlElement xmlService = xmlServices.addElement("service");
            xmlService.addElement("service-type").setString(sName);
            xmlService.addElement("service-component").setString(sComponent);

            if (listFilter != null && !listFilter.isEmpty())
                {
                XmlElement xmlFilters = xmlService.addElement("use-filters");
                for (Iterator iterFilters = listFilter.iterator(); iterFilters.hasNext();)
                    {
                    String sFilter = (String) iterFilters.next();
                    xmlFilters.addElement("filter-name").setString(sFilter);
                    }
                }

            // Service and filter parameters are written back as init-param pairs from the stored
            // config children.
            if (xmlConfig != null && !xmlConfig.getElementList().isEmpty())
                {
                XmlElement xmlParams = xmlService.addElement("init-params");
                for (Iterator iterConfig = xmlConfig.getElementList().iterator(); iterConfig.hasNext();)
                    {
                    XmlElement xmlSetting = (XmlElement) iterConfig.next();
                    XmlElement xmlParam   = xmlParams.addElement("init-param");
                    xmlParam.addElement("param-name").setString(xmlSetting.getName());
                    xmlParam.addElement("param-value").setString(xmlSetting.getString());
                    }
                }
            }

        /*
        * configuration/filters
        */
        XmlElement xmlFilters = xml.addElement("filters");
        Map mapFilters        = getFilterMap();
        Map mapFilterConfigs  = getFilterConfigMap();

        for (Iterator iter = mapFilters.entrySet().iterator(); iter.hasNext();)
            {
            Map.Entry entry = (Map.Entry) iter.next();
            String    sName = (String) entry.getKey();
            String    sClass = (String) entry.getValue();
            XmlElement xmlConfig = (XmlElement) mapFilterConfigs.get(sName);

            XmlElement xmlFilter = xmlFilters.addElement("filter");
            xmlFilter.addElement("filter-name").setString(sName);
            xmlFilter.addElement("filter-class").setString(sClass);

            if (xmlConfig != null && !xmlConfig.getElementList().isEmpty())
                {
                XmlElement xmlParams = xmlFilter.addElement("init-params");
                for (Iterator iterConfig = xmlConfig.getElementList().iterator(); iterConfig.hasNext();)
                    {
                    XmlElement xmlSetting = (XmlElement) iterConfig.next();
                    XmlElement xmlParam   = xmlParams.addElement("init-param");
                    xmlParam.addElement("param-name").setString(xmlSetting.getName());
                    xmlParam.addElement("param-value").setString(xmlSetting.getString());
                    }
                }
            }

        /*
        * configuration/cluster-quorum-policy
        */
        xml.getElementList().add(getClusterActionPolicy().getConfig());

        return xml;
        }

    /**
     * Parse the configuration from a cluster-config XML fragment.
     * 
     * @param xml  an XmlElement containing the configuration
     * 
     * @throws IllegalArgumentException if the configuration is invalid
     */
    public void fromXml(com.tangosol.run.xml.XmlElement xml)
        {
        // The fragment must be rooted at cluster-config.
        _assert(xml.getName().equals("cluster-config"));

        /*
        * configuration/multicast-listener
        */
        XmlElement xmlCat = xml.getSafeElement("multicast-listener");
        setGroupInterfaceString(xmlCat.getSafeElement("interface").getString(getGroupInterfaceString()));
        setGroupAddressString(xmlCat.getSafeElement("address").getString(getGroupAddressString()));
        setGroupPort(xmlCat.getSafeElement("port").getInt(getGroupPort()));
        setGroupTimeToLive(xmlCat.getSafeElement("time-to-live").getInt(getGroupTimeToLive()));

        XmlElement xmlSub = xmlCat.getSafeElement("packet-buffer");
        XmlElement xmlVal = xmlSub.getElement("maximum-packets");
        if (xmlVal == null)
            {
            setGroupBufferSize((int) com.tangosol.util.Base.parseMemorySize(
                    xmlSub.getSafeElement("size").getString(String.valueOf(getGroupBufferSize()))));
            }
        else
            {
            // A negative value marks a packet count rather than a byte size; toXml writes it back
            // as maximum-packets.
            setGroupBufferSize(-xmlVal.getInt());

            // The buffer size has already been changed by the time this throws, so a rejected
            // fragment still leaves the new value in place.
            if (xmlSub.getElement("size") != null)
                {
                throw new IllegalArgumentException(
                        "cannot specify maximum-packets and size within packet-buffer");
                }
            }

        setGroupListenerPriority(xmlCat.getSafeElement("priority").getInt(getGroupListenerPriority()));
        setClusterAnnounceTimeout(xmlCat.getSafeElement("join-timeout-milliseconds").getInt(getClusterAnnounceTimeout()));
        setPublisherGroupThreshold(xmlCat.getSafeElement("multicast-threshold-percent").getInt(getPublisherGroupThreshold()));

        /*
        * configuration/unicast-listener
        */
        xmlCat = xml.getSafeElement("unicast-listener");
        // The socket-provider element is stored even when absent, since getSafeElement returns an
        // element either way, which keeps toXml's clone from failing.
        setSocketProviderXml(xmlCat.getSafeElement("socket-provider"));
        setTcpDatagramSocketOptions(com.tangosol.net.SocketOptions.load(xmlCat.getSafeElement("socket-options")));
        setLocalMachineId(xmlCat.getSafeElement("machine-id").getString());
        // This must run after time-to-live is parsed, because a loopback local address is replaced
        // unless the TTL is zero.
        setLocalAddressString(xmlCat.getSafeElement("address").getString(getLocalAddressString()));
        setLocalPort(xmlCat.getSafeElement("port").getInt(getLocalPort()));
        setLocalPortAuto(xmlCat.getSafeElement("port-auto-adjust").getBoolean(isLocalPortAuto()));

        xmlSub = xmlCat.getSafeElement("packet-buffer");
        xmlVal = xmlSub.getElement("maximum-packets");
        if (xmlVal == null)
            {
            setLocalBufferSize((int) com.tangosol.util.Base.parseMemorySize(
                    xmlSub.getSafeElement("size").getString(String.valueOf(getLocalBufferSize()))));
            }
        else
            {
            // As for the group buffer, the negated count is stored before the conflicting "size"
            // element is rejected.
            setLocalBufferSize(-xmlVal.getInt());

            if (xmlSub.getElement("size") != null)
                {
                throw new IllegalArgumentException(
                        "cannot specify maximum-packets and size within packet-buffer");
                }
            }

        setLocalListenerPriority(xmlCat.getSafeElement("priority").getInt(getLocalListenerPriority()));
        // Well-known addresses are set here, before member-identity, because setClusterName reads
        // them to decide whether to generate a name.
        addWellKnownAddress(xmlCat.getSafeElement("well-known-addresses"));

        /*
        * configuration/tcp-ring-listener
        */
        xmlCat = xml.getSafeElement("tcp-ring-listener");
        setTcpRingEnabled(xmlCat.getSafeElement("enabled").getBoolean(isTcpRingEnabled()));
        setIpMonitorTimeout(parseTime(xmlCat, "ip-timeout",
                getIpMonitorTimeout()));
        setIpMonitorAttempts(xmlCat.getSafeElement("ip-attempts").getInt(getIpMonitorAttempts()));
        setTcpBacklog(xmlCat.getSafeElement("listen-backlog").getInt(getTcpBacklog()));
        // The same "priority" element feeds both the ring priority and the IP monitor priority on
        // the next line.
        setTcpRingPriority(xmlCat.getSafeElement("priority").getInt(getTcpRingPriority()));

        setIpMonitorPriority(xmlCat.getSafeElement("priority").getInt(getIpMonitorPriority()));

        setTcpRingSocketOptions(com.tangosol.net.SocketOptions.load(xmlCat.getSafeElement("socket-options")));

        xmlCat = xml.getSafeElement("shutdown-listener");
        String sShutdownOption = xmlCat.getSafeElement("enabled").getString();
        int    nShutdownOption = getShutdownHookOption();
        // "true" and "false" are accepted as aliases for force and none. Any other text keeps the
        // current option.
        if (sShutdownOption.equals("force") || sShutdownOption.equals("true"))
            {
            nShutdownOption = SHUTDOWN_FORCE;
            }
        else if (sShutdownOption.equals("none") || sShutdownOption.equals("false"))
            {
            nShutdownOption = SHUTDOWN_NONE;
            }
        else if (sShutdownOption.equals("graceful"))
            {
            nShutdownOption = SHUTDOWN_GRACEFUL;
            }
        // otherwise keep the current option
        setShutdownHookOption(nShutdownOption);

        /*
        * configuration/service-guardian
        */
        xmlCat = xml.getSafeElement("service-guardian");
        xmlSub = xmlCat.getSafeElement("service-failure-policy");
        setServiceFailurePolicyConfig(xmlSub);
        setGuardTimeout(xmlCat.getSafeElement("timeout-milliseconds").getLong(getGuardTimeout()));

        /*
        * configuration/packet-speaker
        */
        xmlCat = xml.getSafeElement("packet-speaker");
        xmlSub = xmlCat.getSafeElement("volume-threshold");
        setSpeakerVolumeMinimum(xmlSub.getSafeElement("minimum-packets").getInt(getSpeakerVolumeMinimum()));
        setSpeakerPriority(xmlCat.getSafeElement("priority").getInt(getSpeakerPriority()));

        /*
        * configuration/packet-publisher
        */
        xmlCat = xml.getSafeElement("packet-publisher");
        xmlSub = xmlCat.getSafeElement("packet-size");
        setPacketMaxLength(xmlSub.getSafeElement("maximum-length").getInt(getPacketMaxLength()));
        setPacketPreferredLength(xmlSub.getSafeElement("preferred-length").getInt(getPacketPreferredLength()));

        xmlSub = xmlCat.getSafeElement("packet-delivery");
        setPublisherResendDelay(xmlSub.getSafeElement("resend-milliseconds").getInt(getPublisherResendDelay()));
        setPublisherResendTimeout(xmlSub.getSafeElement("timeout-milliseconds").getInt(getPublisherResendTimeout()));
        setClusterHeartbeatDelay(xmlSub.getSafeElement("heartbeat-milliseconds").getInt(getClusterHeartbeatDelay()));

        XmlElement xmlSub2 = xmlSub.getSafeElement("flow-control");
        setFlowControlEnabled(xmlSub2.getSafeElement("enabled").getBoolean(isFlowControlEnabled()));
        setLostPacketThreshold(xmlSub2.getSafeElement("pause-detection/maximum-packets").getInt(getLostPacketThreshold()));
        xmlVal = xmlSub2.getSafeElement("outstanding-packets");
        // The maximum is set before the minimum, because the minimum is range-checked against the
        // current maximum.
        setOutstandingPacketMaximum(xmlVal.getSafeElement("maximum-packets").getInt(getOutstandingPacketMaximum()));
        setOutstandingPacketMinimum(xmlVal.getSafeElement("minimum-packets").getInt(getOutstandingPacketMinimum()));

        xmlSub2 = xmlSub.getSafeElement("packet-bundling");
        String sTime = xmlSub2.getSafeElement("maximum-deferral-time").getString();
        if (sTime.length() > 0)
            {
            setPacketBundlingThresholdNanos(com.tangosol.util.Base.parseTimeNanos(sTime));
            }
        setPacketBundlingAggression(xmlSub2.getSafeElement("aggression-factor").getDouble(getPacketBundlingAggression()));

        xmlSub = xmlCat.getSafeElement("notification-queueing");
        setPublisherAckDelay(xmlSub.getSafeElement("ack-delay-milliseconds").getInt(getPublisherAckDelay()));
        setPublisherNackDelay(xmlSub.getSafeElement("nack-delay-milliseconds").getInt(getPublisherNackDelay()));

        xmlSub = xmlCat.getSafeElement("traffic-jam");
        setPublisherCloggedCount(xmlSub.getSafeElement("maximum-packets").getInt(getPublisherCloggedCount()));
        setPublisherCloggedDelay(xmlSub.getSafeElement("pause-milliseconds").getInt(getPublisherCloggedDelay()));

        xmlSub = xmlCat.getSafeElement("packet-buffer");
        xmlVal = xmlSub.getElement("maximum-packets");
        if (xmlVal == null)
            {
            setPublisherBufferSize((int) com.tangosol.util.Base.parseMemorySize(
                    xmlSub.getSafeElement("size").getString(String.valueOf(getPublisherBufferSize()))));
            }
        else
            {
            // As above, the packet count is stored negated before the "size" conflict is checked.
            setPublisherBufferSize(-xmlVal.getInt());
            if (xmlSub.getElement("size") != null)
                {
                throw new IllegalArgumentException(
                        "cannot specify maximum-packets and size within packet-buffer");
                }
            }

        xmlSub = xmlCat.getSafeElement("packet-pool");
        setPublisherPacketAllocatorSize((int) com.tangosol.util.Base.parseMemorySize(
                xmlSub.getSafeElement("size").getString(String.valueOf(getPublisherPacketAllocatorSize()))));

        setPublisherPriority(xmlCat.getSafeElement("priority").getInt(getPublisherPriority()));
        setTcmpEnabled(xmlCat.getSafeElement("enabled").getBoolean(isTcmpEnabled()));

        /*
        * configuration/incoming-message-handler
        */
        xmlCat = xml.getSafeElement("incoming-message-handler");
        setClusterTimestampMaxVariance(xmlCat.getSafeElement("maximum-time-variance").getInt(getClusterTimestampMaxVariance()));
        setReceiverNackEnabled(xmlCat.getSafeElement("use-nack-packets").getBoolean(isReceiverNackEnabled()));

        xmlSub = xmlCat.getSafeElement("packet-pool");
        setReceiverPacketAllocatorSize((int) com.tangosol.util.Base.parseMemorySize(
                xmlSub.getSafeElement("size").getString(String.valueOf(getReceiverPacketAllocatorSize()))));

        setReceiverPriority(xmlCat.getSafeElement("priority").getInt(getReceiverPriority()));

        /*
        * configuration/outgoing-message-handler
        */
        xmlCat = xml.getSafeElement("outgoing-message-handler");
        // Filter names are appended to the existing list, not replacing it, so parsing twice
        // accumulates duplicates.
        getFilterList().addAll(parseFilterList(xmlCat));

        xmlSub = xmlCat.getSafeElement("message-pool");
        setMessageAllocatorSegments(xmlSub.getSafeElement("segments").getInt(getMessageAllocatorSegments()));
        setMessageAllocatorSegmentSize((int) com.tangosol.util.Base.parseMemorySize(
                xmlSub.getSafeElement("segment-size").getString(String.valueOf(getMessageAllocatorSegmentSize()))));
        setMessageAllocatorMinBufferSize((int) com.tangosol.util.Base.parseMemorySize(
                xmlSub.getSafeElement("min-buffer-size").getString(String.valueOf(getMessageAllocatorMinBufferSize()))));
        setMessageAllocatorGrowthFactor(xmlSub.getSafeElement("growth-factor").getInt(getMessageAllocatorGrowthFactor()));

        /*
        * configuration/authorized-hosts
        */
        xmlCat = xml.getSafeElement("authorized-hosts");
        for (Iterator iter = xmlCat.getElements("host-address"); iter.hasNext();)
            {
            XmlElement xmlVal1 = (XmlElement) iter.next();
            addAuthorizedHostString(xmlVal1.getString(), null);
            }

        for (Iterator iter = xmlCat.getElements("host-range"); iter.hasNext();)
            {
            xmlVal = (XmlElement) iter.next();
            addAuthorizedHostString(xmlVal.getSafeElement("from-address").getString(),
                    xmlVal.getSafeElement("to-address").getString());
            }

        xmlVal = xmlCat.getElement("host-filter");
        // An empty host-filter element configures no filter.
        if (xmlVal != null && !com.tangosol.run.xml.XmlHelper.isEmpty(xmlVal))
            {
            setAuthorizedHostFilter((Filter) XmlHelper.createInstance(xmlVal, null, null, loadFilterClass()));
            }

        /*
        * configuration/services
        */
        Map mapService       = getServiceMap();
        Map mapServiceConfig = getServiceConfigMap();
        Map       mapServiceFilter = getServiceFilterMap();

        // The service maps are cleared first, so each parse replaces the previous service set
        // entirely.
        mapService.clear();
        mapServiceConfig.clear();
        mapServiceFilter.clear();

        for (Iterator iter = xml.getSafeElement("services").getElements("service"); iter.hasNext();)
            {
            XmlElement xmlService = (XmlElement) iter.next();

            String sType      = xmlService.getSafeElement("service-type").getString();
            String sComponent = xmlService.getSafeElement("service-component").getString();

            mapService.put(sType, sComponent);
            mapServiceConfig.put(sType,
                    com.tangosol.run.xml.XmlHelper.transformInitParams(new SimpleElement("config"),
                    xmlService.getSafeElement("init-params")));
            // parseFilterList may return the shared empty list, which cannot be added to later.
            mapServiceFilter.put(sType, parseFilterList(xmlService));
            }

        Map mapFilter = getFilterMap();
        Map mapFilterConfig = getFilterConfigMap();

        mapFilter.clear();
        mapFilterConfig.clear();

        for (Iterator iter = xml.getSafeElement("filters").getElements("filter"); iter.hasNext();)
            {
            XmlElement xmlFilter = (XmlElement) iter.next();

            String sName = xmlFilter.getSafeElement("filter-name").getString();
            // A filter without a filter-name element falls back to its "id" attribute.
            if (sName.length() == 0)
                {
                sName = xmlFilter.getSafeAttribute("id").getString();
                }

            String sClass = xmlFilter.getSafeElement("filter-class").getString();

            mapFilter.put(sName, sClass);
            mapFilterConfig.put(sName,
                    com.tangosol.run.xml.XmlHelper.transformInitParams(new SimpleElement("config"),
                    xmlFilter.getSafeElement("init-params")));
            }

        /*
        * configuration/serializers
        */
        Map mapSerializer = getSerializerMap();

        mapSerializer.clear();
        for (Iterator iter = xml.getSafeElement("serializers").getElements("serializer"); iter.hasNext();)
            {
            XmlElement xmlSerializer = (XmlElement) iter.next();
            XmlElement xmlConf = (XmlElement) xmlSerializer.clone();

            String sName = xmlSerializer.getSafeAttribute("id").getString();
            // The id only keys the map, so it is removed from the stored copy. The source element
            // is not changed because a clone is edited.
            xmlConf.getAttributeMap().remove("id");

            mapSerializer.put(sName, xmlConf);
            }

        // load the socket provider factory
        getSocketProviderFactory().setConfig(xml.getSafeElement("socket-providers"));

        /*
        * configuration/member-identity
        */
        xmlCat = xml.getSafeElement("member-identity");

        setClusterName(xmlCat.getSafeElement("cluster-name").getString(getClusterName()));

        // A cluster-name placed directly under cluster-config is still read, but only when
        // member-identity gave no name.
        if (xml.getElement("cluster-name") != null)
            {
            _trace("Starting with Coherence 3.2 the \"cluster-name\" element is located in the "
                + "\"member-identity\" group; please modify your operational configuration accordingly.", 3);

            // backward compatibility
            String sNewValue = getClusterName();
            if (sNewValue == null || sNewValue.length() == 0)
                {
                setClusterName(xml.getSafeElement("cluster-name").getString());
                }
            }

        // Site and rack are set before the machine name, because setMachineName combines all three
        // to derive a machine id.
        setSiteName(xmlCat.getSafeElement("site-name").getString(getSiteName()));
        setRackName(xmlCat.getSafeElement("rack-name").getString(getRackName()));
        // This relies on the unicast address being parsed first, since a null machine name is
        // derived from the local address.
        setMachineName(xmlCat.getSafeElement("machine-name").getString(getMachineName()));
        setProcessName(xmlCat.getSafeElement("process-name").getString(getProcessName()));
        setMemberName(xmlCat.getSafeElement("member-name").getString(getMemberName()));
        setRoleName(xmlCat.getSafeElement("role-name").getString(getRoleName()));
        setMemberPriority(xmlCat.getSafeElement("priority").getInt(getMemberPriority()));

        /*
        * configuration/cluster-quorum-policy
        */
        xmlCat = xml.getSafeElement("cluster-quorum-policy");

        setClusterActionPolicy(com.tangosol.net.ConfigurableQuorumPolicy.createPolicy(xmlCat,
                com.tangosol.util.Base.getContextClassLoader()));

        // Edition and mode are parsed by name, then range-checked via setEdition (0 to 5) and
        // setMode (0 to 2).
        String sEdition = xml.getSafeElement("edition-name").getString(getEditionName());
        String sMode = xml.getSafeElement("license-mode").getString(getModeName());

        setEditionName(sEdition);
        setModeName(sMode);
        }

    /**
     * A lazily loaded com.tangosol.util.Filter class reference.
     * 
     * @return a Filter class
     */
    private static Class loadFilterClass()
        {
        // The class is cached in a static field. Concurrent first calls may each load it, but they
        // obtain the same Class.
        Class clzFilter = filterClass;
        if (clzFilter == null)
            {
            try
                {
                clzFilter = filterClass = Class.forName("com.tangosol.util.Filter");
                }
            catch (ClassNotFoundException e)
                {
                throw new NoClassDefFoundError(e.getMessage());
                }
            }
        return clzFilter;
        }

    // ----- constants ------------------------------------------------------

    public static final int SHUTDOWN_FORCE    = 1;
    public static final int SHUTDOWN_GRACEFUL = 2;
    public static final int SHUTDOWN_NONE     = 0;

    // ----- data members ---------------------------------------------------

    private static Class filterClass;
    }
