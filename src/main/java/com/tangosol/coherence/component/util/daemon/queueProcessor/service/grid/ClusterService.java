/*
 * Runs the cluster membership protocol as service 0 of the grid, moving through the
 * STATE_ANNOUNCE, STATE_JOINING, STATE_JOINED, STATE_LEAVING and STATE_LEFT codes. onNotify fires
 * a per-state timer once per BroadcastRepeatMillis: announcing, then requesting an id, and once
 * joined, sending heartbeats and checking pending join polls. The service keeps two arrays indexed
 * by service id, Service for local Grid instances and ServiceInfo for cluster-wide metadata.
 * Membership and service events are fanned out to every registered service as Notify messages.
 * Suspect members are confirmed through witnesses, and rival cluster seniors are settled by a size
 * and UID comparison that can end in a panic message. A binary BroadcastTimestamp, built once from
 * configuration entries, is parsed into WkaMap and checked when members are admitted.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.application.console.Coherence;
import com.tangosol.coherence.component.net.Cluster;
import com.tangosol.coherence.component.net.ClusterConfig;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.MemberSet;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.coherence.component.net.Packet;
import com.tangosol.coherence.component.net.Poll;
import com.tangosol.coherence.component.net.Security;
import com.tangosol.coherence.component.net.ServiceInfo;
import com.tangosol.coherence.component.net.memberSet.ActualMemberSet;
import com.tangosol.coherence.component.net.memberSet.SingleMemberSet;
import com.tangosol.coherence.component.net.memberSet.actualMemberSet.MasterMemberSet;
import com.tangosol.coherence.component.net.memberSet.actualMemberSet.ServiceMemberSet;
import com.tangosol.coherence.component.net.message.DiscoveryMessage;
import com.tangosol.coherence.component.net.packet.MessagePacket;
import com.tangosol.coherence.component.net.socket.udpSocket.MulticastUdpSocket;
import com.tangosol.coherence.component.util.Daemon;
import com.tangosol.coherence.component.util.Queue;
import com.tangosol.coherence.component.util.daemon.IpMonitor;
import com.tangosol.coherence.component.util.daemon.QueueProcessor$Queue;
import com.tangosol.coherence.component.util.daemon.queueProcessor.Logger;
import com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor.PacketPublisher;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$Acknowledgement;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$ConfigRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$ConfigResponse;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$ConfigSync;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$ConfigUpdate;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$DaemonPool;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$DispatchEvent;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$DispatchNotification;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$EventDispatcher;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$Guard;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$MemberConfigListener;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$MemberConfigUpdate;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$MemberWelcome;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyMemberJoined;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyMemberLeaving;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyMemberLeft;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyMessageReceipt;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyPollClosed;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyServiceAnnounced;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyServiceJoined;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyServiceJoining;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyServiceLeaving;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyServiceLeft;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyStartup;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$PollArray;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$ProtocolContext;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$Response;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$ServiceConfig;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$WrapperGuardable;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;
import com.tangosol.net.ActionPolicy;
import com.tangosol.net.GuardSupport;
import com.tangosol.net.MemberEvent;
import com.tangosol.net.internal.PacketIdentifier;
import com.tangosol.net.management.Registry;
import com.tangosol.run.component.EventDeathException;
import com.tangosol.run.xml.XmlElement;
import com.tangosol.util.Base;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryWriteBuffer;
import com.tangosol.util.ClassHelper;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.ImmutableArrayList;
import com.tangosol.util.ListMap;
import com.tangosol.util.LongArray;
import com.tangosol.util.ObservableMap;
import com.tangosol.util.SafeHashMap;
import com.tangosol.util.SparseArray;
import com.tangosol.util.UID;
import com.tangosol.util.UUID;
import com.tangosol.util.WrapperException;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A Grid (service) that is responsible for joining / leaving the cluster.
 */
public class ClusterService

        extends Grid

    {
    // ---- Fields declarations ----

    /**
     * Property BroadcastMode
     */
    private int broadcastMode;

    /**
     * Property BroadcastTimestamp
     */
    private Binary broadcastTimestamp;

    /**
     * Property DeferredAcceptMember
     *
     * A List of members whose acceptance is deferred until there are no
     * pending ServiceJoining messages.
     */
    private transient List deferredAcceptMember;

    /**
     * Property PendingServiceJoining
     *
     * The ServiceJoining messages that are still pending, keyed by the time
     * they were registered.
     *
     * This is accessed only on this service thread.
     */
    private transient LongArray pendingServiceJoining;

    /**
     * Property WkaMap
     *
     * Map keyed by UID; the values are int[3] entries read from the
     * broadcast timestamp.
     */
    private Map wkaMap;

    /**
     * Property AnnounceMember
     */
    private Member __m_AnnounceMember;

    /**
     * Property BroadcastCounter
     *
     * The number of retransmissions of the last broadcast message.
     */
    private int __m_BroadcastCounter;

    /**
     * Property BroadcastLimit
     *
     * The maximum number of times to re-transmit the broadcast message.
     */
    private int __m_BroadcastLimit;

    /**
     * Property BroadcastNextMillis
     *
     * The system time (in millis) when the next broadcast will be sent.
     */
    private long __m_BroadcastNextMillis;

    /**
     * Property BroadcastRepeatMillis
     *
     * The interval between broadcast re-transmissions in milliseconds.
     */
    private int __m_BroadcastRepeatMillis;

    /**
     * Property BroadcastTimeoutMillis
     */
    private int __m_BroadcastTimeoutMillis;

    /**
     * Property HeartbeatDelay
     *
     * The target interval between MemberHeartbeat messages, specified in
     * milliseconds.
     */
    private int __m_HeartbeatDelay;

    /**
     * Property HeartbeatMemberSet
     *
     * The set of members to send a MemberHeartbeat message to.
     */
    private transient MemberSet __m_HeartbeatMemberSet;

    /**
     * Property LastInterminableWarningMillis
     *
     * The system time (in millis) when the last interminable warning
     * has been logged.
     */
    private transient long __m_LastInterminableWarningMillis;

    /**
     * Property LastPanicUid
     *
     * The UID of the member for which the panic protocol was last activated.
     */
    private UUID __m_LastPanicUid;

    /**
     * Property MembershipReopen
     *
     * The system time (in millis) until which the membership is considered
     * suspended.
     */
    private long __m_MembershipReopen;

    /**
     * Property QuorumControl
     */
    private ClusterService$QuorumControl __m_QuorumControl;

    /**
     * Property RequestMember
     */
    private Member __m_RequestMember;

    /**
     * Property Service
     *
     * An Array of Services indexed by Service Id. It may include gaps.
     */
    private Grid[] __m_Service;

    /**
     * Property ServiceInfo
     *
     * An Array of ServiceInfo indexed by Id. It may include gaps.
     */
    private ServiceInfo[] __m_ServiceInfo;

    /**
     * Property State
     *
     * The current state of this ClusterService.
     */
    private int __m_State;

    /**
     * Property StatsMembersDepartureCount
     */
    private transient long __m_StatsMembersDepartureCount;

    /**
     * Property TcpRing
     */
    private transient ClusterService$TcpRing __m_TcpRing;

    /**
     * Property TimestampAdjustment
     *
     * The difference in millis that has to be added to the local time in
     * order to get the adjusted cluster wide timestamp.
     */
    private transient long __m_TimestampAdjustment;

    /**
     * Property TimestampMaxVariance
     */
    private transient int __m_TimestampMaxVariance;

    // Static field declarations
    public static final int REJECT_AUTHORIZE       = 1;
    /**
     * Reject reason codes, numbered 0 to 9. onMemberRejected recovers one either from a negative
     * argument (the code negated) or from a value offset by MasterMemberSet.MAX_MEMBERS, then
     * chooses its log text with a switch on it.
     */
    public static final int REJECT_CLUSTER_NAME    = 7;
    public static final int REJECT_EDITION         = 8;
    public static final int REJECT_LICENSE_EXPIRED = 4;
    public static final int REJECT_LICENSE_TYPE    = 9;
    public static final int REJECT_PACKET_MAX      = 3;
    public static final int REJECT_SENIOR          = 5;
    public static final int REJECT_SIZE            = 0;
    public static final int REJECT_VERSION         = 2;
    public static final int REJECT_WKA             = 6;
    /**
     * Service state codes, numbered 0 to 4. onNotify runs timer work only for ANNOUNCE, JOINING
     * and JOINED, and formatStateName turns any of them into text for the thread name and the
     * state name.
     */
    public static final int STATE_ANNOUNCE         = 0;
    public static final int STATE_JOINED           = 2;
    public static final int STATE_JOINING          = 1;
    public static final int STATE_LEAVING          = 3;
    public static final int STATE_LEFT             = 4;

    // Cache table
    private static ListMap mapChildren;

    // Cached class references
    private static Class s_clzBase;
    /**
     * Class references cached on first use by getBaseClass and getParameterClass. They are filled
     * without locking, so two threads may both resolve the class before the field is set.
     */
    private static Class s_clzParameter;

    /**
     * Builds the child-class table once when the class loads, before any instance can ask for it
     * through get_ChildClasses.
     */
    static
        {
        __initStatic();
        }

    // Constructors
    public ClusterService()
        {
        // The no-argument form passes fInit true, so the instance comes back with its defaults and
        // child components already in place.
        this(null, null, true);
        }

    /**
     * The superclass constructor is called with fInit false so that __init runs exactly once,
     * here, after the whole superclass constructor has finished.
     */
    public ClusterService(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, false);
        if (fInit)
            {
            __init();
            }
        }

    // Static initializer
    private static void __initStatic()
        {
        // register child classes
        mapChildren = new ListMap();
        // Maps child names to their classes. get_ChildClasses returns this table, and names such
        // as "MemberLeft" or "NewMemberAnnounce" given to instantiateMessage in this class are
        // keys in it, so a rename here must be made in both places.
        mapChildren.put("Acknowledgement", Grid$Acknowledgement.get_CLASS());
        mapChildren.put("ConfigRequest", Grid$ConfigRequest.get_CLASS());
        mapChildren.put("ConfigResponse", Grid$ConfigResponse.get_CLASS());
        mapChildren.put("ConfigSync", Grid$ConfigSync.get_CLASS());
        mapChildren.put("ConfigUpdate", Grid$ConfigUpdate.get_CLASS());
        mapChildren.put("DispatchEvent", Grid$DispatchEvent.get_CLASS());
        mapChildren.put("DispatchNotification", Grid$DispatchNotification.get_CLASS());
        mapChildren.put("MemberConfigUpdate", Grid$MemberConfigUpdate.get_CLASS());
        mapChildren.put("MemberHeartbeat", ClusterService$MemberHeartbeat.get_CLASS());
        mapChildren.put("MemberJoined", ClusterService$MemberJoined.get_CLASS());
        mapChildren.put("MemberLeaving", ClusterService$MemberLeaving.get_CLASS());
        mapChildren.put("MemberLeft", ClusterService$MemberLeft.get_CLASS());
        mapChildren.put("MemberWelcome", Grid$MemberWelcome.get_CLASS());
        mapChildren.put("MemberWelcomeRequest", ClusterService$MemberWelcomeRequest.get_CLASS());
        mapChildren.put("NewMemberAcceptId", ClusterService$NewMemberAcceptId.get_CLASS());
        mapChildren.put("NewMemberAcceptIdReply", ClusterService$NewMemberAcceptIdReply.get_CLASS());
        mapChildren.put("NewMemberAnnounce", ClusterService$NewMemberAnnounce.get_CLASS());
        mapChildren.put("NewMemberAnnounceReply", ClusterService$NewMemberAnnounceReply.get_CLASS());
        mapChildren.put("NewMemberAnnounceWait", ClusterService$NewMemberAnnounceWait.get_CLASS());
        mapChildren.put("NewMemberRequestId", ClusterService$NewMemberRequestId.get_CLASS());
        mapChildren.put("NewMemberRequestIdReject", ClusterService$NewMemberRequestIdReject.get_CLASS());
        mapChildren.put("NewMemberRequestIdReply", ClusterService$NewMemberRequestIdReply.get_CLASS());
        mapChildren.put("NewMemberRequestIdWait", ClusterService$NewMemberRequestIdWait.get_CLASS());
        mapChildren.put("NewMemberTimestampRequest", ClusterService$NewMemberTimestampRequest.get_CLASS());
        mapChildren.put("NewMemberTimestampResponse", ClusterService$NewMemberTimestampResponse.get_CLASS());
        mapChildren.put("NewMemberWelcome", ClusterService$NewMemberWelcome.get_CLASS());
        mapChildren.put("NewMemberWelcomeAnnounce", ClusterService$NewMemberWelcomeAnnounce.get_CLASS());
        mapChildren.put("NewMemberWelcomeRequest", ClusterService$NewMemberWelcomeRequest.get_CLASS());
        mapChildren.put("NotifyIpTimeout", ClusterService$NotifyIpTimeout.get_CLASS());
        mapChildren.put("NotifyMemberJoined", ClusterService$NotifyMemberJoined.get_CLASS());
        mapChildren.put("NotifyMemberLeaving", Grid$NotifyMemberLeaving.get_CLASS());
        mapChildren.put("NotifyMemberLeft", ClusterService$NotifyMemberLeft.get_CLASS());
        mapChildren.put("NotifyMessageReceipt", Grid$NotifyMessageReceipt.get_CLASS());
        mapChildren.put("NotifyPollClosed", Grid$NotifyPollClosed.get_CLASS());
        mapChildren.put("NotifyServiceAnnounced", Grid$NotifyServiceAnnounced.get_CLASS());
        mapChildren.put("NotifyServiceJoined", Grid$NotifyServiceJoined.get_CLASS());
        mapChildren.put("NotifyServiceJoining", Grid$NotifyServiceJoining.get_CLASS());
        mapChildren.put("NotifyServiceLeaving", Grid$NotifyServiceLeaving.get_CLASS());
        mapChildren.put("NotifyServiceLeft", Grid$NotifyServiceLeft.get_CLASS());
        mapChildren.put("NotifyShutdown", ClusterService$NotifyShutdown.get_CLASS());
        mapChildren.put("NotifyStartup", Grid$NotifyStartup.get_CLASS());
        mapChildren.put("NotifyTcmpTimeout", ClusterService$NotifyTcmpTimeout.get_CLASS());
        mapChildren.put("ProtocolContext", Grid$ProtocolContext.get_CLASS());
        // "Queue" maps to the generic queue class. The queue this service actually uses is the
        // InQueue child that __init adds and instantiateQueue returns.
        mapChildren.put("Queue", QueueProcessor$Queue.get_CLASS());
        mapChildren.put("QuorumRollCall", ClusterService$QuorumRollCall.get_CLASS());
        mapChildren.put("Response", Grid$Response.get_CLASS());
        mapChildren.put("SeniorMemberHeartbeat", ClusterService$SeniorMemberHeartbeat.get_CLASS());
        mapChildren.put("SeniorMemberKill", ClusterService$SeniorMemberKill.get_CLASS());
        mapChildren.put("SeniorMemberPanic", ClusterService$SeniorMemberPanic.get_CLASS());
        mapChildren.put("ServiceJoined", ClusterService$ServiceJoined.get_CLASS());
        mapChildren.put("ServiceJoining", ClusterService$ServiceJoining.get_CLASS());
        mapChildren.put("ServiceJoinRequest", ClusterService$ServiceJoinRequest.get_CLASS());
        mapChildren.put("ServiceLeaving", ClusterService$ServiceLeaving.get_CLASS());
        mapChildren.put("ServiceLeft", ClusterService$ServiceLeft.get_CLASS());
        mapChildren.put("ServiceRegister", ClusterService$ServiceRegister.get_CLASS());
        mapChildren.put("ServiceRegisterRequest", ClusterService$ServiceRegisterRequest.get_CLASS());
        mapChildren.put("ServiceSecureRequest", ClusterService$ServiceSecureRequest.get_CLASS());
        mapChildren.put("ServiceUpdateResponse", ClusterService$ServiceUpdateResponse.get_CLASS());
        mapChildren.put("WrapperGuardable", Grid$WrapperGuardable.get_CLASS());
        }

    /**
     * Any value outside 0 to 4 gives "<unknown>" instead of an exception, so getServiceStateName
     * and getDecoratedThreadName can always build their text.
     */
    public static String formatStateName(int nState)
        {
        String s;
        switch (nState)
            {
            case STATE_ANNOUNCE:
                s = "STATE_ANNOUNCE";
                break;
            case STATE_JOINING:
                s = "STATE_JOINING";
                break;
            case STATE_JOINED:
                s = "STATE_JOINED";
                break;
            case STATE_LEAVING:
                s = "STATE_LEAVING";
                break;
            case STATE_LEFT:
                s = "STATE_LEFT";
                break;
            default:
                s = "<unknown>";
                break;
            }
        return s;
        }

    // Default static instantiator
    public static Component get_Instance()
        {
        // Instantiator used by the component framework; it returns a fully initialized instance
        // through the default constructor.
        return new ClusterService();
        }

    // Getter for virtual constant Module
    private final Component get_Module()
        {
        // The module of this component is the service itself.
        return this;
        }

    // Accessor for the property "BroadcastMode"
    private int getBroadcastMode()
        {
        // 0 means the broadcast timestamp has not been built yet; setBroadcastLimit tests for a
        // value below 1 to decide whether to build it. After the build the mode is 1 or 2.
        return broadcastMode;
        }

    // Accessor for the property "BroadcastMode"
    private void setBroadcastMode(int n)
        {
        // Storing a new mode re-parses the current BroadcastTimestamp into WkaMap with fSelf true,
        // so this member's own entries always pass validation. Any Throwable, including a null
        // timestamp, is dropped and WkaMap stays as it was.
        broadcastMode = n;

        try
            {
            resetBroadcastCounter(getBroadcastTimestamp().getBufferInput(), true);
            }
        catch (Throwable e)
            {
            }
        }

    // Accessor for the property "BroadcastTimestamp"
    private void setBroadcastTimestamp(Binary bin)
        {
        broadcastTimestamp = bin;
        }

    // Accessor for the property "DeferredAcceptMember"
    private void setDeferredAcceptMember(List list)
        {
        deferredAcceptMember = list;
        }

    // Accessor for the property "PendingServiceJoining"
    private void setPendingServiceJoining(LongArray la)
        {
        pendingServiceJoining = la;
        }

    // Accessor for the property "WkaMap"
    private void setWkaMap(Map map)
        {
        wkaMap = map;
        }

    /**
     * Converts local milliseconds to cluster time by adding TimestampAdjustment, but leaves 0 as 0
     * so an unset time stays unset. With an adjustment of 250, 1000 becomes 1250 and 0 stays 0.
     */
    public long calcTimestamp(long lLocalhostMillis)
        {
        return lLocalhostMillis != 0 ? lLocalhostMillis + getTimestampAdjustment() : lLocalhostMillis;
        }

    @Override
    protected void checkGuardables()
        {
        // Only the guardian service runs the guard check. check() returns how many milliseconds
        // late the guardian pass was; any positive value is logged at level 5 as a sign of a
        // stalled JVM.
        if (isGuardian())
            {
            long cLateMillis = getGuardSupport().check();
            if (cLateMillis > 0L)
                {
                _trace("Service guardian is " + cLateMillis + "ms late, " +
                    "indicating that this JVM may be " +
                    "running slowly or experienced a long GC", 5);
                }
            }
        }

    /**
     * Builds the display name used in log lines: plain "cluster" for a null or empty name,
     * otherwise the name is quoted, e.g. cluster "prod".
     */
    public String formatClusterString()
        {
        String sClusterName = getClusterName();
        StringBuffer sb = new StringBuffer("cluster");
        if (sClusterName != null && sClusterName.length() > 0)
            {
            sb.append(" \"").append(sClusterName).append('"');
            }
        return sb.toString();
        }

    // Accessor for the property "AnnounceMember"
    public Member getAnnounceMember()
        {
        return __m_AnnounceMember;
        }

    // Accessor for the property "BroadcastCounter"
    public int getBroadcastCounter()
        {
        return __m_BroadcastCounter;
        }

    // Accessor for the property "BroadcastLimit"
    public int getBroadcastLimit()
        {
        return __m_BroadcastLimit;
        }

    // Accessor for the property "BroadcastNextMillis"
    public long getBroadcastNextMillis()
        {
        return __m_BroadcastNextMillis;
        }

    // Accessor for the property "BroadcastRepeatMillis"
    public int getBroadcastRepeatMillis()
        {
        return __m_BroadcastRepeatMillis;
        }

    // Accessor for the property "BroadcastTimeoutMillis"
    public int getBroadcastTimeoutMillis()
        {
        return __m_BroadcastTimeoutMillis;
        }

    // Accessor for the property "BroadcastTimestamp"
    public Binary getBroadcastTimestamp()
        {
        return broadcastTimestamp;
        }

    // Accessor for the property "BroadcastVariance"
    public int getBroadcastVariance()
        {
        // Fixed starting value that setBroadcastLimit XORs with the CRC of each resource it reads.
        return 212343923;
        }

    // Accessor for the property "DeferredAcceptMember"
    public List getDeferredAcceptMember()
        {
        return deferredAcceptMember;
        }

    // Accessor for the property "HeartbeatDelay"
    public int getHeartbeatDelay()
        {
        return __m_HeartbeatDelay;
        }

    // Accessor for the property "HeuristicTimeoutMillis"
    public int getHeuristicTimeoutMillis()
        {
        // @see isHeuristicallyDead
        return getPublisherTimeoutMillis() >> 1;
        }

    // Accessor for the property "LastInterminableWarningMillis"
    public long getLastInterminableWarningMillis()
        {
        return __m_LastInterminableWarningMillis;
        }

    // Accessor for the property "LastPanicUid"
    public UUID getLastPanicUid()
        {
        return __m_LastPanicUid;
        }

    // Accessor for the property "MembershipReopen"
    public long getMembershipReopen()
        {
        return __m_MembershipReopen;
        }

    // Accessor for the property "PendingServiceJoining"
    public LongArray getPendingServiceJoining()
        {
        return pendingServiceJoining;
        }

    // Accessor for the property "QuorumControl"
    public ClusterService$QuorumControl getQuorumControl()
        {
        // Looks up the QuorumControl child added in __init on first use and caches it in the
        // field.
        ClusterService$QuorumControl controlQuorum = __m_QuorumControl;
        if (controlQuorum == null)
            {
            controlQuorum = (ClusterService$QuorumControl) _findChild("QuorumControl");
            setQuorumControl(controlQuorum);
            }
        return controlQuorum;
        }

    // Accessor for the property "RequestMember"
    public Member getRequestMember()
        {
        return __m_RequestMember;
        }

    // Accessor for the property "Service"
    protected Grid[] getService()
        {
        return __m_Service;
        }

    // Accessor for the property "ServiceInfo"
    protected ServiceInfo[] getServiceInfo()
        {
        return __m_ServiceInfo;
        }

    @Override
    public Member getServiceOldestMember()
        {
        // For this service the oldest member is the cluster-wide senior, not the oldest member of
        // a service member set.
        return getClusterOldestMember();
        }

    @Override
    public String getServiceStateName()
        {
        // Appends the cluster-specific state to the Grid state text, e.g. "..., STATE_JOINING".
        return super.getServiceStateName() + ", " + formatStateName(getState());
        }

    @Override
    public String getServiceType()
        {
        return "Cluster";
        }

    @Override
    public String getServiceVersion()
        {
        // Protocol version string. It is sent in NewMemberRequestId and NewMemberWelcomeAnnounce
        // and stored for this member when STATE_JOINED is entered.
        return "3.6";
        }

    @Override
    public long getStartupTimeout()
        {
        // The startup timeout is the publisher resend timeout. resetBroadcastCounter uses it as
        // the hard limit on how long joining may go on before onStopJoining is called.
        return getPublisherTimeoutMillis();
        }

    // Accessor for the property "State"
    public int getState()
        {
        return __m_State;
        }

    // Accessor for the property "StatsMembersDepartureCount"
    public long getStatsMembersDepartureCount()
        {
        return __m_StatsMembersDepartureCount;
        }

    // Accessor for the property "TcpRing"
    public ClusterService$TcpRing getTcpRing()
        {
        // Looks up the TcpRing child on first use and caches it; onWait, onExit and the membership
        // handlers all go through this accessor.
        ClusterService$TcpRing ring = __m_TcpRing;
        if (ring == null)
            {
            ring = (ClusterService$TcpRing) _findChild("TcpRing");
            setTcpRing(ring);
            }
        return ring;
        }

    // Accessor for the property "TimestampAdjustment"
    public long getTimestampAdjustment()
        {
        return __m_TimestampAdjustment;
        }

    // Accessor for the property "TimestampMaxVariance"
    public int getTimestampMaxVariance()
        {
        return __m_TimestampMaxVariance;
        }

    // Accessor for the property "WkaMap"
    public Map getWkaMap()
        {
        return wkaMap;
        }

    @Override
    protected Map get_ChildClasses()
        {
        // Returns the static table filled in __initStatic.
        return mapChildren;
        }

    /**
     * Empty here; the joined bookkeeping for service 0 is done in setState when STATE_JOINED is
     * entered.
     */
    @Override
    protected void notifyServiceJoined()
        {
        }

    @Override
    public void onException(Throwable e)
        {
        // An unhandled exception while joining or running ends the service, or the whole cluster
        // once clients are being accepted, instead of letting the daemon continue. In the other
        // states the Grid handling applies.
        switch (getState())
            {
            case STATE_JOINING:
                _trace("StopJoining " + this + " due to unhandled exception: ", 1);
                _trace(e);
                onStopJoining();
                break;

            case STATE_JOINED:
                _trace("StopRunning " + this + " due to unhandled exception: ", 1);
                _trace(e);
                onStopRunning();
                break;

            default:
                super.onException(e);
                break;
            }
        }

    @Override
    protected void onExit()
        {
        // The TCP ring is closed before the Grid exit processing runs.
        getTcpRing().close();

        super.onExit();
        }

    public void onMembersTimedOut(Set setTimedOut)
        {
        // Every timeout path in this class ends here: TCMP delivery timeouts, IP monitor timeouts
        // and this member's own self-suspicion. The set is passed on to QuorumControl.
        getQuorumControl().onMembersTimedOut(setTimedOut);
        }

    @Override
    public void onServiceStarted()
        {
        }

    public void onStopJoining()
        {
        // Once clients have been accepted, the stop goes through Cluster.stop so the whole node
        // shuts down; before that only this service is stopped.
        if (isAcceptingClients())
            {
            getCluster().stop();
            }
        else
            {
            stop();
            }
        }

    public void onStopRunning()
        {
        if (isAcceptingClients())
            {
            getCluster().stop();
            }
        else
            {
            // The TCP ring is told this member has left before the service is stopped.
            getTcpRing().onLeft();

            stop();
            }
        }

    @Override
    protected void onWait()
            throws InterruptedException
        {
        // Each idle wait first flushes outgoing messages and sends heartbeats, then blocks in the
        // TCP ring selector for at most getWaitMillis. The wait therefore also ends on ring socket
        // activity and on the wakeup that setNotification sends.
        flushSend();
        heartbeat();
        getTcpRing().select(getWaitMillis());
        }

    public Object pollSecure(Member memberSenior, Object oRequestInfo)
        {
        // Sends a ServiceSecureRequest to the given senior and blocks in poll. The result can be
        // null, an exception object or the response, and ensureService retries on null.
        ClusterService$ServiceSecureRequest msgRequest = (ClusterService$ServiceSecureRequest)
            instantiateMessage("ServiceSecureRequest");
        msgRequest.setRequestInfo(oRequestInfo);
        msgRequest.addToMember(memberSenior);

        return poll(msgRequest);
        }

    @Override
    protected void register()
        {
        }

    // Accessor for the property "AcceptingClients"
    @Override
    public synchronized void setAcceptingClients(boolean fAccepting)
        {
        // The previous value is read before the superclass updates it, so the interval change
        // below happens only on the false-to-true transition.
        boolean fPrev = isAcceptingClients();
        super.setAcceptingClients(fAccepting);

        if (fAccepting && !fPrev)
            {
            // Once clients are accepted, the timer interval becomes HeartbeatDelay. If that is 0,
            // it becomes max(current repeat, timeout/8); with the defaults 256 and 32768 that is
            // max(256, 4096) = 4096 ms. This interval then paces onTimerRunning.
            int cMillis = getHeartbeatDelay();
            if (cMillis == 0)
                {
                cMillis = Math.max(getBroadcastRepeatMillis(),
                                   getBroadcastTimeoutMillis() >>> 3);
                }
            setBroadcastRepeatMillis(cMillis);
            }
        }

    @Override
    public void setActionPolicy(ActionPolicy policy)
        {
        // Delegates unchanged to Grid.
        super.setActionPolicy(policy);
        }

    // Accessor for the property "AnnounceMember"
    public void setAnnounceMember(Member member)
        {
        __m_AnnounceMember = member;
        }

    // Accessor for the property "BroadcastCounter"
    public void setBroadcastCounter(int c)
        {
        __m_BroadcastCounter = c;
        }

    // Accessor for the property "BroadcastNextMillis"
    public void setBroadcastNextMillis(long cMillis)
        {
        __m_BroadcastNextMillis = cMillis;
        }

    // Accessor for the property "BroadcastRepeatMillis"
    public void setBroadcastRepeatMillis(int cMillis)
        {
        __m_BroadcastRepeatMillis = cMillis;
        }

    // Accessor for the property "BroadcastTimeoutMillis"
    public void setBroadcastTimeoutMillis(int cMillis)
        {
        __m_BroadcastTimeoutMillis = cMillis;
        }

    // Accessor for the property "HeartbeatDelay"
    public void setHeartbeatDelay(int cMillis)
        {
        __m_HeartbeatDelay = cMillis;
        }

    // Accessor for the property "HeartbeatMemberSet"
    protected void setHeartbeatMemberSet(MemberSet setMember)
        {
        __m_HeartbeatMemberSet = setMember;
        }

    // Accessor for the property "LastInterminableWarningMillis"
    protected void setLastInterminableWarningMillis(long cMillis)
        {
        __m_LastInterminableWarningMillis = cMillis;
        }

    // Accessor for the property "LastPanicUid"
    protected void setLastPanicUid(UUID uid)
        {
        __m_LastPanicUid = uid;
        }

    // Accessor for the property "MembershipReopen"
    protected void setMembershipReopen(long ldtMillis)
        {
        __m_MembershipReopen = ldtMillis;
        }

    @Override
    public void setNotification(boolean fNotify)
        {
        super.setNotification(fNotify);

        if (fNotify)
            {
            // Wakes the TCP ring selector that onWait blocks in, so pending notifications are
            // handled without waiting for the select timeout.
            getTcpRing().wakeup();
            }
        }

    // Accessor for the property "QuorumControl"
    protected void setQuorumControl(ClusterService$QuorumControl controlQuorum)
        {
        __m_QuorumControl = controlQuorum;
        }

    // Accessor for the property "RequestMember"
    public void setRequestMember(Member member)
        {
        __m_RequestMember = member;
        }

    // Accessor for the property "Service"
    protected void setService(Grid[] aService)
        {
        __m_Service = aService;
        }

    // Accessor for the property "ServiceInfo"
    protected void setServiceInfo(ServiceInfo[] aInfo)
        {
        __m_ServiceInfo = aInfo;
        }

    // Accessor for the property "StatsMembersDepartureCount"
    protected void setStatsMembersDepartureCount(long c)
        {
        __m_StatsMembersDepartureCount = c;
        }

    // Accessor for the property "TcpRing"
    protected void setTcpRing(ClusterService$TcpRing ring)
        {
        __m_TcpRing = ring;
        }

    // Accessor for the property "TimestampAdjustment"
    public void setTimestampAdjustment(long cMillis)
        {
        __m_TimestampAdjustment = cMillis;
        }

    // Accessor for the property "TimestampMaxVariance"
    public void setTimestampMaxVariance(int cMillis)
        {
        __m_TimestampMaxVariance = cMillis;
        }

    // Main initializer
    @Override
    public void __init()
        {
        // The private initializer runs first so the collections exist before the property defaults
        // are applied.
        __initPrivate();

        try
            {
            setAcceptingClients(false);
            setAcceptingOthers(true);
            // With these defaults, onEnter computes a broadcast limit of 32768 / 256 + 1 = 129
            // attempts. Service id 0 and the name "Cluster" are the slot and name that onInit
            // registers in the service arrays.
            setBroadcastRepeatMillis(256);
            setBroadcastTimeoutMillis(32768);
            setClusterMemberSet(new MasterMemberSet());
            setDaemonState(0);
            setDefaultGuardRecovery(0.9F);
            setDefaultGuardTimeout(60000L);
            setMessageClassMap(new HashMap<>());
            setSerializerMap(new WeakHashMap<>());
            setServiceId(0);
            setServiceName("Cluster");
            setTimestampMaxVariance(10);
            }
        catch (Exception e)
            {
            // re-throw as a runtime exception
            throw new WrapperException(e);
            }

        // containment initialization: children
        _addChild(new Grid$DaemonPool("DaemonPool", this, true), "DaemonPool");
        // These children are later found by name (InQueue, QuorumControl, TcpRing,
        // MemberConfigListener), so the names here must match the _findChild calls.
        _addChild(new Grid$EventDispatcher("EventDispatcher", this, true), "EventDispatcher");
        _addChild(new Grid$Guard("Guard", this, true), "Guard");
        _addChild(new ClusterService$InQueue("InQueue", this, true), "InQueue");
        _addChild(new Grid$MemberConfigListener("MemberConfigListener", this, true), "MemberConfigListener");
        _addChild(new Grid$PollArray("PollArray", this, true), "PollArray");
        _addChild(new ClusterService$QuorumControl("QuorumControl", this, true), "QuorumControl");
        _addChild(new Grid$ServiceConfig("ServiceConfig", this, true), "ServiceConfig");
        _addChild(new ClusterService$TcpRing("TcpRing", this, true), "TcpRing");

        // signal the end of the initialization
        set_Constructed(true);
        }

    // Private initializer
    @Override
    protected void __initPrivate()
        {
        // The Grid private state is initialized before this class's own fields.
        super.__initPrivate();

        try
            {
            // Collections for deferred member acceptance, for pending ServiceJoining messages
            // keyed by millisecond index (see registerServiceJoining), and for WkaMap.
            deferredAcceptMember  = new LinkedList<>();
            pendingServiceJoining = new SparseArray();
            wkaMap                = new SafeHashMap();
            }
        catch (Exception e)
            {
            // re-throw as a runtime exception
            throw new WrapperException(e);
            }
        }

    public void doNotifyIpTimeout(InetAddress address)
        {
        // The message is addressed to this member only, so the timeout is handled by
        // onNotifyIpTimeout when the message is dispatched by this service.
        ClusterService$NotifyIpTimeout msg = (ClusterService$NotifyIpTimeout) instantiateMessage("NotifyIpTimeout");
        msg.addToMember(getThisMember());
        msg.setTimedOutAddress(address);
        send(msg);
        }

    public void doNotifyTcmpTimeout(MessagePacket packet, MemberSet setTimedOut)
        {
        // Same self-addressed pattern as doNotifyIpTimeout; it carries the undelivered packet and
        // the members that did not acknowledge it, for onNotifyTcmpTimeout.
        ClusterService$NotifyTcmpTimeout msg = (ClusterService$NotifyTcmpTimeout) instantiateMessage("NotifyTcmpTimeout");
        msg.addToMember(getThisMember());
        msg.setUndeliverablePacket(packet);
        msg.setTimedOutMembers(setTimedOut);
        send(msg);
        }

    @Override
    public long getRequestTimeout()
        {
        // Request timeouts follow the publisher resend timeout, as the startup timeout does.
        return getPublisherTimeoutMillis();
        }

    public void onNotifyMemberLeft(Member member)
        {
        // Polls still waiting on the departed member are closed.
        closePolls(member);
        }

    public void doMemberLeaving()
        {
        // The state becomes LEAVING even when no member id has been assigned yet; the
        // MemberLeaving broadcast is sent only when one has.
        setState(STATE_LEAVING);

        Member memberThis = getThisMember();
        if (memberThis != null)
            {
            ClusterService$MemberLeaving msg = (ClusterService$MemberLeaving) instantiateMessage("MemberLeaving");
            msg.setToMemberSet(getOthersMemberSet());
            msg.setMemberId(memberThis.getId());
            msg.setMemberUid(memberThis.getUid32());
            send(msg);
            }
        }

    public int getClusterId()
        {
        // Two nodes compute the same id only if they use the same WKA set, or the same multicast
        // socket when WKA is off. In WKA mode the value is the hash of the address set, or 0 when
        // there is none.
        return isWkaEnabled() ? getWkaListHashCode()
            : ((Cluster) getCluster()).getPublisher().getUdpSocketMulticast().hashCode();
        }

    /**
     * Cluster name as configured on the Cluster component; it is compared with incoming WKA
     * heartbeats in validateSeniorBroadcast.
     */
    public String getClusterName()
        {
        return ((Cluster) getCluster()).getClusterName();
        }

    public Set getPublisherBroadcastSet()
        {
        // The publisher's broadcast address set; addDynamicBroadcast and removeDynamicBroadcast
        // lock on this same object.
        return ((Cluster) getCluster()).getPublisher().getBroadcastAddresses();
        }

    public int getPublisherTimeoutMillis()
        {
        // Base value for most timeouts in this class: startup, requests, slowness, heuristic death
        // and join-poll checks.
        return ((Cluster) getCluster()).getPublisher().getResendTimeout();
        }

    public int getReceiverMaxPacketSize()
        {
        return ((Cluster) getCluster()).getReceiver().getMaximumPacketLength();
        }

    public Grid getService(int i)
        {
        Grid[] aService = getService();
        // An index past the end, or no array yet, gives null rather than an exception; a negative
        // index still throws.
        return aService == null || i >= aService.length ? null : aService[i];
        }

    public Grid getService(String sName)
        {
        // Linear scan over the slots, skipping gaps, that returns the first service with an equal
        // name.
        int cServices = getServiceCount();
        for (int i = 0; i < cServices; i++)
            {
            Grid service = getService(i);
            if (service != null && sName.equals(service.getServiceName()))
                {
                return service;
                }
            }
        return null;
        }

    public int getServiceCount()
        {
        Grid[] aService = getService();
        return aService == null ? 0 : aService.length;
        }

    public ServiceInfo getServiceInfo(int i)
        {
        ServiceInfo[] aInfo = getServiceInfo();
        // Same bounds handling as getService(int).
        return aInfo == null || i >= aInfo.length ? null : aInfo[i];
        }

    public ServiceInfo getServiceInfo(String sName)
        {
        int cInfo = getServiceInfoCount();
        for (int i = 0; i < cInfo; i++)
            {
            ServiceInfo info = getServiceInfo(i);
            if (info != null && sName.equals(info.getServiceName()))
                {
                return info;
                }
            }
        return null;
        }

    public int getServiceInfoCount()
        {
        ServiceInfo[] aInfo = getServiceInfo();
        return aInfo == null ? 0 : aInfo.length;
        }

    public long getTimestamp()
        {
        // Current time in cluster time, via calcTimestamp.
        return calcTimestamp(Base.getSafeTimeMillis());
        }

    @Override
    public long getWaitMillis()
        {
        // Combines the Grid wait with the time left until the next broadcast tick, never less than
        // 1 ms. A non-positive Grid value counts as no limit. Grid returning 0 with 120 ms left
        // gives 120; Grid returning 50 gives 50; an overdue tick gives 1.
        long cWait1 = super.getWaitMillis();
        long cWait2 = Math.max(1L, getBroadcastNextMillis() - Base.getSafeTimeMillis());
        return cWait1 <= 0L ? cWait2 : Math.min(cWait1, cWait2);
        }

    public int indexOfService(String sName)
        {
        // Unlike getServiceInfo(String), this requires a non-null name and an existing array. It
        // returns the first matching slot or -1.
        _assert(sName != null);

        ServiceInfo[] aInfo = getServiceInfo();
        for (int i = 0, c = aInfo.length; i < c; i++)
            {
            ServiceInfo info = aInfo[i];
            if (info != null && info.getServiceName().equals(sName))
                {
                return i;
                }
            }
        return -1;
        }

    public Member instantiateMember()
        {
        // Factory for the member objects used during discovery.
        return new Member();
        }

    @Override
    protected Queue instantiateQueue()
        {
        // The daemon's inbound queue is the InQueue child, not a newly built queue.
        return (Queue) _findChild("InQueue");
        }

    public boolean isHeuristicallyDead(Member member)
        {
        boolean fDead;
        // A null or deaf member counts as dead at once. Otherwise the member is dead when nothing
        // has been received from it within half the publisher timeout: with a 60000 ms timeout and
        // the last packet 40 s ago, 40000 > 30000 gives dead.
        if (member == null || member.isDeaf())
            {
            fDead = true;
            }
        else
            {
            long lCurrentMillis = Base.getSafeTimeMillis();
            long lCutoffMillis  = lCurrentMillis - getHeuristicTimeoutMillis();
            long lLastInMillis  = member.getLastIncomingMillis();
            fDead = lLastInMillis < lCutoffMillis;
            }
        return fDead;
        }

    @Override
    public boolean isNotification()
        {
        // Reports work as soon as the broadcast deadline has passed, so onNotify runs the state
        // timer even when no messages are queued.
        return getBroadcastNextMillis() <= Base.getSafeTimeMillis() || super.isNotification();
        }

    public boolean isSlow(Member member)
        {
        // A member is slow if it was marked slow within the last publisher timeout. A mark 20 s
        // ago with a 60 s timeout counts as slow; a member never marked (0) does not.
        long lCurrentMillis  = Base.getSafeTimeMillis();
        long lLastSlowMillis = member.getLastSlowMillis();
        int  cTimeoutMillis  = getPublisherTimeoutMillis();
        return lLastSlowMillis > lCurrentMillis - cTimeoutMillis;
        }

    public boolean isWkaEnabled()
        {
        // WKA mode is defined as multicast being disabled on the publisher.
        return !((Cluster) getCluster()).getPublisher().isMulticastEnabled();
        }

    @Override
    protected void onEnter()
        {
        // In WKA mode a configured edition below 4, other than 1, stops startup with a runtime
        // exception before the Grid entry processing runs.
        if (isWkaEnabled())
            {
            int n = ((Cluster) getCluster()).getConfig().getEdition();
            if (n < 4 && n != 1)
                {
                throw Base.ensureRuntimeException(null, toString(""));
                }
            }

        super.onEnter();

        // Limit = timeout / repeat + 1, e.g. 32768 / 256 + 1 = 129 announce attempts. The first
        // tick is due at once. The setter also builds the broadcast timestamp on its first call.
        setBroadcastLimit(getBroadcastTimeoutMillis() / getBroadcastRepeatMillis() + 1);
        setBroadcastNextMillis(Base.getSafeTimeMillis());
        }

    @Override
    public void onInit()
        {
        super.onInit();

        // Registers service 0 under this service's own name and type and reuses that ServiceInfo's
        // member set as this service's member set, so both views share one set.
        ServiceInfo info = ensureServiceInfo(0, getServiceName(), getServiceType());
        setService(0, this);
        setServiceMemberSet(info.getMemberSet());
        }

    @Override
    protected boolean onMessageReadException(Throwable e, Message msg)
        {
        boolean fHandled;
        // Read failures on discovery messages are only flagged, not treated as fatal;
        // validateSeniorBroadcast later checks isReadError to detect an incompatible protocol.
        // SecurityExceptions are also logged at level 2.
        if (msg instanceof DiscoveryMessage)
            {
            if (e instanceof SecurityException)
                {
                _trace("SecurityException received while reading message "
                    + msg.get_Name() + "\n" + e, 2);
                }
            ((DiscoveryMessage) msg).setReadError(true);
            fHandled = true;
            }
        else
            {
            fHandled = super.onMessageReadException(e, msg);
            }
        return fHandled;
        }

    @Override
    protected void onNotify()
        {
        super.onNotify();

        // The state timer runs at most once per repeat interval. The next deadline is based on the
        // time sampled before the timer ran: lTime 10000 with repeat 256 gives 10256.
        long lTime = Base.getSafeTimeMillis();
        if (lTime >= getBroadcastNextMillis())
            {
            switch (getState())
                {
                case STATE_ANNOUNCE:
                    onTimerAnnouncing();
                    break;
                case STATE_JOINING:
                    onTimerJoining();
                    break;
                case STATE_JOINED:
                    onTimerRunning();
                    break;
                default:
                    break;
                }
            setBroadcastNextMillis(getBroadcastRepeatMillis() + lTime);
            }
        }

    public void onTimerJoining()
        {
        // Each tick sends one NewMemberRequestId carrying the attempt number and the limit. Once
        // the attempts pass the limit without a RequestIdReply, the clock adjustment and the
        // request member are cleared and discovery starts again from STATE_ANNOUNCE.
        int cAttempts = getBroadcastCounter() + 1;
        int cLimit    = getBroadcastLimit();
        if (cAttempts > cLimit)
            {
            // No message is passed, so resetBroadcastCounter only logs, and may stop joining if
            // the total delay has passed the startup timeout.
            resetBroadcastCounter("AnnounceReply was not followed by RequestIdReply", null);
            setTimestampAdjustment(0);
            setRequestMember(null);
            setState(STATE_ANNOUNCE);
            }
        else
            {
            ClusterService$NewMemberRequestId msg = (ClusterService$NewMemberRequestId) instantiateMessage("NewMemberRequestId");
            msg.setFromMember(getRequestMember());
            msg.setAttemptCounter(cAttempts);
            msg.setAttemptLimit(cLimit);
            msg.setServiceVersion(getServiceVersion());
            msg.setMaxPacketSize(getReceiverMaxPacketSize());
            msg.setWkaEnabled(isWkaEnabled());
            send(msg);
            setBroadcastCounter(cAttempts);
            }
        }

    /**
     * When needed the array grows to exactly i + 1. Setting null past the end changes nothing.
     * Growing from length 3 with i = 5 gives length 6, with slots 3 and 4 left null.
     */
    protected synchronized void setService(int i, Grid service)
        {
        Grid[] aService = getService();
        boolean fBeyondBounds = aService == null || i >= aService.length;

        if (fBeyondBounds && service != null)
            {
            // grow the array
            Grid[] aServiceNew = new Grid[i + 1];
            if (aService != null)
                {
                System.arraycopy(aService, 0, aServiceNew, 0, aService.length);
                }
            aService = aServiceNew;
            setService(aServiceNew);
            fBeyondBounds = false;
            }

        if (!fBeyondBounds)
            {
            aService[i] = service;
            }
        }

    /**
     * Same growth rule as setService(int, Grid), applied to the ServiceInfo array.
     */
    public synchronized void setServiceInfo(int i, ServiceInfo info)
        {
        ServiceInfo[] aInfo = getServiceInfo();
        boolean fBeyondBounds = aInfo == null || i >= aInfo.length;

        if (fBeyondBounds && info != null)
            {
            // grow the array
            ServiceInfo[] aInfoNew = new ServiceInfo[i + 1];
            if (aInfo != null)
                {
                System.arraycopy(aInfo, 0, aInfoNew, 0, aInfo.length);
                }
            aInfo = aInfoNew;
            setServiceInfo(aInfoNew);
            fBeyondBounds = false;
            }

        if (!fBeyondBounds)
            {
            aInfo[i] = info;
            }
        }

    @Override
    public void shutdown()
        {
        Cluster cluster = (Cluster) getCluster();
        // The cluster service may only be shut down once the Cluster is leaving; otherwise an
        // IllegalStateException is thrown.
        if (cluster.getState() < Cluster.STATE_LEAVING)
            {
            throw new IllegalStateException("Cannot shutdown ClusterService"
                + " without shutting down the Cluster");
            }
        super.shutdown();
        }

    @Override
    public void stop()
        {
        Cluster cluster = (Cluster) getCluster();
        // A stop requested while clients are accepted and the cluster is not yet leaving becomes a
        // full Cluster.stop; in all other cases the plain Grid stop runs.
        if (isAcceptingClients() && cluster.getState() < Cluster.STATE_LEAVING)
            {
            _trace("Requested to stop cluster service.", 1);
            cluster.stop();
            }
        else
            {
            super.stop();
            }
        }

    public static Class get_CLASS()
        {
        try
            {
            // The class name is written with '/' and converted to dots. A lookup failure becomes
            // NoClassDefFoundError.
            return Class.forName("com/tangosol/coherence/component/util/daemon/queueProcessor/service/grid/ClusterService"
                .replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }

    public void addDynamicBroadcast(Member member)
        {
        // Only members that are not well-known are added. In multicast mode isWellKnown is always
        // true, so this adds nothing there. The set is locked during the change.
        if (member != null && !isWellKnown(member))
            {
            Set setBroadcast = getPublisherBroadcastSet();
            if (setBroadcast != null)
                {
                synchronized (setBroadcast)
                    {
                    setBroadcast.add(member.getSocketAddress());
                    }
                }
            }
        }

    @Override
    public int compareImportance(Member memberThat)
        {
        // Each side weighs its priority plus 1 if well-known, and the result is this weight minus
        // that weight. Each other registered service (index 1 and up; slot 0 is this service) adds
        // its own comparison. This priority 5 on a WKA address against that priority 5 off the
        // list gives 6 - 5 = 1 before the services weigh in. Positive means this member is more
        // important.
        Member memberThis  = getThisMember();
        int    nThisWeight = memberThis.getPriority();
        if (isWellKnown(memberThis))
            {
            nThisWeight++;
            }

        int nThatWeight = memberThat.getPriority();
        if (isWellKnown(memberThat))
            {
            nThatWeight++;
            }

        int iResult = nThisWeight - nThatWeight;

        // let the other services weigh in
        for (int i = 1, c = getServiceCount(); i < c; i++)
            {
            Grid service = getService(i);
            if (service != null)
                {
                iResult += service.compareImportance(memberThat);
                }
            }
        return iResult;
        }

    public void doMemberLeft()
        {
        // With the TCP ring enabled, no MemberLeft is sent here. Otherwise this member announces
        // its own departure and sleeps for the publisher ack delay before the state becomes LEFT;
        // LEFT is set in both cases.
        if (!getTcpRing().isEnabled())
            {
            Member memberThis = getThisMember();
            if (memberThis != null)
                {
                doMemberLeft(memberThis);
                Daemon.sleep(((Cluster) getCluster()).getConfig().getPublisherAckDelay());
                }
            }
        setState(STATE_LEFT);
        }

    public void doServiceLeaving(Grid service)
        {
        // Service 0 is never handled here. A caller whose instance is not the one registered under
        // its id is only logged.
        int nId = service.getServiceId();
        if (nId > 0)
            {
            if (getService(nId) == service)
                {
                ServiceMemberSet setMember = getServiceInfo(nId).getMemberSet();
                Member memberThis = getThisMember();
                int    nMemberId  = memberThis.getId();
                // The join time is read before the member is marked as leaving and is sent with
                // the message, so receivers can tell which membership of this member is leaving.
                long   ldtJoined  = setMember.getServiceJoinTime(nMemberId);

                setMember.setServiceLeaving(nMemberId);

                ClusterService$ServiceLeaving msg = (ClusterService$ServiceLeaving) instantiateMessage("ServiceLeaving");
                msg.setToMemberSet(getOthersMemberSet());
                msg.setServiceId(nId);
                msg.setServiceJoinTime(ldtJoined);
                send(msg);
                }
            else
                {
                _trace("ClusterService.doServiceLeaving: " + "Unknown Service " + service, 1);
                }
            }
        }

    public void doServiceLeft(Grid service)
        {
        int nId = service.getServiceId();
        if (nId > 0)
            {
            if (getService(nId) == service)
                {
                ServiceMemberSet setMember = getServiceInfo(nId).getMemberSet();
                Member memberThis = getThisMember();
                long   ldtJoined  = setMember.getServiceJoinTime(memberThis.getId());

                // This member is removed from the service set and the local slot is cleared before
                // the others are told, so the local view changes first.
                setMember.remove(memberThis);
                setService(nId, null);

                ClusterService$ServiceLeft msg = (ClusterService$ServiceLeft) instantiateMessage("ServiceLeft");
                msg.setToMemberSet(getOthersMemberSet());
                msg.setServiceId(nId);
                msg.setServiceJoinTime(ldtJoined);
                send(msg);
                }
            else
                {
                _trace("ClusterService.doServiceLeft: " + "Unknown Service " + service, 1);
                }
            }
        }

    @Override
    public String getDecoratedThreadName()
        {
        int    nState = getState();
        // STATE_JOINED adds nothing to the name. Other states add the delimiter and the state
        // name. The member falls back to the request member and then the announce member while
        // discovery is still running.
        String sState = nState == STATE_JOINED ? ""
            : Logger.THREAD_NAME_DELIM + formatStateName(nState);

        Member member = getThisMember();
        if (member == null)
            {
            member = getRequestMember();
            if (member == null)
                {
                member = getAnnounceMember();
                }
            }

        String s = member == null ? "" : Logger.THREAD_NAME_DELIM + member.toString();

        return super.getDecoratedThreadName() + sState + s;
        }

    public int getMulticastTimeToLive()
        {
        // 0 when no multicast socket exists, as in WKA mode.
        MulticastUdpSocket socket = ((Cluster) getCluster()).getPublisher().getUdpSocketMulticast();
        return socket == null ? 0 : socket.getTimeToLive();
        }

    public int getWkaListHashCode()
        {
        Set setWka = ((Cluster) getCluster()).getPublisher().getWellKnownAddresses();
        // 0 when there is no WKA set, which is also what getClusterId returns in that case.
        return setWka == null ? 0 : setWka.hashCode();
        }

    public boolean isWellKnown(Member member)
        {
        PacketPublisher publisher = ((Cluster) getCluster()).getPublisher();
        // In multicast mode every member is well-known; in WKA mode only members whose socket
        // address is on the list are.
        return publisher.isMulticastEnabled()
            || publisher.getWellKnownAddresses().contains(member.getSocketAddress());
        }

    public void onNotifyTcpDeparture(Member member)
        {
        // Ring departures are acted on only for current members, so a repeat report for a removed
        // member does nothing.
        if (getClusterMemberSet().contains(member))
            {
            doMemberLeft(member);
            }
        }

    public void registerServiceJoining(ClusterService$ServiceJoining msg)
        {
        // Service-thread only. It takes the first free millisecond slot at or after now, so keys
        // stay unique and in registration order: two messages registered at 5000 get 5000 and
        // 5001. checkPendingJoinPolls reads the first index as the oldest entry.
        _assert(Thread.currentThread() == getThread());

        LongArray laPending = getPendingServiceJoining();
        long lIndex;

        // find a free slot starting at the current time
        for (lIndex = Base.getSafeTimeMillis(); laPending.get(lIndex) != null; lIndex++)
            {
            }
        laPending.set(lIndex, msg);
        }

    public void removeDynamicBroadcast(Member member)
        {
        // Mirrors addDynamicBroadcast: the same filter and the same lock.
        if (member != null && !isWellKnown(member))
            {
            Set setBroadcast = getPublisherBroadcastSet();
            if (setBroadcast != null)
                {
                synchronized (setBroadcast)
                    {
                    setBroadcast.remove(member.getSocketAddress());
                    }
                }
            }
        }

    public void verifyMemberSlow(Member memberSlow, MessagePacket packet)
        {
        // Only members heard from within half the publisher timeout are handled. They are alive,
        // yet this packet was not acknowledged, so they are marked slow. The long warning is
        // logged only when the member was not already slow, while LastSlowMillis is refreshed
        // every time.
        if (isRunning() && memberSlow != null)
            {
            long lCurrentMillis = Base.getSafeTimeMillis();
            long lLastInMillis  = memberSlow.getLastIncomingMillis();
            int  cTimeoutMillis = getPublisherTimeoutMillis();

            if (lCurrentMillis - lLastInMillis < cTimeoutMillis >> 1)
                {
                if (!isSlow(memberSlow))
                    {
                    // The first send time is the resend deadline minus the timeout. A deadline of
                    // 100000 with a 60000 timeout gives 40000; at time 70000 the packet has failed
                    // for 30 s.
                    long lFirstSentMillis    = packet.getResendTimeout() - cTimeoutMillis;
                    long lFailedAckMillis    = lCurrentMillis - lFirstSentMillis;
                    long cRecentMillis       = lCurrentMillis - lLastInMillis;
                    int  cApproxHeaderLength = 23;
                    // 23 header bytes are added to the payload length; above 1400 the message adds
                    // the packet-size hint.
                    int  cApproxPacketLength = packet.getWriteBuffer().length() + cApproxHeaderLength;

                    StringBuffer sb = new StringBuffer();
                    sb.append("A potential communication problem has been detected. ")
                      .append("A packet has failed to be delivered (or acknowledged) after ")
                      .append(lFailedAckMillis / 1000)
                      .append(" seconds, although other packets were acknowledged by")
                      .append(" the same cluster member (").append(memberSlow).append(") to this member (")
                      .append(getThisMember()).append(") as recently as ").append(cRecentMillis / 1000)
                      .append(" seconds ago. ");

                    if (cApproxPacketLength > 1400)
                        {
                        sb.append("It is possible that the packet size greater than ").append(cApproxPacketLength)
                          .append(" is responsible; for example, some network ")
                          .append("equipment cannot handle packets larger than 1472 bytes (IPv4) or ")
                          .append("1468 bytes (IPv6). ")
                          .append("Use the 'ping' command with the <size> option to verify successful")
                          .append(" delivery of specifically sized packets. Other possible causes include ");
                        }
                    else
                        {
                        sb.append("Possible causes include ");
                        }

                    sb.append("network failure, poor thread scheduling (see FAQ if running on Windows), ")
                      .append("an extremely overloaded server, a server that is attempting to run its ")
                      .append("processes using swap space, and unreasonably lengthy GC times.");

                    _trace(sb.toString(), 2);
                    }
                memberSlow.setLastSlowMillis(lCurrentMillis);
                }
            }
        }

    /**
     * Map the specified string to a numeric code; -1 if it is not recognized.
     */
    public int fromString(String s)
        {
        // Maps text to a small code, or -1. Text with a space is split into words and first tested
        // against packed word characters. Text of 30 or more characters is then tested by its last
        // character. Otherwise the first two characters decide.
        if (s != null && s.length() >= 2)
            {
            int ch1 = s.charAt(0);
            int ch2 = s.charAt(1);

            if (s.indexOf(' ') > 0)
                {
                String[] a = Base.parseDelimitedString(s, ' ');
                // At least four words with lengths above 5, 5, 3 and 3, so the characters read
                // below always exist.
                if (a.length > 3 && a[0].length() > 5 && a[1].length() > 5
                        && a[2].length() > 3 && a[3].length() > 3)
                    {
                    int n = 0;
                    for (int i = 1; i < 4; i++)
                        {
                        // Packs character i of word i for i = 1 to 3 into 24 bits, 8 bits each,
                        // and matches the result against the fixed values below.
                        n = n << 8 | a[i].charAt(i);
                        }

                    switch (n)
                        {
                        case 7103333:
                        case 7304293:
                            return 0;
                        case 7299429:
                        case 7302501:
                            return 1;
                        case 7299444:
                        case 7304564:
                            return 3;
                        case 7299956:
                            // One packed value is split again by the first letter of the third
                            // word: 'L' gives 0, anything else gives 3.
                            if (a[2].charAt(0) == 'L')
                                {
                                return 0;
                                }
                            return 3;
                        case 7303284:
                        case 7304308:
                            // A third word starting with 'D' falls through to 5; any other start
                            // gives 4.
                            if (a[2].charAt(0) != 'D')
                                {
                                return 4;
                                }
                            // fall through
                        case 7301492:
                            return 5;
                        default:
                            break;
                        }
                    }
                }

            // Long-text rule. A last character 'e' gives 3 when the length is below 33 and 4
            // otherwise; 'l' or 's' gives 0. Any other last character resets ch1 to character 30
            // and ch2 to the character 6 before the end (5 before the end when the last is 'n')
            // for the switch below.
            if (s.length() >= 30 && s.charAt(13) == 'l' && s.charAt(28) == 'c')
                {
                ch2 = s.length();
                ch1 = s.charAt(ch2 - 1);
                switch (ch1)
                    {
                    case 'e':
                        return 5 - (ch2 < 33 ? 2 : 1);
                    case 'l':
                    case 's':
                        return 0;
                    default:
                        ch2 = s.charAt(ch2 - (ch1 == 'n' ? 1 : 0) - 6);
                        ch1 = s.charAt(30);
                        break;
                    }
                }

            // Decides on ch1 and ch2, e.g. "Ge" → 5, "De" → 1, "Da" → 0, "EE" → 4, "pX" → 2.
            switch (ch1)
                {
                case 'C':
                case 'R':
                    return 1;
                case 'D':
                case 'd':
                    return ch2 == 'e' ? 1 : 0;
                case 'E':
                case 'e':
                    return ch2 == ch1 ? 4 : 0;
                case 'G':
                    return 5;
                case 'P':
                case 'p':
                    return 2;
                case 'S':
                    return 3;
                default:
                    break;
                }
            }
        // Null, shorter than two characters, or no match gives -1; callers clamp with Math.max(0,
        // ...).
        return -1;
        }

    public boolean isMembershipSuspended()
        {
        // Membership counts as suspended until the reopen time set in validateSeniorBroadcast, or
        // while QuorumControl reports the cluster suspended.
        return Base.getSafeTimeMillis() <= getMembershipReopen()
            || getQuorumControl().isClusterSuspended();
        }

    public void onMemberLeaving(Member member)
        {
        // Slot 0 is included, so this service also receives NotifyMemberLeaving. The MemberEvent
        // is raised after all the services have been told.
        for (int i = 0, c = getServiceCount(); i < c; i++)
            {
            Grid service = getService(i);
            if (service != null)
                {
                Grid$NotifyMemberLeaving msg = (Grid$NotifyMemberLeaving) service.instantiateMessage("NotifyMemberLeaving");
                msg.setNotifyMember(member);
                service.send(msg);
                }
            }
        dispatchMemberEvent(member, MemberEvent.MEMBER_LEAVING);
        }

    public void onServiceAnnounced(ServiceInfo info)
        {
        // Every registered service is told, including this one at slot 0.
        for (int i = 0, c = getServiceCount(); i < c; i++)
            {
            Grid service = getService(i);
            if (service != null)
                {
                Grid$NotifyServiceAnnounced msg = (Grid$NotifyServiceAnnounced) service.instantiateMessage("NotifyServiceAnnounced");
                msg.setNotifyService(info);
                service.send(msg);
                }
            }
        }

    public void onServiceLeaving(ServiceInfo info, Member member)
        {
        _assert(info != null && member != null);
        _assert(info.getMemberSet().contains(member));

        // Events about this member are ignored. Marking the member as leaving before notifying
        // means a repeated ServiceLeaving for the same member sends only one NotifyServiceLeaving.
        if (member != getThisMember())
            {
            ServiceMemberSet setMember = info.getMemberSet();
            int nMember = member.getId();
            if (!setMember.isServiceLeaving(nMember))
                {
                setMember.setServiceLeaving(nMember);

                Grid service = getService(info.getServiceId());
                if (service != null)
                    {
                    Grid$NotifyServiceLeaving msg = (Grid$NotifyServiceLeaving) service.instantiateMessage("NotifyServiceLeaving");
                    msg.setNotifyService(info);
                    msg.setNotifyMember(member);
                    service.send(msg);
                    }
                }
            }
        }

    public void onServiceLeft(ServiceInfo info, Member member, long ldtJoined, Map mapConfig)
        {
        _assert(info != null && member != null);

        if (member != getThisMember())
            {
            int nServiceId = info.getServiceId();
            // Service 0 departures are not forwarded here; removeMember follows them with
            // onMemberLeft.
            if (nServiceId > 0)
                {
                Member memberOldest = info.getMemberSet().getOldestMember();
                // removeMember has already taken the member out of the set, so the reported senior
                // is the oldest remaining member.
                _trace("Member " + member.getId() + " left service " + info.getServiceName()
                    + " with senior member "
                    + (memberOldest == null ? "" : String.valueOf(memberOldest.getId())), 5);

                Grid service = getService(nServiceId);
                if (service != null)
                    {
                    Grid$NotifyServiceLeft msg = (Grid$NotifyServiceLeft) service.instantiateMessage("NotifyServiceLeft");
                    msg.setNotifyService(info);
                    msg.setNotifyMember(member);
                    msg.setNotifyMemberJoined(ldtJoined);
                    msg.setMemberConfigMap(mapConfig);
                    service.send(msg);
                    }
                }
            }
        }

    public void populateWelcomeMessage(ClusterService$NewMemberWelcome msg)
        {
        Member memberThis = getThisMember();
        // Identifies this member to the newcomer: its UID, its preferred packet length and its
        // preferred port.
        msg.setFromMemberUid(memberThis.getUid32());
        msg.setPreferredPacketLength(memberThis.getPreferredPacketLength());
        msg.setPreferredPort(memberThis.getPreferredPort());

        Grid[] aService  = getService();
        // Two passes: the first counts services with a join time above 0 so the message can be
        // sized, the second fills entries under a dense index. Slots [service 0, null, A joined, B
        // with join time 0] give a count of 2, entry 0 for service 0 and entry 1 for A.
        int    cServices = 0;
        for (int i = 0, c = aService.length; i < c; i++)
            {
            Grid service = aService[i];
            if (service != null && service.getServiceJoinTime() > 0L)
                {
                cServices++;
                }
            }
        msg.setServiceCount(cServices);

        int iService    = 0;
        int nMemberThis = getThisMember().getId();
        for (int i = 0, c = aService.length; i < c; i++)
            {
            Grid service = aService[i];
            if (service != null && service.getServiceJoinTime() > 0L)
                {
                msg.setServiceId(iService, service.getServiceId());
                msg.setServiceName(iService, service.getServiceName());
                msg.setServiceType(iService, service.getServiceType());
                msg.setServiceVersion(iService, service.getServiceVersion());
                msg.setServiceJoinTime(iService, service.getServiceJoinTime());
                msg.setServiceState(iService, service.getServiceMemberSet().getState(nMemberThis));
                iService++;
                }
            }
        }

    // Accessor for the property "State"
    public synchronized void setState(int nState)
        {
        // Work runs only on a real change. On entering JOINED, this member is added to service 0
        // with its version and cluster-time join time, the config listener is attached, and
        // welcome requests go to the others. notifyAll runs even when the state is unchanged.
        if (nState != getState())
            {
            switch (nState)
                {
                case STATE_JOINED:
                    {
                    ServiceInfo info       = getServiceInfo(0);
                    Member      memberThis = getThisMember();
                    int         nMemberId  = memberThis.getId();

                    // This runs before __m_State changes, so other code never sees STATE_JOINED
                    // while this member is missing from the service 0 member set.
                    info.getMemberSet().add(memberThis);
                    info.setServiceVersion(nMemberId, getServiceVersion());
                    info.setServiceJoinTime(nMemberId, getTimestamp());

                    ObservableMap mapMemberConfig =
                        getServiceMemberSet().ensureMemberConfigMap(nMemberId);

                    mapMemberConfig.addMapListener((Grid$MemberConfigListener) _findChild(
                        "MemberConfigListener"));

                    ClusterService$MemberWelcomeRequest msg = (ClusterService$MemberWelcomeRequest)
                        instantiateMessage("MemberWelcomeRequest");
                    msg.setToMemberSet(getOthersMemberSet());
                    send(msg);

                    initializeSUID();
                    break;
                    }
                default:
                    break;
                }

            // The state field is written after the JOINED work above, then the thread name is
            // refreshed to drop the state suffix.
            __m_State = nState;
            updateServiceThreadName();
            }
        notifyAll();
        }

    public static int calcMachines(Set setMembers)
        {
        // Counts distinct machine ids: members on machines {1, 1, 2, 3, 3} give 3.
        HashSet setMachines = new HashSet<>();
        for (Iterator iter = setMembers.iterator(); iter.hasNext(); )
            {
            Member member = (Member) iter.next();
            setMachines.add(Base.makeInteger(member.getMachineId()));
            }
        return setMachines.size();
        }

    public void doMemberLeft(Member member)
        {
        MasterMemberSet setMember  = getClusterMemberSet();
        Member          memberThis = setMember.getThisMember();

        // The member is removed locally first, then a message goes out. If this member is senior
        // after the removal it tells all others; otherwise it tells only the senior, which is
        // recomputed after the removal. No message is sent when this member is alone. An unknown
        // member is only logged.
        if (setMember.contains(member))
            {
            removeMember(member);

            Member    memberSenior = setMember.getOldestMember();
            MemberSet setOthers;
            if (memberThis == memberSenior)
                {
                setOthers = getOthersMemberSet();
                }
            else
                {
                setOthers = SingleMemberSet.instantiate(memberSenior);
                }

            if (!setOthers.isEmpty())
                {
                ClusterService$MemberLeft msg = (ClusterService$MemberLeft) instantiateMessage("MemberLeft");
                msg.setToMemberSet(setOthers);
                msg.setMemberId(member.getId());
                msg.setMemberUID(member.getUid32());
                send(msg);
                }
            }
        else
            {
            _trace("ClusterService.doMemberLeft: " + "Unknown " + member, 4);
            }
        }

    public void doServiceJoined(Grid service)
        {
        // Service 0 is skipped. This member is marked joined in the service's set, then
        // ServiceJoined goes to the members marked joined in the cluster service's own set, except
        // this one.
        int nId = service.getServiceId();
        if (nId > 0)
            {
            ServiceMemberSet setMember  = getServiceInfo(nId).getMemberSet();
            Member           memberThis = getThisMember();
            int              nMemberId  = memberThis.getId();
            long             ldtJoined  = setMember.getServiceJoinTime(nMemberId);
            MemberSet        setJoined  = new MemberSet();

            setMember.setServiceJoined(nMemberId);

            ServiceMemberSet setClusterMember = getServiceMemberSet();
            for (Iterator iter = setClusterMember.iterator(); iter.hasNext(); )
                {
                Member member = (Member) iter.next();
                if (setClusterMember.isServiceJoined(member.getId()) && member != memberThis)
                    {
                    setJoined.add(member);
                    }
                }

            ClusterService$ServiceJoined msg = (ClusterService$ServiceJoined) instantiateMessage("ServiceJoined");
            msg.setToMemberSet(setJoined);
            msg.setServiceId(nId);
            msg.setServiceJoinTime(ldtJoined);
            send(msg);
            }
        }

    public ServiceInfo ensureServiceInfo(int nService, String sName, String sType)
        {
        // First clears conflicting slots: at the target index, a different name or a different
        // non-null type; at any other index, the same name. Then it creates and announces the info
        // if the slot is empty. "A" at slot 3 requested as (5, "A") clears slot 3 and creates slot
        // 5.
        ServiceInfo[] aInfo = getServiceInfo();
        int c = aInfo == null ? 0 : aInfo.length;

        // remove obsolete entries
        for (int i = 0; i < c; i++)
            {
            ServiceInfo info = aInfo[i];
            if (info != null)
                {
                boolean fObsolete;
                if (i == nService)
                    {
                    if (!info.getServiceName().equals(sName))
                        {
                        fObsolete = true;
                        }
                    else if (sType == null)
                        {
                        fObsolete = false;
                        }
                    else
                        {
                        fObsolete = !sType.equals(info.getServiceType());
                        }
                    }
                else
                    {
                    fObsolete = info.getServiceName().equals(sName);
                    }

                if (fObsolete)
                    {
                    _trace("Removing the obsolete service info: " + info, 3);
                    aInfo[i] = null;
                    }
                }
            }

        ServiceInfo info = getServiceInfo(nService);
        if (info == null)
            {
            info = new ServiceInfo();
            info.setServiceId(nService);
            info.setServiceName(sName);
            info.setServiceType(sType);
            setServiceInfo(nService, info);
            onServiceAnnounced(info);
            }
        else
            {
            // An entry that survived the clearing pass matches by name and, when sType is given,
            // by type, so these assertions restate that.
            _assert(sName.equals(info.getServiceName()));
            _assert(sType == null || sType.equals(info.getServiceType()));
            }
        return info;
        }

    public Set getSlowMembers()
        {
        // Returns null, not an empty set, when no member is slow; verifyMemberLeft checks for
        // null.
        Set setMembers = null;
        for (Iterator iter = getClusterMemberSet().iterator(); iter.hasNext(); )
            {
            Member member = (Member) iter.next();
            if (isSlow(member))
                {
                if (setMembers == null)
                    {
                    setMembers = new HashSet<>();
                    }
                setMembers.add(member);
                }
            }
        return setMembers;
        }

    public void onNotifyTcmpTimeout(MessagePacket packet, MemberSet setLate)
        {
        Set    setTimedOut = new HashSet<>();
        Member memberThis  = getThisMember();

        for (Iterator iter = setLate.iterator(); iter.hasNext(); )
            {
            Member memberLate = (Member) iter.next();
            // A late member is reported if it is already timed out, if this member is timed out
            // (then every late member is reported), or if verifyMemberLeft confirms it.
            if (memberLate.isTimedOut() || memberThis.isTimedOut()
                    || verifyMemberLeft(memberLate, packet))
                {
                setTimedOut.add(memberLate);
                }
            }

        if (!setTimedOut.isEmpty())
            {
            onMembersTimedOut(setTimedOut);
            }
        }

    public void onServiceJoined(ServiceInfo info, Member member)
        {
        _assert(info != null && member != null);

        ServiceMemberSet setMember    = info.getMemberSet();
        int              nMemberId    = member.getId();
        int              nServiceId   = info.getServiceId();
        String           sServiceName = info.getServiceName();

        _assert(setMember.contains(member));

        // For service 0 the senior is the cluster's oldest member, as in onServiceJoining.
        Member memberOldest = nServiceId == 0 ? getClusterOldestMember() : setMember.getOldestMember();
        int    nMemberOldest = memberOldest == null ? 0 : memberOldest.getId();

        // This member's own join is not forwarded to the service.
        if (member != getThisMember())
            {
            _trace("Member " + nMemberId + " joined Service " + sServiceName
                + " with senior member " + nMemberOldest, 5);

            Grid service = getService(nServiceId);
            if (service != null)
                {
                Grid$NotifyServiceJoined msg = (Grid$NotifyServiceJoined) service.instantiateMessage("NotifyServiceJoined");
                msg.setNotifyService(info);
                msg.setNotifyMember(member);
                service.send(msg);
                }
            }
        }

    public void onTimerAnnouncing()
        {
        Member memberThis = getAnnounceMember();
        int    cAttempts  = getBroadcastCounter() + 1;
        int    cLimit     = getBroadcastLimit();

        // Up to the limit, each tick sends NewMemberAnnounce. After that, only a well-known member
        // founds a new cluster; any other member resets the counter and keeps waiting. In
        // multicast mode every member is well-known, so any member may found one.
        if (cAttempts > cLimit)
            {
            if (isWellKnown(memberThis))
                {
                // form a new cluster
                Cluster         cluster   = (Cluster) getCluster();
                MasterMemberSet setMember = getClusterMemberSet();

                // The founder becomes member 1 and the only senior, using the publisher's packet
                // length and the preferred listener's port.
                memberThis.setId(1);
                memberThis.setPreferredPacketLength(cluster.getPublisher().getPreferredPacketLength());
                memberThis.setPreferredPort(cluster.getPreferredListener().getUdpSocket().getPort());
                setMember.add(memberThis);
                setMember.setThisMember(memberThis);

                UID uid;
                // The UID is used only in the log lines below. A limit of 0 or less builds one
                // from the address, the current time and the limit.
                if (cLimit > 0)
                    {
                    uid = memberThis.getUid();
                    }
                else
                    {
                    uid = new UID((int) UID.toLong(memberThis.getAddress()), System.currentTimeMillis() | 3338, cLimit);
                    }

                // cLimit is reused for the induct result. A positive value is a rejection code,
                // decoded by onMemberRejected after it subtracts MAX_MEMBERS. Otherwise the member
                // becomes JOINED, joins service 0 and starts accepting clients.
                cLimit = setMember.induct(memberThis, this);
                if (cLimit > 0)
                    {
                    _trace(memberThis.toString(Member.SHOW_LICENSE) + " UID=" + uid
                        + " is unable to join the cluster.", 1);
                    onMemberRejected(cLimit, null);
                    }
                else
                    {
                    _trace("Created a new " + formatClusterString() + " with "
                        + memberThis.toString(Member.SHOW_LICENSE) + " UID=" + uid, 3);
                    setState(STATE_JOINED);
                    getServiceMemberSet().setServiceJoined(memberThis.getId());
                    setAcceptingClients(true);
                    }
                }
            else
                {
                resetBroadcastCounter("waiting for well-known nodes to respond", null);
                }
            }
        else
            {
            ClusterService$NewMemberAnnounce msg = (ClusterService$NewMemberAnnounce) instantiateMessage("NewMemberAnnounce");
            msg.setFromMember(memberThis);
            msg.setAttemptCounter(cAttempts);
            msg.setAttemptLimit(cLimit);
            send(msg);
            setBroadcastCounter(cAttempts);
            }
        }

    public boolean validateNewMember(Member memberNew)
        {
        // An existing member with the same address and port but a different UID is treated as
        // stale: it is removed and false is returned. The same UID is not a conflict.
        InetAddress addrNew   = memberNew.getAddress();
        int         nPortNew  = memberNew.getPort();
        MemberSet   setMember = getClusterMemberSet();

        for (Iterator iter = setMember.iterator(); iter.hasNext(); )
            {
            Member member = (Member) iter.next();
            if (member.getPort() == nPortNew && member.getAddress().equals(addrNew)
                    && !member.getUid32().equals(memberNew.getUid32()))
                {
                _trace("New member uses existing address/port; "
                    + "killing the old member: " + member, 4);
                doMemberLeft(member);
                return false;
                }
            }
        return true;
        }

    public void doServiceJoining(Grid service)
        {
        int nServiceId = service.getServiceId();
        // Runs only when the slot is free. The service is registered locally first, and the config
        // map is copied so the request carries a fixed snapshot while the listener tracks later
        // changes.
        if (nServiceId > 0 && getService(nServiceId) == null)
            {
            ServiceInfo info       = getServiceInfo(nServiceId);
            Member      memberThis = getThisMember();
            int         nMemberId  = memberThis.getId();

            setService(nServiceId, service);

            ObservableMap mapMemberConfig = service.getServiceMemberSet().ensureMemberConfigMap(nMemberId);
            Map           mapSnapshot     = new HashMap<>();
            mapSnapshot.putAll(mapMemberConfig);
            mapMemberConfig.addMapListener((Grid$MemberConfigListener) service._findChild("MemberConfigListener"));

            // Sends ServiceJoinRequest to the senior and rethrows RuntimeException replies. It
            // returns once a join time is recorded. The loop repeats while ensureService still
            // returns the same id; a changed id unregisters the service and throws.
            do
                {
                ClusterService$ServiceJoinRequest msg = (ClusterService$ServiceJoinRequest) instantiateMessage("ServiceJoinRequest");
                msg.addToMember(getClusterOldestMember());
                msg.setServiceId(nServiceId);
                msg.setServiceVersion(service.getServiceVersion());
                msg.setMemberConfigMap(mapSnapshot);

                Object oResponse = poll(msg);
                if (oResponse instanceof RuntimeException)
                    {
                    throw (RuntimeException) oResponse;
                    }

                if (info.getServiceJoinTime(nMemberId) > 0L)
                    {
                    return;
                    }
                }
            while (nServiceId == ensureService(service.getServiceName(), service.getServiceType()));

            setService(nServiceId, null);
            throw new RuntimeException("Service info mismatch; service has to be restarted");
            }

        // Also reached when the slot was already taken on entry; a different instance under the
        // same id is refused. The successful return inside the loop skips this check.
        if (getService(nServiceId) != service)
            {
            throw new IllegalStateException("Attempt to replace existing service: "
                + getService(nServiceId) + "\nwith a different instance: " + service);
            }
        }

    public Member ensureMember(Member memberNew, String sVersion)
        {
        // A member already known by id is returned unchanged and memberNew is discarded. A new one
        // is added to the cluster and service 0 sets with its version and timestamp, a cleared
        // config map and the joining flag, then onMemberJoined runs.
        MasterMemberSet setMember = getClusterMemberSet();
        int             nId       = memberNew.getId();
        Member          member    = setMember.getMember(nId);

        if (member == null)
            {
            member = memberNew;
            setMember.add(member);

            ServiceMemberSet setServiceMember = getServiceMemberSet();
            setServiceMember.add(member);
            setServiceMember.setServiceVersion(nId, sVersion);
            setServiceMember.setServiceJoinTime(nId, member.getTimestamp());
            setServiceMember.ensureMemberConfigMap(nId).clear();
            setServiceMember.setServiceJoining(nId);

            onMemberJoined(member);
            }
        return member;
        }

    public int ensureWkaMember(Member memberNew)
        {
        // acMax sums WkaMap stop counts for this member's edition by type 0 to 3, counting each
        // entry as at least 1. If any type-0 entry exists the result is 0 and no limit applies.
        int[]    acMax = new int[4];
        int      nType = memberNew.getEdition();
        Iterator iter  = getWkaMap().values().iterator();
        while (iter.hasNext())
            {
            int[] an = (int[]) iter.next();
            if (an[0] == nType && an[1] < 4)
                {
                acMax[an[1]] = acMax[an[1]] + Math.max(an[2], 1);
                }
            }

        if (acMax[0] <= 0)
            {
            // Usage is counted per machine, starting from the new member's own counts and keeping
            // the element-wise maximum over members on the same machine and edition.
            Map map = new HashMap<>();
            map.put(new Integer(memberNew.getMachineId()), memberNew.getStatsCount());

            iter = getClusterMemberSet().iterator();
            while (iter.hasNext())
                {
                Member member = (Member) iter.next();
                if (member.getEdition() == nType)
                    {
                    Integer IKey  = new Integer(member.getMachineId());
                    int[]   anNew = member.getStatsCount();
                    int[]   anOld = (int[]) map.put(IKey, anNew);
                    if (anOld != null)
                        {
                        for (int i = 0, c = anNew.length; i < c; i++)
                            {
                            anNew[i] = Math.max(anOld[i], anNew[i]);
                            }
                        }
                    }
                }

            // acCur[1] is the machine count, acCur[2] the sum of element 1 and acCur[3] the sum of
            // element 0 across machines.
            int[] acCur = new int[4];
            iter = map.values().iterator();
            while (iter.hasNext())
                {
                int[] an = (int[]) iter.next();
                acCur[1]++;
                acCur[2] += an[1];
                acCur[3] += an[0];
                }

            // The first type with a limit decides. A result of 0 or less means within the limit. A
            // positive result packs type << 29 | limit << 12 | excess, e.g. type 2, limit 8, usage
            // 10 gives 2<<29 | 8<<12 | 2. No limit at all gives Integer.MAX_VALUE.
            for (int i = 1, c = acMax.length; i < c; i++)
                {
                int cMax = acMax[i];
                if (cMax > 0)
                    {
                    int nResult = acCur[i] - cMax;
                    return nResult <= 0 ? nResult : i << 29 | cMax << 12 | nResult;
                    }
                }
            return Integer.MAX_VALUE;
            }
        return 0;
        }

    public void onNotifyIpTimeout(InetAddress address)
        {
        // Collects the service 0 members at the address. The warning is logged once if any of them
        // is not yet timed out, and the whole set is passed on either way.
        Set setTimedOut = new HashSet<>();
        for (Iterator iter = getServiceMemberSet().iterator(); iter.hasNext(); )
            {
            Member member = (Member) iter.next();
            if (address.equals(member.getAddress()))
                {
                setTimedOut.add(member);
                }
            }

        if (!setTimedOut.isEmpty())
            {
            for (Iterator iter = setTimedOut.iterator(); iter.hasNext(); )
                {
                if (!((Member) iter.next()).isTimedOut())
                    {
                    _trace("Failed to reach address " + address + " within the "
                        + "IpMonitor timeout. Members " + setTimedOut + " are suspect.", 2);
                    break;
                    }
                }
            onMembersTimedOut(setTimedOut);
            }
        }

    public void onServiceJoining(ServiceInfo info, Member member, Map mapConfig, boolean fNew)
        {
        _assert(info != null && member != null);

        int    nMemberId    = member.getId();
        int    nServiceId   = info.getServiceId();
        String sServiceName = info.getServiceName();

        // Both branches leave the map with exactly mapConfig's entries. A new join clears the map
        // first; an update removes only keys absent from mapConfig before overlaying, so unchanged
        // keys are never removed.
        if (mapConfig != null)
            {
            Grid serviceJoining = getService(nServiceId);
            if (serviceJoining != null)
                {
                Map mapOldConfig = serviceJoining.getServiceMemberSet().ensureMemberConfigMap(nMemberId);
                if (fNew)
                    {
                    mapOldConfig.clear();
                    mapOldConfig.putAll(mapConfig);
                    }
                else
                    {
                    mapOldConfig.keySet().retainAll(mapConfig.keySet());
                    mapOldConfig.putAll(mapConfig);
                    }
                }
            }

        Member memberOldest  = nServiceId == 0 ? getClusterOldestMember() : info.getMemberSet().getOldestMember();
        int    nMemberOldest = memberOldest == null ? 0 : memberOldest.getId();

        if (fNew)
            {
            Member memberThis = getThisMember();
            if (member != memberThis)
                {
                Grid service = getService(nServiceId);
                if (service != null)
                    {
                    // When a Security instance exists and this member is the service senior, a
                    // joiner for services above 0 must pass verifySecureContext. On failure it is
                    // evicted through doMemberLeft and no notification is sent.
                    Security security = Security.getInstance();
                    if (security != null && nServiceId > 0 && memberThis == memberOldest)
                        {
                        try
                            {
                            security.verifySecureContext(this, sServiceName, member);
                            }
                        catch (RuntimeException e)
                            {
                            _trace("Member " + member + " attempted to join Service " + sServiceName
                                + " bypassing the security checkpoint; evicting the node", 1);
                            doMemberLeft(member);
                            return;
                            }
                        }

                    Grid$NotifyServiceJoining msg = (Grid$NotifyServiceJoining) service.instantiateMessage("NotifyServiceJoining");
                    msg.setNotifyService(info);
                    msg.setNotifyMember(member);
                    service.send(msg);
                    }
                }
            }
        else
            {
            // A repeated join for a running member is only logged.
            _trace("Member " + nMemberId + " already registered as running Service " + sServiceName
                + " with senior member " + nMemberOldest, 3);
            }
        }

    public void onTimerRunning()
        {
        MasterMemberSet setMember    = getClusterMemberSet();
        Member          memberThis   = setMember.getThisMember();
        Member          memberOldest = setMember.getOldestMember();
        // The last receive time is sent in cluster time.
        long            ldtLastRecv  = calcTimestamp(memberThis.getLastIncomingMillis());

        // Per-member heartbeats go only to the members getHeartbeatMemberSet chooses this tick,
        // one message each.
        MemberSet setTo = getHeartbeatMemberSet();
        if (setTo != null && !setTo.isEmpty())
            {
            for (Iterator iter = setTo.iterator(); iter.hasNext(); )
                {
                ClusterService$MemberHeartbeat msg = (ClusterService$MemberHeartbeat) instantiateMessage("MemberHeartbeat");
                msg.setToMemberSet(SingleMemberSet.instantiate((Member) iter.next()));
                msg.setLastReceivedMillis(ldtLastRecv);
                post(msg);
                }
            }

        // The accepting senior broadcasts SeniorMemberHeartbeat with the member set and WKA flag,
        // then checks overdue join polls. A senior not yet accepting starts now. A junior not yet
        // accepting announces itself to the senior.
        if (isAcceptingClients())
            {
            if (memberThis == memberOldest)
                {
                ClusterService$SeniorMemberHeartbeat msg = (ClusterService$SeniorMemberHeartbeat) instantiateMessage("SeniorMemberHeartbeat");
                msg.setLastReceivedMillis(ldtLastRecv);
                msg.setMemberSet(setMember);
                msg.setWkaEnabled(isWkaEnabled());
                send(msg);

                checkPendingJoinPolls();
                }
            }
        else if (memberThis == memberOldest)
            {
            setAcceptingClients(true);
            }
        else
            {
            ClusterService$NewMemberWelcomeAnnounce msg = (ClusterService$NewMemberWelcomeAnnounce) instantiateMessage("NewMemberWelcomeAnnounce");
            msg.setSeniorMember(memberOldest);
            msg.setServiceVersion(getServiceVersion());
            send(msg);
            }

        // TCP ring buddies are heartbeated on every running tick, whatever the role.
        getTcpRing().heartbeatBuddies();
        }

    public void resetBroadcastCounter(String sReason, DiscoveryMessage msg)
        {
        // The counter always goes back to 0. Warnings apply only when a reason is given and the
        // delay since this member's timestamp passes min(30 s, (startup + join timeout) / 2); with
        // 60000 and 32768 that is min(30000, 46384) = 30000.
        setBroadcastCounter(0);

        Member memberThis   = getAnnounceMember();
        long   ldtNow       = Base.getSafeTimeMillis();
        long   cMillisDelay = ldtNow - memberThis.getTimestamp();
        long   cMillisMax   = getStartupTimeout();
        long   cMillisJoin  = getBroadcastTimeoutMillis();
        long   cMillisWarn  = Math.min(30000L, (cMillisMax + cMillisJoin) / 2);

        if (sReason != null && cMillisDelay > cMillisWarn)
            {
            long ldtLastWarning = getLastInterminableWarningMillis();
            // The detailed hint about TTL or WKA setup is logged only once, while no warning time
            // has been recorded yet.
            if (ldtLastWarning == 0L)
                {
                Set setWka = getPublisherBroadcastSet();
                // With no broadcast addresses the hint names the multicast group and TTL;
                // otherwise it names the WKA list.
                if (setWka == null || setWka.size() == 0)
                    {
                    ClusterConfig config = ((Cluster) getCluster()).getConfig();
                    _trace("This " + memberThis
                        + " has been attempting to join the cluster at address "
                        + config.getGroupAddressString() + ":" + config.getGroupPort()
                        + " with TTL " + config.getGroupTimeToLive() + " for "
                        + cMillisDelay / 1000 + " seconds without success;"
                        + " this could indicate a mis-configured TTL value, or it may"
                        + " simply be the result of a busy cluster or active failover.", 2);
                    }
                else
                    {
                    _trace("This " + memberThis
                        + " has been attempting to join the cluster using WKA list " + setWka
                        + " for " + cMillisDelay / 1000 + " seconds without success;"
                        + " this could indicate a mis-configured WKA, or it may"
                        + " simply be the result of a busy cluster or active failover.", 2);
                    }
                }

            int iLevel = 6;
            // Repeated reasons are logged at level 2 at most every 5 s, and at level 6 in between.
            if (ldtNow > 5000L + ldtLastWarning)
                {
                iLevel = 2;
                setLastInterminableWarningMillis(ldtNow);
                }

            String sMsg;
            if (msg == null)
                {
                sMsg = "Delaying formation of a new cluster; " + sReason;
                }
            else
                {
                sMsg = "Received a discovery message that indicates " + sReason + ":\n" + msg;
                }
            _trace(sMsg, iLevel);

            // Past the startup timeout, joining stops.
            if (cMillisDelay > cMillisMax)
                {
                _trace("Failure to join a cluster for " + cMillisDelay / 1000 + " seconds"
                    + "; stopping cluster service.", 1);
                onStopJoining();
                }
            }
        }

    public void unregisterServiceJoining(ClusterService$ServiceJoining msg)
        {
        // Service-thread only. It removes the first matching pending entry and asserts that one
        // was found.
        _assert(Thread.currentThread() == getThread());

        boolean   fRemoved  = false;
        LongArray laPending = getPendingServiceJoining();
        for (Iterator iter = laPending.iterator(); iter.hasNext(); )
            {
            if (msg.equals(iter.next()))
                {
                iter.remove();
                fRemoved = true;
                break;
                }
            }
        _assert(fRemoved);

        // When no ServiceJoining remains, each deferred member is accepted in arrival order. Each
        // entry is removed before doMemberAccept, and with nothing pending that call replies at
        // once instead of deferring again.
        if (laPending.isEmpty())
            {
            // accept the members that were deferred
            List listDeferred = getDeferredAcceptMember();
            if (!listDeferred.isEmpty())
                {
                for (Iterator iter = listDeferred.iterator(); iter.hasNext(); )
                    {
                    Member member = (Member) iter.next();
                    iter.remove();
                    doMemberAccept(member);
                    }
                }
            }
        }

    protected boolean verifyMemberLeft(Member memberSuspect, MessagePacket packet)
        {
        // Returns true only when the suspect should be treated as timed out now. Returning false
        // covers verification in progress, a still-slow suspect and this member suspecting itself.
        // A service that is not running gives false; a null suspect gives true.
        boolean fResult;
        if (!isRunning())
            {
            fResult = false;
            }
        else if (memberSuspect == null)
            {
            fResult = true;
            }
        else
            {
            MemberSet setMembers = getClusterMemberSet();
            int       cMembers   = setMembers.size();

            // A suspect that is still alive and not already slow is marked slow, and nothing more
            // is done.
            if (!isHeuristicallyDead(memberSuspect))
                {
                Set setSlow = getSlowMembers();
                if (setSlow == null || !setSlow.contains(memberSuspect))
                    {
                    verifyMemberSlow(memberSuspect, packet);
                    if (isSlow(memberSuspect))
                        {
                        return false;
                        }
                    _trace("This member is running extremely slowly and may endanger "
                        + "the rest of the cluster. Marking this member as suspect.", 1);
                    onMembersTimedOut(Collections.singleton(getThisMember()));
                    return false;
                    }

                // A suspect already in the slow set is reported when this member outranks it, or
                // on a tie when it is the only slow member.
                int cSlow = setSlow.size();
                int iVote = compareImportance(memberSuspect);
                if (iVote > 0 || (iVote == 0 && cSlow == 1))
                    {
                    String sReason;
                    if (cSlow == 1)
                        {
                        sReason = "; the member appears to be alive, "
                            + "but exhibits long periods of unresponsiveness; ";
                        }
                    else
                        {
                        sReason = " to a lower priority member; ";
                        }

                    if (!memberSuspect.isTimedOut())
                        {
                        _trace("Timeout while delivering a packet" + sReason + "" + memberSuspect
                            + ". Marking Member " + memberSuspect.getId() + " as suspect.", 2);
                        }
                    return true;
                    }
                }

            // With no witness available, this member is treated as the one cut off and suspects
            // itself.
            MemberSet setWitness = getWitnessMemberSet(memberSuspect);
            if (setWitness == null)
                {
                if (!getThisMember().isTimedOut())
                    {
                    StringBuffer sb = new StringBuffer();
                    sb.append("This node appears to have become disconnected from the rest of the cluster containing ")
                      .append(cMembers - 1).append(" nodes. All departure confirmation requests went unanswered.");
                    _trace(sb.toString(), 1);
                    }
                onMembersTimedOut(Collections.singleton(getThisMember()));
                fResult = false;
                }
            else
                {
                // A suspect already known dead is reported at once. Otherwise it is marked deaf
                // once and a MemberLeft request goes to up to two witnesses; while it stays deaf,
                // later calls send nothing more.
                if (!memberSuspect.isDeaf())
                    {
                    if (memberSuspect.isDead())
                        {
                        return true;
                        }

                    memberSuspect.setDeaf(true);

                    StringBuffer sb = new StringBuffer();
                    sb.append("Timeout while delivering a packet");
                    if (_isTraceEnabled(6))
                        {
                        sb.append(' ').append(packet);
                        }
                    sb.append("; requesting time-out confirmation for ")
                      .append(memberSuspect.toString(Member.SHOW_STATS)).append("").append(setWitness);
                    _trace(sb.toString(), 2);

                    ClusterService$MemberLeft msg = (ClusterService$MemberLeft) instantiateMessage("MemberLeft");
                    msg.setToMemberSet(setWitness);
                    msg.setMemberId(memberSuspect.getId());
                    msg.setMemberUID(memberSuspect.getUid32());
                    msg.setRequest(true);
                    send(msg);
                    }
                fResult = false;
                }
            }
        return fResult;
        }

    public void doMemberAccept(Member memberNew)
        {
        _assert(Thread.currentThread() == getThread());

        // Service-thread only. With no pending ServiceJoining, the reply lists every member with
        // its version and every service slot; entries for empty slots are left unset.
        if (getPendingServiceJoining().isEmpty())
            {
            ClusterService$NewMemberAcceptIdReply msg = (ClusterService$NewMemberAcceptIdReply) instantiateMessage("NewMemberAcceptIdReply");
            msg.addToMember(memberNew);

            MasterMemberSet  setMember        = getClusterMemberSet();
            ServiceMemberSet setServiceMember = getServiceMemberSet();
            Object[]         aoMember         = setMember.toArray();
            int              cMembers         = aoMember.length;

            msg.setMemberCount(cMembers);
            for (int i = 0; i < cMembers; i++)
                {
                Member member = (Member) aoMember[i];
                msg.setMember(i, member);
                msg.setServiceVersion(i, setServiceMember.getServiceVersion(member.getId()));
                }

            int cServices = getServiceInfoCount();
            msg.setServiceCount(cServices);
            for (int i = 0; i < cServices; i++)
                {
                ServiceInfo info = getServiceInfo(i);
                if (info != null)
                    {
                    msg.setServiceId(i, info.getServiceId());
                    msg.setServiceName(i, info.getServiceName());
                    msg.setServiceType(i, info.getServiceType());
                    }
                }

            send(msg);
            return;
            }

        // defer until the pending service joins complete
        List listDeferred = getDeferredAcceptMember();
        _assert(!listDeferred.contains(memberNew));
        listDeferred.add(memberNew);
        }

    public void onMemberRejected(int nReason, Member rejecter)
        {
        int iReason;
        // Negative values are negated codes; other values carry MAX_MEMBERS added. -REJECT_WKA =
        // -6 gives 6, and MAX_MEMBERS + 3 gives REJECT_PACKET_MAX.
        if (nReason < 0)
            {
            iReason = -nReason;
            }
        else
            {
            iReason = nReason - MasterMemberSet.MAX_MEMBERS;
            }

        String sError;
        switch (iReason)
            {
            case REJECT_SIZE:
                {
                // The size limit is derived from the receiver's maximum packet length through
                // MessagePacket.calcMaxMembers.
                int cbMax = ((Cluster) getCluster()).getReceiver().getMaximumPacketLength();
                sError = "The cluster has exceeded its maximum size.  This limit is "
                    + "based on the configured maximum packet length, with the "
                    + "current value of " + cbMax + " bytes the cluster size limit "
                    + "is approximately " + MessagePacket.calcMaxMembers(cbMax) + " members.";
                break;
                }

            case REJECT_AUTHORIZE:
                sError = "This member is not authorized to join the cluster.";
                break;

            case REJECT_VERSION:
                sError = "This member could not join the cluster because of "
                    + "an incompatibility between the cluster protocol used by this "
                    + "member and the one being used by the rest of the cluster.  This "
                    + "is most likely caused by a Coherence version mismatch, or by "
                    + "mismatched protocol filters (e.g. compression, or encryption).";
                break;

            case REJECT_PACKET_MAX:
                sError = "This member could not join the cluster because of "
                    + "a configuration mismatch between this member "
                    + "and the configuration being used by the rest of the cluster. "
                    + "The maximum packet size (" + getReceiverMaxPacketSize()
                    + ") for this member does not match the maximum packet size that "
                    + "the running cluster is using.";
                break;

            case REJECT_LICENSE_EXPIRED:
                sError = "This member could not join the cluster because the "
                    + "senior member's license has expired.";
                break;

            case REJECT_SENIOR:
                sError = "This member will not join the cluster because the "
                    + "senior member's IP address is not an authorized host.";
                break;

            case REJECT_WKA:
                {
                boolean fWka = isWkaEnabled();
                sError = "This member could not join the cluster because of "
                    + "a configuration mismatch between this member "
                    + "and the configuration being used by the rest of the cluster. "
                    + "This member is" + (fWka ? " " : " not ")
                    + "configured to use WKA, but the running cluster is"
                    + (fWka
                        ? " not. This is caused by one of the addresses on this "
                          + "member's WKA list being in use on a non-WKA cluster."
                        : ". This is caused by this member's address being "
                          + "a part of the running cluster's WKA list.");
                break;
                }

            case REJECT_CLUSTER_NAME:
                sError = "This member could not join the cluster because of "
                    + "a configuration mismatch between this member "
                    + "and the configuration being used by the rest of the cluster. "
                    + "This member specified a cluster name of \"" + getClusterName() + "\" "
                    + "which did not match the name of the running cluster. This indicates that "
                    + "there are multiple clusters on this network attempting to use overlapping "
                    + "network configurations.";
                break;

            case REJECT_EDITION:
                {
                ClusterConfig cfg = ((Cluster) getCluster()).getConfig();
                sError = "This member could not join the cluster because of "
                    + "a mismatch between Coherence product editions. This "
                    + "member was attempting to run as a " + Coherence.TITLE + " "
                    + cfg.getEditionName() + " edition cluster.";
                break;
                }

            case REJECT_LICENSE_TYPE:
                {
                ClusterConfig cfg = ((Cluster) getCluster()).getConfig();
                sError = "This member could not join the cluster because of "
                    + "a mismatch between Coherence license types. This "
                    + "member was attempting to run in " + cfg.getModeName() + " mode.";
                break;
                }

            default:
                {
                int nCode = iReason + MasterMemberSet.MAX_MEMBERS;
                // Integer.MAX_VALUE is ensureWkaMember's result when no limit applies.
                if (nCode == Integer.MAX_VALUE)
                    {
                    sError = "No cluster edition available.";
                    break;
                    }

                // decode the limit type, limit and excess packed by ensureWkaMember
                String sLimiter = (new String[] {"site", "server", "socket", "CPU"})[nCode << 1 >>> 30];
                sError = "This member could not join the cluster because the "
                    + sLimiter + " license limit of " + (nCode << 4 >>> 16)
                    + " would be exceeded by " + (nCode & 0xfff) + ".";
                break;
                }
            }

        // The source of a remote rejection is appended when known.
        if (sError != null)
            {
            if (rejecter != null)
                {
                sError = sError + (" Rejected by " + rejecter + ".");
                }
            _trace(sError, 1);
            }

        // Every rejection ends joining.
        onStopJoining();
        }

    public int ensureService(String sName, String sType)
        {
        // Repeats ServiceRegisterRequest to the senior until the poll returns non-null; the reply
        // is the service id. The registered type must equal the requested one.
        Object oResult;
        do
            {
            ClusterService$ServiceRegisterRequest msg = (ClusterService$ServiceRegisterRequest) instantiateMessage("ServiceRegisterRequest");
            msg.addToMember(getClusterOldestMember());
            msg.setServiceName(sName);
            msg.setServiceType(sType);
            oResult = poll(msg);
            }
        while (oResult == null);

        int         nId      = (Integer) oResult;
        ServiceInfo info     = getServiceInfo(nId);
        String      sTypeReg = info.getServiceType();

        if (!sType.equals(sTypeReg))
            {
            throw new IllegalArgumentException("Invalid service type: requested="
                + sType + ", registered=" + sTypeReg);
            }

        // With Security installed, a senior other than this member must confirm through
        // pollSecure. A null reply is retried, an exception reply is wrapped and thrown, and the
        // loop is skipped when there is no senior or this member is the senior.
        while (Security.getInstance() != null)
            {
            Member memberSenior = (Member) info.getOldestMember();
            if (memberSenior == null || memberSenior.equals(getThisMember()))
                {
                break;
                }

            Object oResponse = pollSecure(memberSenior, null);
            if (oResponse == null)
                {
                continue;
                }
            if (oResponse instanceof Exception)
                {
                throw new WrapperException((Exception) oResponse);
                }
            break;
            }
        return nId;
        }

    protected void onMemberLeft(Member member)
        {
        // Cleanup order: quorum control, dynamic broadcast set, publisher, receiver, TCP ring, IP
        // monitor (only if enabled and started), then every registered service including this one,
        // then events and the departure counter.
        Member memberSenior = getClusterOldestMember();
        _trace(member + " left Cluster with senior member "
            + (memberSenior == null ? "" : String.valueOf(memberSenior.getId())), 5);

        getQuorumControl().onMemberLeft(member);
        removeDynamicBroadcast(member);

        Cluster cluster = (Cluster) getCluster();
        cluster.getPublisher().onMemberLeft(member);
        cluster.getReceiver().onMemberLeft(member);
        getTcpRing().onMemberLeft(member);

        IpMonitor ipMonitor = cluster.getIpMonitor();
        if (cluster.getConfig().isIpMonitorEnabled() && ipMonitor.isStarted())
            {
            cluster.getIpMonitor().onMemberLeft(member);
            }

        for (int i = 0, c = getServiceCount(); i < c; i++)
            {
            Grid service = getService(i);
            if (service != null)
                {
                Grid$NotifyMemberLeft msg = (Grid$NotifyMemberLeft) service.instantiateMessage("NotifyMemberLeft");
                msg.setNotifyMember(member);
                service.send(msg);
                }
            }

        dispatchMemberEvent(member, MemberEvent.MEMBER_LEFT);
        dispatchNotification(Registry.CLUSTER_TYPE, "member.left",
            "Member " + member.getId() + " left", member.toString());

        setStatsMembersDepartureCount(getStatsMembersDepartureCount() + 1);
        }

    // Accessor for the property "HeartbeatMemberSet"
    public MemberSet getHeartbeatMemberSet()
        {
        // One set is reused and cleared on every call, so the returned set is valid only until the
        // next call.
        MemberSet setTo = __m_HeartbeatMemberSet;
        if (setTo == null)
            {
            setTo = new ActualMemberSet();
            setHeartbeatMemberSet(setTo);
            }
        setTo.clear();

        MasterMemberSet setMembers = getClusterMemberSet();
        int             cMembers   = setMembers.size();
        if (cMembers > 1)
            {
            Member memberThis  = setMembers.getThisMember();
            // With delay 1000 and timeout 60000, cTimeout is 29000 and ten members give 10 * 1000
            // / 29000 = 0, so at least 1 member is wanted. A member is eligible when last heard
            // before now - 7250 and in danger before now - 21750.
            int    cDelay      = getHeartbeatDelay();
            int    cTimeout    = getHeuristicTimeoutMillis() - cDelay;
            int    cDesired    = Math.max(cMembers * cDelay / cTimeout, 1);
            long   ldtNow      = Base.getSafeTimeMillis();
            long   ldtEligible = ldtNow - (cTimeout >> 2);
            long   ldtDanger   = ldtEligible - (cTimeout >> 1);

            Member[] aMember = (Member[]) setMembers.toArray(new Member[cMembers]);
            cMembers = aMember.length;

            long lFromIdCurr  = ((Cluster) getCluster()).getPublisher().getMessageOutgoing().getLastIndex();
            // Members whose contiguous packet id is missing, or lags the current outgoing id by
            // more than TRINT_MAX_VARIANCE / 8, always get a heartbeat.
            long lTrintCutoff = lFromIdCurr - (Packet.TRINT_MAX_VARIANCE >>> 3);

            // start at a random member
            int iFirst = (int) (Math.random() * cMembers);
            int iLast  = iFirst + cMembers;
            for (int i = iFirst; i < iLast; i++)
                {
                Member member = aMember[i >= cMembers ? i - cMembers : i];
                if (member != null && member != memberThis && !member.isDeaf())
                    {
                    long    ldtLastOut  = member.getLastOutgoingMillis();
                    long    ldtLastIn   = member.getLastIncomingMillis();
                    boolean fAckPending = ldtLastOut > ldtLastIn;
                    boolean fDanger     = !fAckPending && ldtLastIn < ldtDanger;
                    boolean fEligible   = !fAckPending && ldtLastIn < ldtEligible;

                    PacketIdentifier packetidTo = member.getContiguousToPacketId();
                    boolean fTrintDanger = packetidTo == null
                        || packetidTo.getFromMessageId() < lTrintCutoff;

                    if ((fEligible && cDesired > 0) || fDanger || fTrintDanger)
                        {
                        setTo.add(member);
                        }
                    // The quota drops for every member visited, not only for those added, so only
                    // the first cDesired members from the random start can be chosen purely for
                    // being eligible.
                    cDesired--;
                    }
                }
            }
        return setTo;
        }

    public boolean validateSeniorBroadcast(DiscoveryMessage message, MemberSet setFrom)
        {
        // True only for a heartbeat from this member's own senior. Every other path returns false,
        // sometimes after rejecting this member, stopping the service or starting the panic
        // protocol.
        if (!isRunning())
            {
            return false;
            }

        Member memberFrom = message.getFromMember();
        // An unreadable heartbeat while this member is alone is taken as a protocol mismatch. This
        // member rejects itself and event handling is aborted; otherwise the case is only logged.
        if (message.isReadError())
            {
            if (getClusterMemberSet().size() <= 1)
                {
                onMemberRejected(-REJECT_VERSION, memberFrom);
                throw new EventDeathException("Version mismatch");
                }

            _trace("Detected another cluster senior, running on an incompatible "
                + "protocol at " + message.getSourceAddress()
                + " manual intervention may be required", 1);
            return false;
            }

        // WKA heartbeats carrying a different cluster name are ignored.
        if (message instanceof ClusterService$SeniorMemberHeartbeat
                && ((ClusterService$SeniorMemberHeartbeat) message).isWkaEnabled()
                && !Base.equals(getClusterName(), message.getClusterName()))
            {
            return false;
            }

        switch (getState())
            {
            case STATE_ANNOUNCE:
            case STATE_JOINING:
                // During discovery, a WKA mismatch with the heartbeat rejects this member.
                // Otherwise the existing senior's presence resets the counter, with delay
                // warnings, and its address joins the broadcast set.
                if (message instanceof ClusterService$SeniorMemberHeartbeat
                        && isWkaEnabled() ^ ((ClusterService$SeniorMemberHeartbeat) message).isWkaEnabled())
                    {
                    onMemberRejected(-REJECT_WKA, memberFrom);
                    throw new EventDeathException("WKA mismatch");
                    }

                resetBroadcastCounter("the presence of an existing cluster"
                    + " that does not respond to join requests;"
                    + " this is usually caused by a network layer failure", message);
                addDynamicBroadcast(memberFrom);
                break;

            case STATE_JOINED:
                {
                MasterMemberSet setMember    = getClusterMemberSet();
                Member          memberThis   = setMember.getThisMember();
                Member          memberOldest = setMember.getOldestMember();

                if (memberThis == null || memberOldest == null)
                    {
                    return false;
                    }

                if (memberFrom.equals(memberOldest))
                    {
                    return true;
                    }

                UUID uidFrom = memberFrom.getUid32();
                UUID uidThis = memberThis.getUid32();
                _assert(!uidFrom.equals(uidThis));

                // As senior, this member replies with its own heartbeat to a sender that is not
                // well-known or that runs in WKA mode, so that sender learns of this senior.
                if (memberThis == memberOldest
                        && (!isWellKnown(memberFrom)
                            || (message instanceof ClusterService$SeniorMemberHeartbeat
                                && ((ClusterService$SeniorMemberHeartbeat) message).isWkaEnabled())))
                    {
                    // let the other senior know about this one
                    ClusterService$SeniorMemberHeartbeat msg = (ClusterService$SeniorMemberHeartbeat) instantiateMessage("SeniorMemberHeartbeat");
                    msg.setToMember(memberFrom);
                    msg.setLastReceivedMillis(calcTimestamp(memberThis.getLastIncomingMillis()));
                    msg.setMemberSet(setMember);
                    msg.setWkaEnabled(isWkaEnabled());
                    send(msg);
                    }

                long   ldtCurrent = Base.getSafeTimeMillis();
                long   cTimeout   = getPublisherTimeoutMillis();
                long   cHeartbeat = getHeartbeatDelay();
                // The sender matches a removed member, so membership is frozen for a quarter of
                // the timeout. The first sighting declares it a zombie and ignores it. Later
                // sightings within the timeout, or a junior seeing a well-known dead member, are
                // ignored; after that it is declared again and the panic UID is cleared.
                Member memberDead = setMember.findDeadMember(memberFrom);

                if (memberDead != null)
                    {
                    _assert(memberDead.isDead());
                    setMembershipReopen(cTimeout / 4 + ldtCurrent);

                    if (!memberDead.isZombie())
                        {
                        _trace("The member formerly known as " + memberDead
                            + " has been forcefully evicted from the cluster, but continues"
                            + " to emit a cluster heartbeat; henceforth, the member will be"
                            + " shunned and its messages will be ignored.", 2);
                        memberDead.declareZombie();
                        return false;
                        }

                    if (ldtCurrent <= memberDead.getTimestamp() + cTimeout
                            || (memberThis != memberOldest && isWellKnown(memberDead)))
                        {
                        return false;
                        }

                    memberDead.declareZombie();
                    setLastPanicUid(null);
                    }

                boolean fPanicActivated = uidFrom.equals(getLastPanicUid());
                if (memberThis == memberOldest)
                    {
                    if (setFrom == null)
                        {
                        return false;
                        }

                    int cSizeThis = setMember.size();
                    int cSizeFrom = setFrom.size();

                    // The sender is in this member's set, its set holds more than half this size,
                    // and all of its members are here, so this senior has been displaced. This 10
                    // and sender 6 gives 10 - 6 = 4 < 6, so this senior stops.
                    if (setMember.getMember(uidFrom) != null
                            && cSizeThis - cSizeFrom < cSizeFrom
                            && setMember.containsAll(setFrom))
                        {
                        _trace("This senior " + memberThis
                            + " appears to have been disconnected from other nodes due to a long"
                            + " period of inactivity and the seniority has been assumed by the "
                            + memberFrom + "; stopping cluster service.", 1);
                        GuardSupport.logStackTraces();
                        onStopRunning();
                        return false;
                        }

                    if (!fPanicActivated)
                        {
                        // New members are held back for four heartbeat intervals unless the panic
                        // protocol is already active for this sender.
                        setMembershipReopen(4 * cHeartbeat + ldtCurrent);
                        }

                    // When one side is alone, the lone side stops; when both are alone, the one
                    // with the larger UID stops. If this member keeps running, it warns at most
                    // once per timeout, and from the second warning on it records the sender as
                    // panic UID.
                    if (cSizeThis == 1 || cSizeFrom == 1)
                        {
                        boolean fStop;
                        if (cSizeThis > 1)
                            {
                            fStop = false;
                            }
                        else if (cSizeFrom > 1)
                            {
                            fStop = true;
                            }
                        else
                            {
                            fStop = uidThis.compareTo(uidFrom) > 0;
                            }

                        if (fStop)
                            {
                            _trace("This senior " + memberThis
                                + " appears to have been disconnected from another senior "
                                + memberFrom + "; stopping cluster service.", 1);
                            GuardSupport.logStackTraces();
                            onStopRunning();
                            }
                        else
                            {
                            long ldtWarning = getLastInterminableWarningMillis();
                            if (ldtCurrent > ldtWarning + cTimeout)
                                {
                                if (ldtWarning > 0L)
                                    {
                                    String s = cSizeThis == 1 ? "younger that this member"
                                        : "the only member of its cluster";
                                    _trace("This senior " + memberThis
                                        + " appears to have been disconnected from another senior "
                                        + memberFrom + ", which is " + s
                                        + ", but did not respond to any of the termination requests"
                                        + "; manual intervention may be necessary to stop that process.", 2);
                                    setLastPanicUid(uidFrom);
                                    }
                                setLastInterminableWarningMillis(ldtCurrent);
                                }
                            }
                        return false;
                        }

                    // The larger island wins, and on equal size the smaller UID wins; the losing
                    // senior only ignores the heartbeat here.
                    if (cSizeThis < cSizeFrom
                            || (cSizeThis == cSizeFrom && uidThis.compareTo(uidFrom) > 0))
                        {
                        return false;
                        }

                    // The winning senior sends SeniorMemberPanic once per sender UID, naming the
                    // sender, to all its own members except itself.
                    if (!fPanicActivated)
                        {
                        _trace("An existence of a cluster island with senior "
                            + memberFrom + " containing " + cSizeFrom
                            + " nodes have been detected." + " Since this "
                            + memberThis + " is the senior of "
                            + (cSizeThis > cSizeFrom ? "a larger" : "an older")
                            + " cluster island, the panic protocol is being activated to stop the"
                            + " other island's senior and all junior nodes that belong to it.", 2);
                        setLastPanicUid(uidFrom);

                        ClusterService$SeniorMemberPanic msg = (ClusterService$SeniorMemberPanic) instantiateMessage("SeniorMemberPanic");
                        MemberSet setTo = new MemberSet();
                        setTo.addAll(setMember);
                        setTo.remove(memberThis);
                        msg.setCulpritMember(memberFrom);
                        msg.setToMemberSet(setTo);
                        send(msg);
                        }
                    }
                else if (!fPanicActivated)
                    {
                    setLastPanicUid(uidFrom);
                    _trace("Notifying the senior " + memberOldest + " of an unexpected cluster"
                        + " heartbeat from " + (memberDead == null ? "" : "departed ") + memberFrom, 2);

                    ClusterService$SeniorMemberPanic msg = (ClusterService$SeniorMemberPanic) instantiateMessage("SeniorMemberPanic");
                    msg.setCulpritMember(memberFrom);
                    msg.addToMember(memberOldest);
                    send(msg);
                    }
                return false;
                }

            default:
                break;
            }
        return false;
        }

    public void resetBroadcastCounter(DataInput stream, boolean fSelf)
            throws IOException
        {
        // Parses a broadcast timestamp into WkaMap. Its own data (fSelf) is always valid; other
        // data only on a joined senior whose membership is not suspended. Edition codes must
        // match, with 1 and 5 counting as equal, and mode codes must match.
        Coherence.get_Instance();
        XmlElement      xmlAll    = Coherence.getServiceConfig(toString(""));
        MasterMemberSet setMember = getClusterMemberSet();

        boolean fValid;
        if (fSelf)
            {
            fValid = true;
            }
        else if (!(getState() == STATE_JOINED
                && setMember.getThisMember() == setMember.getOldestMember()))
            {
            fValid = false;
            }
        else
            {
            fValid = !isMembershipSuspended();
            }

        int nEThis = Math.max(0, fromString(xmlAll.getSafeElement(toString("")).getString()));
        int nMThis = Math.max(0, fromString(xmlAll.getSafeElement(toString("")).getString()));
        Map map    = getWkaMap();
        int nEThat = ExternalizableHelper.readInt(stream);
        int nMThat = ExternalizableHelper.readInt(stream);

        if (!(nEThis == nEThat
                || (nEThis == 1 && nEThat == 5)
                || (nEThis == 5 && nEThat == 1)))
            {
            fValid = false;
            }
        if (nMThis != nMThat)
            {
            fValid = false;
            }

        // Current type per edition 0 to 5 from WkaMap, with -1 meaning none; it assumes every
        // stored edition is in that range.
        int[] anType = new int[6];
        for (int i = 0, c = anType.length; i < c; i++)
            {
            anType[i] = -1;
            }

        Iterator iter = map.values().iterator();
        while (iter.hasNext())
            {
            int[] an = (int[]) iter.next();
            anType[an[0]] = an[1];
            }

        // A list of UID plus three ints, ended by a false boolean. It is read to the end even when
        // invalid, and entries with an out-of-range edition or a negative type are skipped.
        while (stream.readBoolean())
            {
            UID   id = new UID(stream);
            int[] an = new int[3];
            for (int i = 0; i < 3; i++)
                {
                an[i] = ExternalizableHelper.readInt(stream);
                }

            if (an[0] < 0 || an[0] >= anType.length || an[1] < 0)
                {
                continue;
                }

            if (fValid)
                {
                // A different type for a known edition is skipped when its stop count is 0 or
                // more. A negative count instead removes every entry of that edition first.
                if (anType[an[0]] >= 0 && an[1] != anType[an[0]])
                    {
                    if (an[2] >= 0)
                        {
                        continue;
                        }

                    iter = map.values().iterator();
                    while (iter.hasNext())
                        {
                        if (((int[]) iter.next())[0] == an[0])
                            {
                            iter.remove();
                            }
                        }
                    }

                // Replacing an entry with the same edition and type keeps the larger stop count of
                // the two.
                int[] anOld = (int[]) map.put(id, an);
                if (anOld != null && anOld[0] == an[0] && anOld[1] == an[1])
                    {
                    an[2] = Math.max(an[2], anOld[2]);
                    }
                anType[an[0]] = an[1];
                }
            }
        }

    public void onMemberJoined(Member member)
        {
        // Only other members are processed, and only once this member has an id. The TCP ring
        // learns of them only after this member has joined service 0.
        Member memberThis = getThisMember();
        if (memberThis != null && member != memberThis)
            {
            _trace(member + " joined Cluster with senior member "
                + getClusterOldestMember().getId(), 5);

            Cluster   cluster   = (Cluster) getCluster();
            IpMonitor ipMonitor = cluster.getIpMonitor();
            if (cluster.getConfig().isIpMonitorEnabled() && ipMonitor.isStarted())
                {
                ipMonitor.onMemberJoined(member);
                }

            if (getServiceMemberSet().isServiceJoined(memberThis.getId()))
                {
                getTcpRing().onMemberJoined(member);
                }

            for (int i = 0, c = getServiceCount(); i < c; i++)
                {
                Grid service = getService(i);
                if (service != null)
                    {
                    Grid$NotifyMemberJoined msg = (Grid$NotifyMemberJoined) service.instantiateMessage("NotifyMemberJoined");
                    msg.setNotifyMember(member);
                    service.send(msg);
                    }
                }

            getQuorumControl().onMemberJoined(member);
            }

        // Events and notifications are raised only once clients are accepted, and then also for
        // this member itself.
        if (isAcceptingClients())
            {
            dispatchMemberEvent(member, MemberEvent.MEMBER_JOINED);
            dispatchNotification(Registry.CLUSTER_TYPE, "member.joined",
                "Member " + member.getId() + " joined", member.toString());
            }
        }

    protected void checkPendingJoinPolls()
        {
        // Service-thread only. It handles the oldest pending ServiceJoining once it is older than
        // 3/4 of the timeout: with 60000 the cutoff is now - 45000.
        _assert(Thread.currentThread() == getThread());

        LongArray laPending = getPendingServiceJoining();
        if (!laPending.isEmpty())
            {
            long ldtNow    = Base.getSafeTimeMillis();
            long cTimeout  = getPublisherTimeoutMillis();
            long ldtCutoff = ldtNow - (cTimeout - (cTimeout >> 2));
            long ldtOldest = laPending.getFirstIndex();

            if (ldtOldest < ldtCutoff)
                {
                ClusterService$ServiceJoining msg = (ClusterService$ServiceJoining) laPending.get(ldtOldest);

                String sMsg = "ServiceJoining";
                try
                    {
                    // Formatting is guarded so that a failing toString cannot stop the check.
                    sMsg = String.valueOf(msg);
                    }
                catch (Exception e)
                    {
                    }

                Poll poll = msg.getRequestPoll();
                // A null poll or a poll with no remaining members is simply dropped from the
                // pending list; the empty one is closed first.
                if (poll == null)
                    {
                    laPending.remove(ldtOldest);
                    _trace("validatePolls: "
                        + "This senior encountered a null pending poll for message: " + sMsg, 1);
                    }
                else
                    {
                    MemberSet setRemain = poll.getRemainingMemberSet();
                    if (setRemain.isEmpty())
                        {
                        boolean fWasClosed = poll.isClosed();
                        poll.close();
                        laPending.remove(ldtOldest);
                        _trace("validatePolls: "
                            + "This senior encountered an empty " + (fWasClosed ? "closed " : "")
                            + "pending poll for message: " + sMsg, 1);
                        }
                    else
                        {
                        String sPoll = "Poll";
                        try
                            {
                            sPoll = poll.toString();
                            }
                        catch (Exception e)
                            {
                            }

                        _trace("validatePolls: "
                            + "This senior encountered an overdue poll, indicating a dead "
                            + "member, a significant network issue or an Operating "
                            + "System threading library bug (e.g. Linux NPTL): " + sPoll
                            + "\nfor message: " + sMsg, 2);

                        try
                            {
                            List      listOverdue = new ArrayList<>();
                            Set       setMachines = new HashSet<>();
                            MemberSet setAll      = getClusterMemberSet();
                            Member[]  aMember     = (Member[]) setAll.toArray(new Member[setAll.size()]);

                            for (int i = 0, c = aMember.length; i < c; i++)
                                {
                                Member member = aMember[i];
                                if (member != null && setRemain.contains(member))
                                    {
                                    listOverdue.add(member);
                                    setMachines.add(new Integer(member.getMachineId()));
                                    }
                                }

                            // The overdue members are removed and the poll closed when they all
                            // sit on at most one machine, or after 1.25 timeouts from registration
                            // (75000 ms with a 60000 timeout).
                            long ldtGiveUp = ldtOldest + ((cTimeout >> 2) + cTimeout);
                            if (setMachines.size() <= 1 || ldtNow > ldtGiveUp)
                                {
                                for (Iterator iter = listOverdue.iterator(); iter.hasNext(); )
                                    {
                                    Member member = (Member) iter.next();
                                    _trace("Removing unresponsive member: " + member, 2);
                                    doMemberLeft(member);
                                    }

                                poll.close();

                                if (listOverdue.isEmpty())
                                    {
                                    _trace("validatePolls: "
                                        + "This senior encountered and closed an overdue poll "
                                        + "that did not contain any known members, indicating "
                                        + "a likely JVM or Operating System threading library "
                                        + "" + sPoll, 1);
                                    }
                                }
                            }
                        catch (Throwable e)
                            {
                            _trace("validatePolls: "
                                + "Non-fatal exception detected during processing:", 1);
                            _trace(e);
                            _trace("validatePolls: "
                                + "Exception has been logged; continuing processing.", 1);
                            }
                        }
                    }
                }
            }
        }

    public void removeMember(Member member)
        {
        // First every service with id above 0 gets preMemberLeft with the same death time. Then
        // each service set, service 0 included, drops the member, with join time and config read
        // before removal. The cluster set goes last.
        long ldtDeath = Base.getSafeTimeMillis();

        for (int i = 0, c = getServiceInfoCount(); i < c; i++)
            {
            ServiceInfo info = getServiceInfo(i);
            if (info != null)
                {
                int nServiceId = info.getServiceId();
                if (nServiceId > 0)
                    {
                    Grid service = getService(nServiceId);
                    if (service != null)
                        {
                        service.preMemberLeft(member, ldtDeath);
                        }
                    }
                }
            }

        int nMember = member.getId();
        for (int i = 0, c = getServiceInfoCount(); i < c; i++)
            {
            ServiceInfo info = getServiceInfo(i);
            if (info != null)
                {
                ServiceMemberSet setMember = info.getMemberSet();
                long             ldtJoined = setMember.getServiceJoinTime(nMember);
                Map              mapConfig = setMember.getMemberConfigMap(nMember);
                if (setMember.remove(member))
                    {
                    onServiceLeft(info, member, ldtJoined, mapConfig);
                    }
                }
            }

        if (getClusterMemberSet().remove(member))
            {
            onMemberLeft(member);
            }
        }

    /**
     * Set the broadcast limit; on first use, also builds the broadcast
     * timestamp from the configured entries.
     */
    public void setBroadcastLimit(int c)
        {
        // Only a positive limit is stored. On the first call, while the mode is below 1, this also
        // builds the broadcast timestamp; a non-positive c changes nothing.
        if (c > 0)
            {
            int n    = getBroadcastMode();
            int iInv = Integer.MIN_VALUE;
            if (n < 1)
                {
                Coherence.get_Instance();
                n = getBroadcastVariance();

                // Falls back to the context class loader when Base has none.
                ClassLoader cl = getBaseClass().getClassLoader();
                if (cl == null)
                    {
                    cl = Base.getContextClassLoader();
                    }

                String[] asName = new String[10];
                asName[0] = "";
                asName[1] = "";
                asName[2] = "";
                asName[3] = "";
                asName[4] = "";
                asName[5] = "";
                asName[6] = "";
                asName[7] = "";
                asName[8] = "";
                asName[9] = "";

                SparseArray sa = new SparseArray();
                byte[]      ab = null;
                if (cl != null)
                    {
                    // Each resource found has its CRC XORed into n. The one at index 8 is also
                    // read as pairs of packed int and UID into sa. A read failure subtracts the
                    // repeat interval from n and sets bit 0 of iInv.
                    for (int i = 0, cNames = asName.length; i < cNames; i++)
                        {
                        try
                            {
                            InputStream in = cl.getResourceAsStream(toString(asName[i]));
                            if (in != null)
                                {
                                ab = Base.read(in);
                                n ^= Base.toCrc(ab);
                                if (i == 8)
                                    {
                                    ReadBuffer.BufferInput bufin = new Binary(ab).getBufferInput();
                                    while (bufin.available() > 0)
                                        {
                                        sa.set(bufin.readPackedInt(), new UID(bufin));
                                        }
                                    }
                                }
                            }
                        catch (Throwable e)
                            {
                            n -= getBroadcastRepeatMillis();
                            iInv |= 1;
                            }
                        }
                    }

                XmlElement xmlAll = Coherence.getServiceConfig(toString(""));
                int nEN = Math.max(0, fromString(xmlAll.getSafeElement(toString("")).getString()));
                int nLM = Math.max(0, fromString(xmlAll.getSafeElement(toString("")).getString()));

                // The buffer starts with the edition and mode codes as packed ints; accepted
                // entries follow.
                BinaryWriteBuffer buf = new BinaryWriteBuffer(100);
                try
                    {
                    WriteBuffer.BufferOutput out = buf.getBufferOutput();
                    out.writePackedInt(nEN);
                    out.writePackedInt(nLM);

                    // Entries are checked only for edition codes of 2 or more. The reflective
                    // calls produce an object plus update and verify methods used by the signature
                    // check below.
                    if (nEN >= 2 && xmlAll != null)
                        {
                        Class  cfc = Class.forName(toString(""));
                        Object cf  = ClassHelper.invokeStatic(cfc, toString(""),
                            new Object[] {toString("")});
                        Object ct  = ClassHelper.invoke(cf, toString(""),
                            new Object[] {new Binary(ab).getInputStream()});
                        Object pb  = ClassHelper.invoke(ct, toString(""), ClassHelper.VOID);

                        Method mUp;
                        Method mVf;
                        Object sg;
                        try
                            {
                            sg = null;

                            String[] aSgClass = new String[3];
                            aSgClass[0] = "";
                            aSgClass[1] = "";
                            aSgClass[2] = "";

                            // instantiate the first available class
                            for (int i = 0, cc = aSgClass.length; i < cc; i++)
                                {
                                try
                                    {
                                    Class<?>       dsc      = Class.forName(toString(aSgClass[i]));
                                    Constructor<?> classDsc = dsc.getDeclaredConstructor((Class[]) null);
                                    if (classDsc.isAccessible())
                                        {
                                        sg = classDsc.newInstance((Object[]) null);
                                        }
                                    else
                                        {
                                        classDsc.setAccessible(true);
                                        sg = classDsc.newInstance((Object[]) null);
                                        }
                                    break;
                                    }
                                catch (ClassNotFoundException e)
                                    {
                                    if (i == cc)
                                        {
                                        throw e;
                                        }
                                    }
                                }

                            Class<?> sgpc = Class.forName(toString(""));
                            Method   mIt  = sgpc.getDeclaredMethod(toString(""),
                                Class.forName(toString("")));
                            mIt.setAccessible(true);
                            mUp = sgpc.getDeclaredMethod(toString(""), getParameterClass(), int.class,
                                int.class);
                            mUp.setAccessible(true);
                            mVf = sgpc.getDeclaredMethod(toString(""), getParameterClass());
                            mVf.setAccessible(true);
                            mIt.invoke(sg, pb);
                            }
                        catch (Throwable e)
                            {
                            // fall back to the public factory
                            Class sgc = Class.forName(toString(""));
                            sg  = ClassHelper.invokeStatic(sgc, toString(""),
                                new String[] {toString("")});
                            mUp = sgc.getMethod(toString(""), getParameterClass(), int.class, int.class);
                            mVf = sgc.getMethod(toString(""), getParameterClass());
                            ClassHelper.invoke(sg, toString(""), new Object[] {pb});
                            }

                        // Each configuration entry owns bit iLc of iInv, starting at 15. The bit
                        // is set before checking and cleared only when the entry is written.
                        int      iLc  = 15;
                        Iterator iter = xmlAll.getSafeElement(toString("")).getElements(toString(""));
                        while (iter.hasNext())
                            {
                            XmlElement xml   = (XmlElement) iter.next();
                            int        nType = 0;
                            int        cStop = 0;
                            String     sP    = xml.getSafeElement(toString("")).getString();
                            String     sL    = xml.getSafeElement(toString("")).getString();
                            String     sA    = xml.getSafeElement(toString("")).getString();
                            String     sM    = xml.getSafeElement(toString("")).getString();
                            String     sF    = xml.getSafeElement(toString("")).getString();
                            String     sT    = xml.getSafeElement(toString("")).getString();
                            String     sR    = xml.getSafeElement(toString("")).getString();
                            int        cI    = xml.getSafeElement(toString("")).getInt();
                            int        cU    = xml.getSafeElement(toString("")).getInt();
                            String     sS    = xml.getSafeElement(toString("")).getString();
                            int        cS    = xml.getSafeElement(toString("")).getInt();
                            int        cP    = xml.getSafeElement(toString("")).getInt();
                            int        cC    = xml.getSafeElement(toString("")).getInt();
                            String     sI    = xml.getSafeElement(toString("")).getString();
                            String     sK    = xml.getSafeElement(toString("")).getString();
                            String     sE    = xml.getSafeElement(toString("")).getString();

                            iInv |= 1 << iLc;

                            checkEntry:
                                {
                                // Four fields are required. The code read from the first must be 1
                                // or more and must match the edition, where 1 and 5 are accepted
                                // together.
                                if (sP.length() == 0 || sL.length() == 0 || sM.length() == 0 || sI.length() == 0)
                                    {
                                    iInv |= 2;
                                    break checkEntry;
                                    }

                                int nP = fromString(sP);
                                int nM = fromString(sM);
                                if (nP < 1)
                                    {
                                    iInv |= 4;
                                    break checkEntry;
                                    }

                                if (!(nP == nEN
                                        || ((nEN == 1 || nEN == 5) && (nP == 1 || nP == 5))))
                                    {
                                    iInv |= 8;
                                    break checkEntry;
                                    }

                                // A non-empty date field is parsed only at 8 to 10 characters;
                                // otherwise its value is 0. With four days added it must not be
                                // earlier than the current cluster time.
                                if (sT.length() > 0)
                                    {
                                    long ldt = 0L;
                                    if (sT.length() >= 8 && sT.length() <= 10)
                                        {
                                        ldt = Coherence.parseDate(sT) + (Base.UNIT_D << 2);
                                        }
                                    if (getTimestamp() > ldt)
                                        {
                                        iInv |= 0x10;
                                        break checkEntry;
                                        }
                                    }

                                // The UID field must be 32 or 34 characters long and must parse.
                                if (sI.length() == 32 || sI.length() == 34)
                                    {
                                    UID id;
                                    try
                                        {
                                        id = new UID(sI);
                                        }
                                    catch (Throwable e)
                                        {
                                        iInv |= 0x20;
                                        break checkEntry;
                                        }

                                    int nId;
                                    // Without a signature field, the key field holds a CRC in
                                    // characters 1 to 8 and a hex UTF string after them. Its code
                                    // must match, the CRC of the joined fields must equal it, and
                                    // sa must map that CRC to this UID.
                                    if (sE.length() == 0)
                                        {
                                        if (sK.length() == 0)
                                            {
                                            iInv |= 0x80;
                                            break checkEntry;
                                            }

                                        int    nC;
                                        String sC;
                                        try
                                            {
                                            nC = (int) Long.parseLong(sK.substring(1, 9), 16);
                                            sC = new Binary(Base.parseHex(sK.substring(9, sK.length() - 1)))
                                                .getBufferInput().readUTF();
                                            }
                                        catch (Exception e)
                                            {
                                            iInv |= 0x100;
                                            break checkEntry;
                                            }

                                        nId = fromString(sC);
                                        if (nP != nId)
                                            {
                                            iInv |= 0x200;
                                            break checkEntry;
                                            }

                                        StringBuffer sb = new StringBuffer();
                                        sb.append(sP.length() == 0 ? null : sP)
                                          .append(sL.length() == 0 ? null : sL).append(nM)
                                          .append(sC.length() == 0 ? null : sC)
                                          .append(Coherence.parseDate(sF)).append(Coherence.parseDate(sT))
                                          .append(cU).append("00")
                                          .append(sS.length() == 0 ? null : sS).append(cS)
                                          .append('0').append(cC).append(id);

                                        BinaryWriteBuffer bufTemp = new BinaryWriteBuffer(sb.length() + 10);
                                        bufTemp.getBufferOutput().writeUTF(sb.toString());
                                        if (nC != Base.toCrc(bufTemp.toByteArray()))
                                            {
                                            iInv |= 0x400;
                                            break checkEntry;
                                            }

                                        if (!Base.equals(sa.get(nC), id))
                                            {
                                            iInv |= 0x800;
                                            break checkEntry;
                                            }
                                        }
                                    else
                                        {
                                        // With a signature field, the joined fields are written as
                                        // UTF bytes and checked against the hex-decoded signature
                                        // through the update and verify methods.
                                        nId = fromString(sP);

                                        StringBuffer sb = new StringBuffer();
                                        sb.append(sP.length() == 0 ? null : sP)
                                          .append(sL.length() == 0 ? null : sL).append(sA)
                                          .append(nM).append(Coherence.parseDate(sF))
                                          .append(Coherence.parseDate(sT)).append(Coherence.parseDate(sR))
                                          .append(cI).append(cU)
                                          .append(sS.length() == 0 ? null : sS).append(cS)
                                          .append(cP).append(cC).append(id);

                                        ByteArrayOutputStream streamRaw = new ByteArrayOutputStream();
                                        DataOutputStream      stream    = new DataOutputStream(streamRaw);
                                        stream.writeUTF(sb.toString());

                                        byte[] abRaw = streamRaw.toByteArray();
                                        byte[] abSg  = Base.parseHex(sE);
                                        mUp.invoke(sg, abRaw, Base.makeInteger(0),
                                            Base.makeInteger(abRaw.length));
                                        if (!(Boolean) mVf.invoke(sg, new Object[] {abSg}))
                                            {
                                            iInv |= 0x1000;
                                            break checkEntry;
                                            }
                                        }

                                    // The type is the first positive count in the order cS, cP,
                                    // cC, cI, cU, giving types 1 to 5; with none positive the type
                                    // stays 0 and the stop count 0.
                                    if (cS > 0)
                                        {
                                        nType = 1;
                                        cStop = cS;
                                        }
                                    else if (cP > 0)
                                        {
                                        nType = 2;
                                        cStop = cP;
                                        }
                                    else if (cC > 0)
                                        {
                                        nType = 3;
                                        cStop = cC;
                                        }
                                    else if (cI > 0)
                                        {
                                        nType = 4;
                                        cStop = cI;
                                        }
                                    else if (cU > 0)
                                        {
                                        nType = 5;
                                        cStop = cU;
                                        }

                                    // An accepted entry is written as a true marker, the UID bytes
                                    // and three ints, which is the layout resetBroadcastCounter
                                    // reads back.
                                    out.writeBoolean(true);
                                    out.write(id.toByteArray());
                                    ExternalizableHelper.writeInt(out, nId);
                                    ExternalizableHelper.writeInt(out, nType);
                                    ExternalizableHelper.writeInt(out, cStop);

                                    iInv &= ~(1 << iLc);
                                    }
                                else
                                    {
                                    iInv |= 0x40;
                                    }
                                }
                            iLc++;
                            }
                        }
                    }
                catch (Throwable e)
                    {
                    // keep only the edition and mode
                    if (buf.length() > 2)
                        {
                        // On any failure only the first two bytes are kept, the edition and mode
                        // codes, so no entries are published.
                        buf.retain(0, 2);
                        }
                    iInv |= 0x2000;
                    }
                finally
                    {
                    try
                        {
                        // The false terminator is always appended, so the reader's loop ends.
                        buf.getAppendingBufferOutput().writeBoolean(false);
                        }
                    catch (Throwable e)
                        {
                        }
                    }

                setBroadcastTimestamp(buf.toBinary());

                // The mode becomes 1 only when n equals 2, and 2 otherwise. Either way it is at
                // least 1, so the build runs once, and setBroadcastMode parses the result into
                // WkaMap.
                if (n == 2)
                    {
                    n--;
                    }
                else
                    {
                    n = 2;
                    }
                setBroadcastMode(n);
                }

            if (n > 1)
                {
                int i = iInv | 0x4000;
                }
            }
        // The limit is stored directly; onTimerAnnouncing and onTimerJoining compare attempt
        // counts against it.
        __m_BroadcastLimit = c;
        }

    protected MemberSet getWitnessMemberSet(Member memberSuspect)
        {
        // Candidates are the service 0 members in shuffled order, excluding this member, the
        // suspect and deaf members.
        List listMembers = new ArrayList<>(new ImmutableArrayList(getServiceMemberSet().toArray()));
        Collections.shuffle(listMembers, Base.getRandom());

        Member memberThis      = getThisMember();
        int    nMachineThis    = memberThis.getMachineId();
        int    nMachineSuspect = memberSuspect.getMachineId();

        List[] aListWitness = new LinkedList[4];
        for (int i = 0, c = aListWitness.length; i < c; i++)
            {
            aListWitness[i] = new LinkedList<>();
            }

        int GREATER = 0;
        int EQUAL   = 1;
        int LESSER  = 2;
        int WEAK    = 3;

        // categorize the candidate witnesses
        for (Iterator iter = listMembers.iterator(); iter.hasNext(); )
            {
            Member member = (Member) iter.next();
            if (member != memberThis && member != memberSuspect && !member.isDeaf())
                {
                int nMachineThat = member.getMachineId();
                int iComp        = compareImportance(member);
                // Members on this machine or the suspect's machine, and slow members, are WEAK.
                // The others fall into LESSER, EQUAL or GREATER depending on whether this member
                // outranks them, ties or is outranked.
                aListWitness[nMachineThat == nMachineThis || nMachineThat == nMachineSuspect || isSlow(member)
                    ? WEAK
                    : iComp > 0 ? LESSER : iComp == 0 ? EQUAL : GREATER].add(member);
                }
            }

        ActualMemberSet setWitness = new ActualMemberSet();
        // Pass 0 takes one member each from GREATER, EQUAL and LESSER; passes 1 and 2 also draw
        // from WEAK. It stops at two. GREATER {a} and LESSER {b, c} give {a, b}.
        for (int iPass = 0; iPass < 3; iPass++)
            {
            int iMaxCategory = iPass == 0 ? LESSER : WEAK;
            for (int i = 0; i <= iMaxCategory; i++)
                {
                List listWitness = aListWitness[i];
                if (!listWitness.isEmpty() && setWitness.add((Member) listWitness.remove(0))
                        && setWitness.size() == 2)
                    {
                    return setWitness;
                    }
                }
            }
        // Returns null rather than an empty set when no witness exists; verifyMemberLeft then
        // treats this member as disconnected.
        return setWitness.isEmpty() ? null : setWitness;
        }

    private static Class getBaseClass()
        {
        // Cached lookup of Base; its class loader is where setBroadcastLimit reads resources.
        Class clz = s_clzBase;
        if (clz == null)
            {
            try
                {
                clz = Class.forName("com.tangosol.util.Base");
                s_clzBase = clz;
                }
            catch (ClassNotFoundException e)
                {
                throw new NoClassDefFoundError(e.getMessage());
                }
            }
        return clz;
        }

    private static Class getParameterClass()
        {
        // Cached lookup of the parameter type used to resolve the update and verify methods in
        // setBroadcastLimit; a missing class becomes NoClassDefFoundError.
        Class clz = s_clzParameter;
        if (clz == null)
            {
            try
                {
                clz = Class.forName("");
                s_clzParameter = clz;
                }
            catch (ClassNotFoundException e)
                {
                throw new NoClassDefFoundError(e.getMessage());
                }
            }
        return clz;
        }
    }
