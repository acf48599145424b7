package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Cluster$DefaultFailurePolicy;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.MemberSet;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.coherence.component.net.PacketBufferPool;
import com.tangosol.coherence.component.net.Poll;
import com.tangosol.coherence.component.net.RequestContext;
import com.tangosol.coherence.component.net.memberSet.actualMemberSet.MasterMemberSet;
import com.tangosol.coherence.component.net.memberSet.actualMemberSet.ServiceMemberSet;
import com.tangosol.coherence.component.net.message.RequestMessage;
import com.tangosol.coherence.component.net.packet.MessagePacket;
import com.tangosol.coherence.component.net.requestContext.IdempotentContext;
import com.tangosol.coherence.component.util.Queue;
import com.tangosol.coherence.component.util.ServiceConfig$Map;
import com.tangosol.coherence.component.util.daemon.QueueProcessor$Queue;
import com.tangosol.coherence.component.util.daemon.queueProcessor.Service;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.ClusterService;
import com.tangosol.coherence.component.util.queue.concurrentQueue.DualQueue;
import com.tangosol.io.MultiBufferReadBuffer;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WrapperBufferInput;
import com.tangosol.io.WrapperBufferOutput;
import com.tangosol.io.WrapperDataInputStream;
import com.tangosol.io.WrapperDataOutputStream;
import com.tangosol.io.WrapperStreamFactory;
import com.tangosol.io.WriteBuffer;
import com.tangosol.license.LicenseException;
import com.tangosol.net.ActionPolicy;
import com.tangosol.net.Cluster;
import com.tangosol.net.GuardSupport;
import com.tangosol.net.Guardable;
import com.tangosol.net.Guardian;
import com.tangosol.net.MemberEvent;
import com.tangosol.net.MemberListener;
import com.tangosol.net.PriorityTask;
import com.tangosol.net.RequestTimeoutException;
import com.tangosol.net.ServiceFailurePolicy;
import com.tangosol.net.ServiceInfo;
import com.tangosol.net.internal.ProtocolAwareStream;
import com.tangosol.net.management.Registry;
import com.tangosol.run.component.EventDeathException;
import com.tangosol.run.xml.SimpleElement;
import com.tangosol.run.xml.XmlElement;
import com.tangosol.run.xml.XmlHelper;
import com.tangosol.util.AtomicCounter;
import com.tangosol.util.Base;
import com.tangosol.util.ListMap;
import com.tangosol.util.Listeners;
import com.tangosol.util.LongArray;
import com.tangosol.util.ObservableMap;
import com.tangosol.util.WrapperException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Base component for the services that run on the cluster grid.
 */
@SuppressWarnings("all")
public abstract class Grid
        extends    Service
        implements com.tangosol.net.Service
    {
    // ----- fields -----

    /**
     * Service configuration Map id.
     */
    public static final int CONFIG_MAP_SERVICE = 1;

    /**
     * Offset added to a message type to obtain its slot in the MessageClass
     * array, so that negative message types can be stored.
     */
    public static final int MESSAGE_OFFSET = 32;

    /**
     * Adjustment constant for adjustWaitTime(): use the cluster time.
     */
    public static final long TIME_CLUSTER = -3;

    /**
     * Adjustment constant for adjustWaitTime(): use the safe time.
     */
    public static final long TIME_SAFE = -2;

    /**
     * Adjustment constant for adjustWaitTime(): use the system time.
     */
    public static final long TIME_SYSTEM = -1;

    private static ListMap __mapChildren;
    private boolean __m_AcceptingOthers;
    private ActionPolicy __m_ActionPolicy;
    private transient Cluster __m_Cluster;
    private MasterMemberSet __m_ClusterMemberSet;
    private Listeners __m_MemberListeners;
    private Class[] __m_MessageClass;
    private Map __m_MessageClassMap;
    private PacketBufferPool __m_PacketAllocator;
    private transient LongArray __m_PendingRequestInfo;
    private Grid$PollArray __m_PollArray;
    private Queue __m_QueueDeferred;
    private long __m_RequestTimeout;
    private transient AtomicCounter __m_SUIDCounter;
    private Queue __m_SendQueue;
    private Grid$ServiceConfig$Map __m_ServiceConfigMap;
    private ServiceFailurePolicy __m_ServiceFailurePolicy;
    private int __m_ServiceId;
    private ServiceMemberSet __m_ServiceMemberSet;
    private transient long __m_StatsPollCount;
    private transient long __m_StatsPollDuration;
    private transient long __m_StatsPollMaxDuration;
    private transient volatile long __m_StatsTimeoutCount;
    private Object __m_UserContext;
    private List __m_WrapperStreamFactoryAllList;
    private List __m_WrapperStreamFactoryList;

    // Constructors

    /**
     * Grid service.
     */
    public Grid(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, false);
        }

    static
        {
        __initStatic();
        }

    // Initializing the static fields
    private static void __initStatic()
        {
        __mapChildren  = new ListMap();
        __mapChildren.put("Acknowledgement", Grid$Acknowledgement.get_CLASS());
        __mapChildren.put("ConfigRequest", Grid$ConfigRequest.get_CLASS());
        __mapChildren.put("ConfigResponse", Grid$ConfigResponse.get_CLASS());
        __mapChildren.put("ConfigSync", Grid$ConfigSync.get_CLASS());
        __mapChildren.put("ConfigUpdate", Grid$ConfigUpdate.get_CLASS());
        __mapChildren.put("DispatchEvent", Grid$DispatchEvent.get_CLASS());
        __mapChildren.put("DispatchNotification", Grid$DispatchNotification.get_CLASS());
        __mapChildren.put("MemberConfigUpdate", Grid$MemberConfigUpdate.get_CLASS());
        __mapChildren.put("MemberWelcome", Grid$MemberWelcome.get_CLASS());
        __mapChildren.put("MemberWelcomeRequest", Grid$MemberWelcomeRequest.get_CLASS());
        __mapChildren.put("NotifyMemberJoined", Grid$NotifyMemberJoined.get_CLASS());
        __mapChildren.put("NotifyMemberLeaving", Grid$NotifyMemberLeaving.get_CLASS());
        __mapChildren.put("NotifyMemberLeft", Grid$NotifyMemberLeft.get_CLASS());
        __mapChildren.put("NotifyMessageReceipt", Grid$NotifyMessageReceipt.get_CLASS());
        __mapChildren.put("NotifyPollClosed", Grid$NotifyPollClosed.get_CLASS());
        __mapChildren.put("NotifyServiceAnnounced", Grid$NotifyServiceAnnounced.get_CLASS());
        __mapChildren.put("NotifyServiceJoined", Grid$NotifyServiceJoined.get_CLASS());
        __mapChildren.put("NotifyServiceJoining", Grid$NotifyServiceJoining.get_CLASS());
        __mapChildren.put("NotifyServiceLeaving", Grid$NotifyServiceLeaving.get_CLASS());
        __mapChildren.put("NotifyServiceLeft", Grid$NotifyServiceLeft.get_CLASS());
        __mapChildren.put("NotifyShutdown", Grid$NotifyShutdown.get_CLASS());
        __mapChildren.put("NotifyStartup", Grid$NotifyStartup.get_CLASS());
        __mapChildren.put("ProtocolContext", Grid$ProtocolContext.get_CLASS());
        __mapChildren.put("Queue", QueueProcessor$Queue.get_CLASS());
        __mapChildren.put("Response", Grid$Response.get_CLASS());
        __mapChildren.put("WrapperGuardable", Grid$WrapperGuardable.get_CLASS());
        }

    private void closeInput(ReadBuffer.BufferInput input)
               throws java.io.IOException
        {
        input.close();
        }

    /**
     * Return the lowest SUID of the specified member.
     */
    public static long getBaseSUID(int nMember)
        {
        // The member id is shifted into the top 16 bits with the low 48 bits zero. Member 1 gives
        // 0x0001000000000000, the lowest SUID that member can own.
        return ((long) nMember << 48);  // SUID: <Member:16><Int:48>
        }

    /**
     * Helper method to extract the base SUID from a SUID.
     */
    public static long getBaseSUID(long lSUID)
        {
        return (lSUID & 0xFFFF000000000000L);  // SUID: <Member:16><Int:48>
        }

    /**
     * Helper method to extract the member id from a SUID.
     */
    public static int getMemberId(long lSUID)
        {
        // The unsigned shift keeps the top 16 bits as a value from 0 to 65535, even when the sign
        // bit of the SUID is set.
        return (int) (lSUID >>> 48);  // SUID: <Member:16><Int:48>
        }

    /**
     * Getter for property MessageClass.<p>
    * Indexed by the message type plus MESSAGE_OFFSET.
     */
    private Class[] getMessageClass()
        {
        return __m_MessageClass;
        }

    /**
     * Getter for property QueueDeferred.<p>
    * This is the internal Queue that is used to maintain received requests
    * that will be executed once the service accepts other members.
     */
    private com.tangosol.coherence.component.util.Queue getQueueDeferred()
        {
        return __m_QueueDeferred;
        }

    private final Component get_Module()
        {
        return this;
        }

    /**
     * Helper method to facilitate removal of a range of Member-wide SUID-
     * keyed objects from a LongArray.
     */
    public static List removeSUIDRange(com.tangosol.util.LongArray array, int nMember, boolean fValues)
        {
        // The upper bound is the base of the next member id, so removeSUIDRange, which excludes
        // its upper bound, removes exactly this member's 48-bit range. Member 2, for example,
        // covers [0x0002000000000000, 0x0003000000000000).
        return removeSUIDRange(array, getBaseSUID(nMember), getBaseSUID(nMember+1), fValues);
        }

    /**
     * Setter for property MemberListeners.<p>
    * The Listeners to dispatch to.
     */
    private void setMemberListeners(Listeners listeners)
        {
        __m_MemberListeners = listeners;
        }

    /**
     * Setter for property MessageClass.<p>
    * Indexed by the message type plus MESSAGE_OFFSET.
     */
    private void setMessageClass(Class[] clz)
        {
        __m_MessageClass = clz;
        }

    /**
     * Setter for property QueueDeferred.<p>
    * This is the internal Queue that is used to maintain received requests
    * that will be executed once the service accepts other members.
     */
    private void setQueueDeferred(com.tangosol.coherence.component.util.Queue queue)
        {
        __m_QueueDeferred = queue;
        }

    // Accessor for the property "AcceptingOthers"
    /**
     * Setter for property AcceptingOthers.<p>
    * Specifies whether this service member is accepting other members' peer-
    * to-peer requests.
     */
    protected void setAcceptingOthers(boolean fAccepting)
        {
        // mark / unmark ourselves as "fully initialized" and accepting others
        boolean fWasAccepting = isAcceptingOthers();
        
        __m_AcceptingOthers = fAccepting;
        
        if (is_Constructed())
            {
            // The joined notification goes out only on a change from false to true, and only once
            // the component is fully constructed.
            if (fAccepting && !fWasAccepting)
                {
                notifyServiceJoined();
                }
        
            Object oLock = getLock();
            // The notification wakes a thread waiting on the service lock for the accepting state
            // to change.
            synchronized (oLock)
                {
                oLock.notify();
                }
            }
        }

    // Accessor for the property "Cluster"
    /**
     * Setter for property Cluster.<p>
    * The Cluster.
     */
    public void setCluster(com.tangosol.net.Cluster cluster)
        {
        Component._assert(getCluster() == null);
        
        __m_Cluster = (cluster);
        }

    // Accessor for the property "ClusterMemberSet"
    /**
     * Setter for property ClusterMemberSet.<p>
    * The MemberSet in the cluster.
     */
    public void setClusterMemberSet(MasterMemberSet setMember)
        {
        Component._assert(!isStarted());
        
        __m_ClusterMemberSet = (setMember);
        }

    /**
     * Setter for property MessageClassMap.<p>
    * The key is the name of the Message, simulating inner class names.
     */
    protected void setMessageClassMap(Map map)
        {
        __m_MessageClassMap = map;
        }

    // Accessor for the property "PacketAllocator"
    /**
     * Setter for property PacketAllocator.<p>
    * The pool that packet buffers are released to.
     */
    public void setPacketAllocator(PacketBufferPool allocator)
        {
        __m_PacketAllocator = allocator;
        }

    // Accessor for the property "PendingRequestInfo"
    /**
     * Setter for property PendingRequestInfo.<p>
    * Specifies the state of the requests sent by the local Service to remote
    * Services. The "from member" ids are encoded in the SUID.
     */
    protected void setPendingRequestInfo(com.tangosol.util.LongArray laPending)
        {
        __m_PendingRequestInfo = laPending;
        }

    // Accessor for the property "PollArray"
    /**
     * Setter for property PollArray.<p>
    * Used to temporary hold the references to the open polls indexed by the
    * poll id.
     */
    protected void setPollArray(Grid$PollArray waPoll)
        {
        __m_PollArray = (waPoll);
        }

    // Accessor for the property "RequestTimeout"
    /**
     * Setter for property RequestTimeout.<p>
    * Specifies how long it can take to perform a request before timeout
    * occurs. A value of zero indicates no timeout.
     */
    public void setRequestTimeout(long cMillis)
        {
        __m_RequestTimeout = (cMillis);
        }

    // Accessor for the property "SUIDCounter"
    /**
     * Setter for property SUIDCounter.<p>
    * The counter the SUIDs are drawn from.
     */
    protected void setSUIDCounter(com.tangosol.util.AtomicCounter counter)
        {
        __m_SUIDCounter = (counter);
        }

    // Accessor for the property "SendQueue"
    /**
     * Setter for property SendQueue.<p>
    * The internal Queue to which outgoing Messages are dispatched.
     */
    public void setSendQueue(com.tangosol.coherence.component.util.Queue queue)
        {
        Component._assert(!isStarted());
        
        __m_SendQueue = (queue);
        }

    // Accessor for the property "ServiceConfigMap"
    /**
     * Setter for property ServiceConfigMap.<p>
    * The service configuration map.
     */
    protected void setServiceConfigMap(Grid$ServiceConfig$Map map)
        {
        __m_ServiceConfigMap = (map);
        }

    // Accessor for the property "ServiceFailurePolicy"
    /**
     * Setter for property ServiceFailurePolicy.<p>
    * Determines how the cluster will react to any Service abnormal
    * termination.
     */
    public void setServiceFailurePolicy(ServiceFailurePolicy policy)
        {
        __m_ServiceFailurePolicy = policy;
        }

    // Accessor for the property "ServiceId"
    /**
     * Setter for property ServiceId.<p>
    * The id of the service within the cluster.
     */
    public void setServiceId(int nId)
        {
        Component._assert(!isStarted());
        
        __m_ServiceId = (nId);
        }

    // Accessor for the property "ServiceMemberSet"
    /**
     * Setter for property ServiceMemberSet.<p>
    * The MemberSet in the service.
     */
    public void setServiceMemberSet(ServiceMemberSet setMember)
        {
        Component._assert(!isStarted());
        
        __m_ServiceMemberSet = (setMember);
        }

    // Accessor for the property "StatsPollCount"
    /**
     * Setter for property StatsPollCount.<p>
    * The total number of closed polls since the statistics were reset.
     */
    protected void setStatsPollCount(long cPolls)
        {
        __m_StatsPollCount = (cPolls);
        }

    // Accessor for the property "StatsPollDuration"
    /**
     * Setter for property StatsPollDuration.<p>
    * The total time between the creation and the closing of the polls.
     */
    protected void setStatsPollDuration(long cMillis)
        {
        __m_StatsPollDuration = (cMillis);
        }

    // Accessor for the property "StatsPollMaxDuration"
    /**
     * Setter for property StatsPollMaxDuration.<p>
    * The maximum duration of a single poll.
     */
    protected void setStatsPollMaxDuration(long cMillis)
        {
        __m_StatsPollMaxDuration = (cMillis);
        }

    // Accessor for the property "StatsTimeoutCount"
    /**
     * Setter for property StatsTimeoutCount.<p>
    * The total number of timed-out requests since the statistics were
    * reset.
     */
    protected void setStatsTimeoutCount(long cRequests)
        {
        __m_StatsTimeoutCount = (cRequests);
        }

    // Accessor for the property "UserContext"
    /**
     * Setter for property UserContext.<p>
    * The user context.
     */
    public void setUserContext(Object oCtx)
        {
        __m_UserContext = (oCtx);
        }

    // Accessor for the property "WrapperStreamFactoryAllList"
    /**
     * Setter for property WrapperStreamFactoryAllList.<p>
    * Setter for all WrapperStreamFactory list. May be null.
     */
    public void setWrapperStreamFactoryAllList(java.util.List listAll)
        {
        __m_WrapperStreamFactoryAllList = (listAll);
        }

    // Accessor for the property "WrapperStreamFactoryList"
    /**
     * Setter for property WrapperStreamFactoryList.<p>
    * Setter for internal use service WrapperStreamFactory list. May be null.
     */
    public void setWrapperStreamFactoryList(java.util.List list)
        {
        Component._assert(!isStarted());
        
        __m_WrapperStreamFactoryList = (list);
        }

    public void addMemberListener(MemberListener listener)
        {
        ensureEventDispatcher();
        getMemberListeners().add(listener);
        }

    /**
     * Flush the send queue and, when called from a thread other than the
     * service thread, the service queue as well.
     */
    public void flushSend()
        {
        getSendQueue().flush();
        // The service queue is flushed only from other threads. The service thread is itself the
        // consumer of that queue.
        boolean fSelf = getThread() == Thread.currentThread();
        if (!fSelf)
            {
            getQueue().flush();
            }
        }

    // Accessor for the property "ActionPolicy"
    /**
     * Getter for property ActionPolicy.<p>
    * A policy that will be consulted for any action decisions.
     */
    public ActionPolicy getActionPolicy()
        {
        return __m_ActionPolicy;
        }

    public Cluster getCluster()
        {
        return __m_Cluster;
        }

    // Accessor for the property "ClusterMemberSet"
    /**
     * Getter for property ClusterMemberSet.<p>
    * The MemberSet in the cluster.
     */
    public MasterMemberSet getClusterMemberSet()
        {
        return __m_ClusterMemberSet;
        }

    /**
     * Return the Cluster "oldest" Member.
     */
    public Member getClusterOldestMember()
        {
        return getClusterMemberSet().getOldestMember();
        }

    // Accessor for the property "ClusterTime"
    /**
     * Getter for property ClusterTime.<p>
    * The cluster time.
     */
    public long getClusterTime()
        {
        return getCluster().getTimeMillis();
        }

    public ServiceConfig$Map getConfigMap(int nMapType)
        {
        if (nMapType != CONFIG_MAP_SERVICE)
            {
            throw new IllegalArgumentException();
            }
        
        return getServiceConfigMap();
        }

    // Accessor for the property "Description"
    /**
     * Getter for property Description.<p>
    * Service description including the service id, version and the oldest
    * member id.
     */
    public String getDescription()
        {
        StringBuffer sb = new StringBuffer();
        sb.append("Id=").append(getServiceId()).append(", Version=")
          .append(getServiceVersion());
        if (isRunning() && getServiceOldestMember() != null)
            {
            sb.append(", OldestMemberId=").append(getServiceOldestMember().getId());
            }
        return sb.toString();
        }

    // Accessor for the property "Info"
    /**
     * Getter for property Info.<p>
    * A ServiceInfo object that describes the service's current state.
     */
    public ServiceInfo getInfo()
        {
        return getCluster().getServiceInfo(getServiceName()); 
        }

    // Accessor for the property "MemberListeners"
    /**
     * Getter for property MemberListeners.<p>
    * The Listeners to dispatch to.
     */
    public Listeners getMemberListeners()
        {
        return __m_MemberListeners;
        }

    /**
     * Return the class of the Message registered under the specified name.
     */
    public Class getMessageClass(String sMsgName)
        {
        return (Class) getMessageClassMap().get(sMsgName);
        }

    /**
     * Getter for property MessageClassMap.<p>
    * The key is the name of the Message, simulating inner class names.
     */
    public Map getMessageClassMap()
        {
        return __m_MessageClassMap;
        }

    /**
     * Return the SUID of the oldest pending request registered by this
     * member, or -1 if there is none.
     */
    public long getOldestPendingRequestSUID()
        {
        return calculateOldestSUID(getPendingRequestInfo(), getThisMember().getId());
        }

    // Accessor for the property "PacketAllocator"
    /**
     * Getter for property PacketAllocator.<p>
    * The pool that packet buffers are released to.
     */
    public PacketBufferPool getPacketAllocator()
        {
        return __m_PacketAllocator;
        }

    /**
     * Getter for property PendingRequestInfo.<p>
    * Specifies the state of the requests sent by the local Service to remote
    * Services. The "from member" ids are encoded in the SUID.
     */
    public com.tangosol.util.LongArray getPendingRequestInfo()
        {
        return __m_PendingRequestInfo;
        }

    // Accessor for the property "PollArray"
    /**
     * Getter for property PollArray.<p>
    * Used to temporary hold the references to the open polls indexed by the
    * poll id.
     */
    public Grid$PollArray getPollArray()
        {
        return __m_PollArray;
        }

    /**
     * Create the ProtocolContext for the specified Message.
     */
    public com.tangosol.net.internal.ProtocolAwareStream.ProtocolContext getProtocolContext(Message msg)
        {
        Grid$ProtocolContext context = new Grid$ProtocolContext();
        
        context.setMessage(msg);
        
        return context;
        }

    // Accessor for the property "RequestTimeout"
    /**
     * Getter for property RequestTimeout.<p>
    * Specifies how long it can take to perform a request before timeout
    * occurs. A value of zero indicates no timeout.
     */
    public long getRequestTimeout()
        {
        return __m_RequestTimeout;
        }

    /**
     * Return the next SUID for the local Service. 
     */
    public long getSUID()
        {
        AtomicCounter counter = getSUIDCounter();
        
        return counter.increment(1L);
        }

    // Accessor for the property "SUIDCounter"
    /**
     * Getter for property SUIDCounter.<p>
    * The counter the SUIDs are drawn from.
     */
    protected com.tangosol.util.AtomicCounter getSUIDCounter()
        {
        return __m_SUIDCounter;
        }

    /**
     * Get the send queue.
     */
    public com.tangosol.coherence.component.util.Queue getSendQueue()
        {
        return __m_SendQueue;
        }

    // Accessor for the property "ServiceConfigMap"
    /**
     * Getter for property ServiceConfigMap.<p>
    * The service configuration map.
     */
    public Grid$ServiceConfig$Map getServiceConfigMap()
        {
        Grid$ServiceConfig$Map map = __m_ServiceConfigMap;
        if (map == null)
            {
            Grid$ServiceConfig svcConfig = (Grid$ServiceConfig) _findChild("ServiceConfig");
            map = (Grid$ServiceConfig$Map) svcConfig.getMap();
            setServiceConfigMap(map);
            }
        return map;
        }

    /**
     * Getter for property ServiceFailurePolicy.<p>
    * Determines how the cluster will react to any Service abnormal
    * termination.
     */
    public ServiceFailurePolicy getServiceFailurePolicy()
        {
        return __m_ServiceFailurePolicy;
        }

    /**
     * Getter for property ServiceId.<p>
    * The id of the service within the cluster.
     */
    public int getServiceId()
        {
        return __m_ServiceId;
        }

    // Accessor for the property "ServiceJoinTime"
    /**
     * Getter for property ServiceJoinTime.<p>
    * The time that this member joined the service.
     */
    public long getServiceJoinTime()
        {
        return getServiceMemberSet().getServiceJoinTime(getThisMember().getId());
        }

    /**
     * Getter for property ServiceMemberSet.<p>
    * The MemberSet in the service.
     */
    public ServiceMemberSet getServiceMemberSet()
        {
        return __m_ServiceMemberSet;
        }

    /**
     * Return the Service "oldest" Member.
     */
    public Member getServiceOldestMember()
        {
        return getServiceMemberSet().getOldestMember();
        }

    // Accessor for the property "ServiceType"
    /**
     * Getter for property ServiceType.<p>
    * The type of the service; null by default.
     */
    public String getServiceType()
        {
        return null;
        }

    // Accessor for the property "ServiceVersion"
    /**
     * Getter for property ServiceVersion.<p>
    * The version of the service; null by default.
     */
    public String getServiceVersion()
        {
        return null;
        }

    // Accessor for the property "StatsPollCount"
    /**
     * Getter for property StatsPollCount.<p>
    * The total number of closed polls since the statistics were reset.
     */
    public long getStatsPollCount()
        {
        return __m_StatsPollCount;
        }

    // Accessor for the property "StatsPollDuration"
    /**
     * Getter for property StatsPollDuration.<p>
    * The total time between the creation and the closing of the polls.
     */
    public long getStatsPollDuration()
        {
        return __m_StatsPollDuration;
        }

    // Accessor for the property "StatsPollMaxDuration"
    /**
     * Getter for property StatsPollMaxDuration.<p>
    * The maximum duration of a single poll.
     */
    public long getStatsPollMaxDuration()
        {
        return __m_StatsPollMaxDuration;
        }

    // Accessor for the property "StatsTimeoutCount"
    /**
     * Getter for property StatsTimeoutCount.<p>
    * The total number of timed-out requests since the statistics were
    * reset.
     */
    public long getStatsTimeoutCount()
        {
        return __m_StatsTimeoutCount;
        }

    // Accessor for the property "ThreadName"
    /**
     * Getter for property ThreadName.<p>
    * The name of the service Thread.
     */
    public String getThreadName()
        {
        String sType = getServiceType();
        String sName = getServiceName();
        // When the type equals the name the thread is named once. Otherwise it is named
        // "type:name". A null type never equals the name.
        return sName.equals(sType)
                ? sName
                : new StringBuffer().append(sType).append(':').append(sName).toString();
        }

    // Accessor for the property "UserContext"
    /**
     * Getter for property UserContext.<p>
    * The user context.
     */
    public Object getUserContext()
        {
        return __m_UserContext;
        }

    // Accessor for the property "WrapperStreamFactoryAllList"
    /**
     * Getter for property WrapperStreamFactoryAllList.<p>
    * Getter for all WrapperStreamFactory list. May be null.
     */
    public java.util.List getWrapperStreamFactoryAllList()
        {
        return __m_WrapperStreamFactoryAllList;
        }

    // Accessor for the property "WrapperStreamFactoryList"
    /**
     * Getter for property WrapperStreamFactoryList.<p>
    * Getter for internal use service WrapperStreamFactory list. May be null.
     */
    public java.util.List getWrapperStreamFactoryList()
        {
        return __m_WrapperStreamFactoryList;
        }

    /**
     * Getter for property ChildClasses.<p>
    * A ListMap of children, where the key is a String and the value is a
    * Class object.
     */
    protected Map get_ChildClasses()
        {
        return __mapChildren;
        }

    /**
     * Factory pattern: Instantiate a WrapperGuardable
     * for child Guardables.
     */
    public Grid$WrapperGuardable instantiateWrapperGuardable(Guardable guardable)
        {
        Grid$WrapperGuardable wrapper = (Grid$WrapperGuardable) _newChild("WrapperGuardable");
        wrapper.setGuardable(guardable);
        
        return wrapper;
        }

    // Accessor for the property "AcceptingOthers"
    /**
     * Getter for property AcceptingOthers.<p>
    * Specifies whether this service member is accepting other members' peer-
    * to-peer requests.
     */
    public boolean isAcceptingOthers()
        {
        return __m_AcceptingOthers;
        }

    /**
     * Determine whether the current thread belongs to the thread group of
     * the service thread (strict), or to that group or any of its
     * subgroups (non-strict).
     */
    public boolean isClusterThread(boolean fStrict)
        {
        Thread threadService = getThread();
        if (threadService == null)
            {
            return false;
            }
        else
            {
            ThreadGroup groupCluster = threadService.getThreadGroup();
            ThreadGroup groupThis    = Thread.currentThread().getThreadGroup();
            return fStrict
                    ? groupCluster == groupThis
                    : groupCluster.parentOf(groupThis);
            }
        }

    /**
     * Return true if any WrapperStreamFactory list is configured.
     */
    public boolean isProtocolFiltered()
        {
        return getWrapperStreamFactoryAllList() != null ||
               getWrapperStreamFactoryList() != null;
        }

    /**
     * Event - an exception was thrown while reading the specified Message.
     * 
     * @return false, indicating that the Message should be ignored
     */
    protected boolean onMessageReadException(Throwable e, Message msg)
        {
        if (e instanceof SecurityException)
            {
            _trace("SecurityException received while reading " + msg + "\n"
                + Component.getStackTrace(e), 1);
            }
        else
            {
            _trace("An exception (" + e.getClass().getName() +
                ") occurred reading Message " + msg.get_Name() + " Type=" +
                msg.getMessageType() + " for Service=" + this, 1);
        
            onException(e);
            }
        
        return false;
        }

    /**
     * Event indicating the passed in Message has been received.
     */
    public void onMessageReceipt(Message msg)
        {
        if (msg != null)
            {
            Grid$NotifyMessageReceipt msgRecpt = (Grid$NotifyMessageReceipt) instantiateMessage("NotifyMessageReceipt");
            msgRecpt.setNotifyMessage(msg);
            send(msgRecpt);
            }
        }

    /**
     * Event indicating the Poll has completed.
     */
    public void onPollClosed(com.tangosol.coherence.component.net.Poll poll)
        {
        unregisterPoll(poll);
        }

    protected void onWait()
            throws java.lang.InterruptedException
        {
        // flush any enqueued messages before the service thread waits
        flushSend();
        heartbeat();
        
        super.onWait();
        }

    /**
     * Send the request and block until its Poll is closed or the request
     * timeout, calculated for the message, expires.
     * 
     * @param msg  the message to send
     * 
     * @return the result of the Poll
     * 
     * @exception RequestTimeoutException
     */
    public Object poll(RequestMessage msg)
        {
        long cTimeoutMillis = calculateRequestTimeout(msg);
        return poll(msg, cTimeoutMillis);
        }

    /**
     * Event indicating a member is departing the service.
     * 
     * @param member   the departing member
     * @param ldtLeft  the time the member left
     */
    public void preMemberLeft(Member member, long ldtLeft)
        {
        // by default, nothing to do
        }

    public void removeMemberListener(MemberListener listener)
        {
        getMemberListeners().remove(listener);
        }

    /**
     * Reset statistical information gathered by this service.
     */
    public void resetStats()
        {
        setStatsPollCount(0L);
        setStatsPollDuration(0L);
        setStatsPollMaxDuration(0L);
        setStatsTimeoutCount(0L);
        
        super.resetStats();
        }

    /**
     * Post the Message and flush the send queue.
     * 
     * @param msg  the Message
     */
    public void send(Message msg)
        {
        post(msg);
        flushSend();
        }

    // Accessor for the property "ActionPolicy"
    /**
     * Setter for property ActionPolicy.<p>
    * A policy that will be consulted for any action decisions.
     */
    protected void setActionPolicy(ActionPolicy policy)
        {
        __m_ActionPolicy = policy;
        }

    public synchronized void start()
        {
        if (getServiceState() == SERVICE_INITIAL)
            {
            // Registration runs only from the initial state, so restarting does not register the
            // service again.
            register();
            }
        
        super.start();
        }

    /**
     * Remove the pending request info in the specified SUID range. If lFrom
     * is -1, the range starts at the base SUID of lTo.
     */
    public void unregisterRequestInfoRange(long lFrom, long lTo)
        {
        // An lFrom of -1 means "start of the member that owns lTo". When lTo is also -1 there is
        // no known SUID, so nothing is removed.
        if (lFrom == -1L)
            {
            if (lTo == -1L)
                {
                return;
                }
            // Deriving the start from lTo keeps the removal inside a single member's SUID range.
            lFrom = getBaseSUID(lTo);
            }
        
        removeSUIDRange(getPendingRequestInfo(), lFrom, lTo, false);
        }

    /**
     * Validate the service configuration received from the service senior.
     * 
     * @return true if the configuration is acceptable
     */
    protected boolean validateServiceConfig(XmlElement xmlServiceConfig)
        {
        return true;
        }

    /**
     * Check that the local and the senior's values of a feature match.
     * 
     * @return false (after logging) if they differ
     */
    protected boolean verifyFeature(String sFeature, Object o1, Object o2)
        {
        if (o1.equals(o2))
            {
            return true;
            }
        else
            {
            _trace("Incompatible " + sFeature + " implementation: "
                + "this node is configured to use " + o1 + ", "
                + "but the service senior is using " + o2 + "; "
                + "stopping the service.", 1);
        
            return false;
            }
        }

    protected void __initPrivate()
        {

        super.__initPrivate();

        // state initialization: private properties
        try
            {
            __m_MemberListeners = new com.tangosol.util.Listeners();
            __m_QueueDeferred = new com.tangosol.coherence.component.util.Queue();
            }
        catch (Exception e)
            {
            // re-throw as a runtime exception
            throw new com.tangosol.util.WrapperException(e);
            }
        }

    public int compareImportance(com.tangosol.coherence.component.net.Member member)
        {
        return 0;
        }
    
    /**
     * Return the class of the Message with the specified type, or null.
     */
    public Class getMessageClass(int i)
        {
        // MESSAGE_OFFSET shifts negative types into the array. Type -32 maps to slot 0 and type 0
        // maps to slot 32. A type below -32 gives a negative slot, which this bounds check does
        // not cover.
        int      iSlot   = i + MESSAGE_OFFSET;
        Class[] clzArray = getMessageClass();
        if (clzArray != null && iSlot < clzArray.length)
            {
            return clzArray[iSlot];
            }
        return null;
        }

    /**
     * Associate the specified Message class with a message type, growing
     * the MessageClass array when needed.
     */
    protected void setMessageClass(int i, Class clz)
        {
        int     iSlot     = i + MESSAGE_OFFSET;
        boolean fExpand  = false;
        Class[] clzArray = getMessageClass();
        if (clzArray == null || iSlot >= clzArray.length)
            {
            if (clz == null)
                {
                // Clearing a slot beyond the current array has nothing to clear, so the array is
                // not grown just to store null.
                return; // already null
                }
        
            fExpand  = true;
            }
        
        if (fExpand)
            {
            // capacity: prefer the iSlot*1.5 growth rate, however give room for
            // at least the iSlot+4 capacity
            int cCapacity = Math.max((iSlot>>>1) + iSlot, iSlot + 4);
            Class[] clzNew = new Class[cCapacity];
            if (clzArray != null)
                {
                // Existing registrations keep their slots because the slot index depends only on
                // the message type.
                System.arraycopy(clzArray, 0, clzNew, 0, clzArray.length);
                }
            setMessageClass(clzNew);
            clzArray = clzNew;
            // Resetting the flag lets the store below run on both the grow path and the in-place
            // path.
            fExpand  = false;
            }
        
        if (!fExpand)
            {
            clzArray[iSlot] = clz;
            }
        }

    /**
     * Helper method to calculate the "oldest" SUID which has been
     * registered for a particular Member, or -1 if there is none.
     */
    public static long calculateOldestSUID(com.tangosol.util.LongArray array, int nMember)
        {
        long lBase = getBaseSUID(nMember);
        long lSUID;
        
        // The array is also read and changed under its own monitor by registerRequestInfo,
        // unregisterRequestInfo and removeSUIDRange, so every access must lock on the same object.
        synchronized (array)
            {
            // the first item of the iterator has the lowest index >= lBase
            LongArray.Iterator iter = array.iterator(lBase);
            if (!iter.hasNext())
                {
                // we have no outstanding SUIDs
                return -1L;
                }
            iter.next();
            lSUID = iter.getIndex();
            }
        
        // is the oldest SUID for this member?
        return getMemberId(lSUID) == nMember ? lSUID : -1L;
        }

    /**
     * Helper method for adjusting a wait time specified by "cWaitMillis" by
     * a time offset specified in "cAdjustMillis". A negative cWaitMillis
     * means infinity and results in Long.MAX_VALUE.
     * 
     * The possible values for cAdjustMillis are:
     * <ul>
     * <li>0 or positive - the adjustment is added as is;
     * <li>TIME_CLUSTER - the cluster time is added;
     * <li>TIME_SAFE - the safe time is added;
     * <li>TIME_SYSTEM - System.currentTimeMillis() is added
     * </ul>
     * 
     * @return the adjusted by cAdjustMillis value of cWaitMillis
     */
    public long adjustWaitTime(long cWaitMillis, long cAdjustMillis)
        {
        long lResult;
        if (cWaitMillis < 0)
            {
            // we have infinity, we shall pass infinity!
            lResult = Long.MAX_VALUE;
            }
        else
            {
            // Only the three TIME_* constants are valid negative adjustments. Any other negative
            // value throws.
            if (cAdjustMillis < 0)
                {
                if (cAdjustMillis == TIME_CLUSTER)
                    {
                    // convert cluster time into absolute
                    cAdjustMillis = getClusterTime();
                    }
                else if (cAdjustMillis == TIME_SAFE)
                    {
                    // convert "safe" time into absolute
                    cAdjustMillis = Base.getSafeTimeMillis();
                    }
                else if (cAdjustMillis == TIME_SYSTEM)
                    {
                    // convert system time into absolute
                    cAdjustMillis = System.currentTimeMillis();
                    }
                else
                    {
                    throw new IllegalArgumentException("Invalid adjustment: "
                        + cAdjustMillis);
                    }
                }
        
            // If the sum overflows to a negative value, the result is clamped to Long.MAX_VALUE,
            // the same value used for an infinite wait.
            long lSum = cWaitMillis + cAdjustMillis;
            lResult = lSum < 0 ? Long.MAX_VALUE : lSum;
            }
        
        return lResult;
        }

    /**
     * Calculate the request timeout for the passed message, taking into
     * account the PriorityTask timeout, if applicable.
     */
    public long calculateRequestTimeout(RequestMessage msg)
        {
        long cTimeoutMillis = getRequestTimeout();
        
        if (msg instanceof PriorityTask)
            {
            cTimeoutMillis = Service.adjustTimeout(cTimeoutMillis, ((PriorityTask) msg).getRequestTimeoutMillis());
            }
        
        return cTimeoutMillis;
        }

    /**
     * Check the remaining timeout for the request that started at the
     * specified time and has the specified timeout.
     * 
     * @param ldtStart   the time the request was started
     * @param cTimeout   the timeout interval that the request was started
     * with
     * 
     * @return the number of milliseconds remaining
     * 
     * @exception RequestTimeoutException if the request has timed out
     */
    public long checkRequestTimeout(long ldtStart, long cTimeout)
        {
        long cElapsed = System.currentTimeMillis() - ldtStart;
        // Elapsed time counts as expiry once it reaches the timeout, including exactly equal. A
        // start of 1000 with a timeout of 500 expires at 1500.
        if (cElapsed >= cTimeout)
            {
            setStatsTimeoutCount(getStatsTimeoutCount() + 1);
            throw new RequestTimeoutException("Request timed out after " + cElapsed +
                " millis");
            }
        
        // advance the wait
        return cTimeout - Math.max(0, cElapsed);
        }

    /**
     * Close all pending polls, unblocking all threads waiting for them.
     */
    protected void closePolls()
        {
        // Pending configuration polls are cleared before the polls are closed.
        getServiceConfigMap().clearPendingPolls();
        
        Grid$PollArray waPoll = getPollArray();
        waPoll.checkPolls();
        
        // Every index between the bounds is visited, and gaps left by removed polls read as null.
        for (long lIndex = waPoll.getFirstIndex(); lIndex <= waPoll.getLastIndex(); ++lIndex)
            {
            Poll poll = (Poll) waPoll.get(lIndex);
            if (poll != null)
                {
                poll.close();
                }
            }
        }

    /**
     * Notify every open Poll that the specified Member has left.  This
     * method should only be invoked on the Service thread.
     */
    public void closePolls(com.tangosol.coherence.component.net.Member member)
        {
        // Reading the poll array without its lock is allowed only on the service thread, the
        // thread that changes it. Only the bounds are read under the lock.
        Component._assert(Thread.currentThread() == getThread());
        
        Grid$PollArray waPoll = getPollArray();
        long        lFirst  = 0;
        long        lLast   = 0;
        
        synchronized (waPoll)
            {
            lFirst = waPoll.getFirstIndex();
            lLast  = waPoll.getLastIndex();
            }
        
        for (long lIndex = lFirst; lIndex <= lLast; ++lIndex)
            {
            Poll poll = (Poll) waPoll.get(lIndex);
            if (poll != null)
                {
                poll.onLeft(member);
                }
            }
        }

    /**
     * If the notification manager is subscribed to the specified name,
     * dispatch a DispatchNotification on the event dispatcher.
     */
    public void dispatchNotification(String sName, String sType, String sMsg, Object oData)
        {
        Registry registry = getCluster().getManagement();
        if (registry != null && registry.getNotificationManager().isSubscribedTo(sName))
            {
            Grid$DispatchNotification notify = (Grid$DispatchNotification) _newChild("DispatchNotification");
            notify.setName(sName);
            notify.setType(sType);
            notify.setMessage(sMsg);
            notify.setUserData(oData);
        
            ensureEventDispatcher().getQueue().add(notify);
            }
        }

    /**
     * Return the allowed variance for the clock times across all cluster
     * members.
     * 
     * @return the allowed cluster time variance
     */
    public int getClusterTimeVariance()
        {
        return ((com.tangosol.coherence.component.net.Cluster) getCluster()).getClusterService().
                getTimestampMaxVariance();
        }

    /**
     * Return the MemberSet of the service Members excluding the local
     * Member.
     */
    public MemberSet getOthersMemberSet()
        {
        MemberSet set = new MemberSet();
        set.addAll(getServiceMemberSet());
        // A new set is returned, so removing the local member does not change the service member
        // set.
        set.remove(getThisMember());
        return set;
        }

    // Accessor for the property "StartupTimeout"
    /**
     * Return the maximum amount of time that the Startup state can last:
     * the "tangosol.coherence.service.startuptimeout" system property if
     * positive, otherwise the publisher timeout.
     */
    public long getStartupTimeout()
        {
        // A non-numeric property value makes parseLong throw. Zero or a negative value falls back
        // to the publisher timeout.
        long lStartupTimeout = Long.parseLong(System.getProperty("tangosol.coherence.service.startuptimeout", "0"));
        
        if (lStartupTimeout <= 0)
            {
            lStartupTimeout = ((com.tangosol.coherence.component.net.Cluster) getCluster()).getClusterService().getPublisherTimeoutMillis();
            }
        
        return lStartupTimeout;
        }

    /**
     * Convenience getter for "this" Member 
     * <p>
    * <b>Note:</b> returns <tt>null</tt> if the cluster MemberSet is not
    * set.
     */
    public Member getThisMember()
        {
        MasterMemberSet setMembers = getClusterMemberSet();
        return setMembers == null ? null : setMembers.getThisMember();
        }

    /**
     * Return the configuration map of this member, or null.
     */
    public ObservableMap getThisMemberConfigMap()
        {
        Member memberThis = getThisMember();
        return memberThis == null ? null :
                getServiceMemberSet().ensureMemberConfigMap(memberThis.getId());
        }

    // Accessor for the property "WaitMillis"
    /**
     * Getter for property WaitMillis.<p>
    * Specifies the current maximum wait timeout, shortened to the next guard
    * check time.
     */
    public long getWaitMillis()
        {
        // process guards
        long cWait = super.getWaitMillis();
        
        if (isGuardian())
            {
            long ldtNow = Base.getLastSafeTimeMillis();
            // The wait is never shorter than 1 ms, so a guard check that is already overdue does
            // not cause a zero wait, which would mean an unlimited wait.
            long cGuardMillis = Math.max(1, getGuardSupport().getNextCheckTime() - ldtNow);
            // A wait of 0 means no limit, so it is replaced by the guard interval rather than
            // combined with it through min.
            cWait = (cWait == 0 ? cGuardMillis : Math.min(cWait, cGuardMillis));
            }
        else if (isGuarded())
            {
            // wake up at least once a second
            cWait = (cWait == 0 ? 1000 : Math.min(cWait, 1000));
            }
        
        return cWait;
        }

    /**
     * Create the initial service configuration.
     */
    protected com.tangosol.run.xml.XmlElement initServiceConfig()
        {
        return new SimpleElement("config");
        }

    /**
     * Initialize the Service's SUID counter: the member id in the high 16
     * bits and the low 48 bits of the cluster time.
     */
    protected void initializeSUID()
        {
        int  nMember = getThisMember().getId();
        long lMillis = getClusterTime();
        // The member id fills the top 16 bits and the low 48 bits of the cluster time fill the
        // rest. For example, member 3 at time 0x0123456789AB gives 0x00030123456789AB. SUIDs drawn
        // afterwards are ordered within the member's range for as long as the counter does not
        // carry past 48 bits.
        long lFirst  = ((long) nMember << 48) | (lMillis & 0xFFFFFFFFFFFFL);
        
        AtomicCounter counter = AtomicCounter.newAtomicCounter();
        // A new counter starts at zero, so incrementing it by lFirst makes lFirst its current
        // value. getSUID then returns lFirst + 1 on its first call.
        counter.increment(lFirst);
        setSUIDCounter(counter);
        }

    /**
     * Instantiate an internal Queue.
     * 
     * @return an internal Queue  
     */
    protected com.tangosol.coherence.component.util.Queue instantiateQueue()
        {
        DualQueue queue = new DualQueue();
        
        // batch size defaults to 4
        queue.setBatchSize(Integer.parseInt(System.getProperty("tangosol.coherence.service.batch", "4")));
        
        return queue;
        }

    /**
     * Factory pattern: creates a RequestContext.
     * 
     * @return a RequestContext
     */
    public com.tangosol.coherence.component.net.RequestContext instantiateRequestContext()
        {
        return new IdempotentContext();
        }

    /**
     * Event - an IOException occurred during deserialization of a Message
     * from the specified Member, most likely because of differently
     * configured serializers.
     * 
     * @param e  the IOException that occurred during deserialization
     * @param member  the Member from which the Message was sent
     */
    public void onConfigIOException(IOException e, Member member)
        {
        StringBuffer sb = new StringBuffer();
        // The cluster service names itself as the node in the message. Other services give their
        // service name.
        if (this instanceof ClusterService)
            {
            sb.append("This cluster node");
            }
        else
            {
            sb.append("The service \"")
              .append(getServiceName())
              .append('"');
            }
        
        String sSerializerThat = (String) getServiceMemberSet().
                                    getMemberConfigMap(member.getId()).
                                    get("Serializer");
        sb.append(" is configured to use serializer ")
          .append(getSerializer())
          .append(", which appears to be different from ")
          .append(sSerializerThat == null ?
                    "the serializer" : (sSerializerThat.length() == 0 ?
                    "default serializer" : sSerializerThat))
          .append(" used by ")
          .append(member)
          .append('.');
        
        // Only a serializer mismatch with the senior stops the service. With other members it is
        // logged at a lower level.
        if (member == getServiceOldestMember())
            {
            sb.append('\n')
              .append(Component.getStackTrace(e))
              .append("Stopping the ")
              .append(getServiceName())
              .append(" service.");
            Component._trace(sb.toString(), 1);
        
            stop();
            }
        else
            {
            Component._trace(sb.toString(), 6);
            }
        }

    /**
     * Register the specified value under the given id in the
     * PendingRequestInfo.
     * 
     * @return the previous value
     */
    public Object registerRequestInfo(long lId, Object oValue)
        {
        LongArray laPending = getPendingRequestInfo();
        Object    oPrev;
        synchronized (laPending)
            {
            oPrev = laPending.set(lId, oValue);
            }
        
        return oPrev;
        }

    // Accessor for the property "ServiceState"
    /**
     * Setter for property ServiceState.<p>
    * Dispatches the leaving and left member events for the local member.
     */
    synchronized public void setServiceState(int nState)
        {
        // Events fire only when the state moves forward, so setting the same or an earlier state
        // dispatches nothing. States 3 and 4 map to leaving and left.
        if (nState > getServiceState())
            {
            switch (nState)
                {
                case 3:
                    dispatchMemberEvent(getThisMember(), MemberEvent.MEMBER_LEAVING);
                    break;
        
                case 4:
                    dispatchMemberEvent(getThisMember(), MemberEvent.MEMBER_LEFT);
                    break;
        
                default:
                    break;
                }
            }
        
        super.setServiceState(nState);
        }

    synchronized public void shutdown()
        {
        if (isStarted() && getServiceState() < SERVICE_STOPPING)
            {
            send(instantiateMessage("NotifyShutdown"));
            }
        
        Thread thread = getThread();
        // The service thread cannot wait for its own exit. It only queues NotifyShutdown and
        // returns.
        if (thread == Thread.currentThread())
            {
            return;
            }
        
        // wait for the service thread to exit
        while (isStarted() && getServiceState() < SERVICE_STOPPED)
            {
            try
                {
                wait();
                }
            catch (InterruptedException e)
                {
                // The interrupt flag is restored before the wrapped exception is thrown, so
                // callers further up still see the interrupt.
                Thread.currentThread().interrupt();
                throw new WrapperException(e);
                }
            }
        
        // If the loop ended without reaching SERVICE_STOPPED, stop() forces the service down.
        if (getServiceState() != SERVICE_STOPPED)
            {
            stop();
            }
        }

    /**
     * Remove the value registered under the given id from the
     * PendingRequestInfo.
     * 
     * @return the removed value
     */
    public Object unregisterRequestInfo(long lId)
        {
        LongArray laPending = getPendingRequestInfo();
        Object    oPrev;
        synchronized (laPending)
            {
            oPrev = laPending.remove(lId);
            }
        
        return oPrev;
        }

    public static Class get_CLASS()
        {
        try
            {
            Class clz = Class.forName("com/tangosol/coherence/component/util/daemon/queueProcessor/service/Grid".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }

    /**
     * Dispatch a MemberEvent with the specified id to the registered
     * MemberListeners.
     */
    public void dispatchMemberEvent(Member member, int nEvent)
        {
        Listeners listeners = getMemberListeners();
        if (!listeners.isEmpty())
            {
            // The MemberEvent is built only when there is at least one listener.
            dispatchEvent(
                new MemberEvent(this, nEvent, member), listeners);
            }
        }

    public Guardian.GuardContext guard(Guardable guardable, long cMillis, float flPctRecover)
        {
        Grid$WrapperGuardable wrapper;
        if (guardable instanceof Grid$Guard)
            {
            // A Guard owned by another Grid is wrapped by its own parent service, not by this one.
            Grid service = (Grid) ((Grid$Guard) guardable).get_Parent();
            wrapper = service.instantiateWrapperGuardable(guardable);
            }
        else
            {
            wrapper = instantiateWrapperGuardable(guardable);
            }
        
        // guard it!
        return super.guard(wrapper, cMillis, flPctRecover);
        }

    /**
     * Instantiate a Message of the given type.
     */
    public Message instantiateMessage(int nMsgType)
        {
        Class clz = getMessageClass(nMsgType);
        if (clz == null)
            {
            // compensate for a JIT error that optimizes out the int-to-short
            // conversion of the message type
            int nConvertedType = -((1<<16) - nMsgType);
            // When the lookup by the raw type fails, the type is retried as if it had been
            // narrowed to a signed 16-bit value. For example, a received 65535 becomes -(65536 -
            // 65535) = -1, and 65534 becomes -2. The retry only finds a class if a negative type
            // is registered at that slot.
            clz = getMessageClass(nConvertedType);
            if (clz == null)
                {
                    throw new RuntimeException("Service " + getServiceName()
                        + " was unable to instantiate MessageType=" + nMsgType);
                }
            else
                {
                Component._trace(
                  "Compensated for JIT compilation error (optimized out I2S); "
                  + "Expected: " + nConvertedType + ", received: " + nMsgType,
                  2);
                }
            }
        
        try
            {
            Message msg = (Message) clz.newInstance();
            msg.setService(this);
            return msg;
            }
        catch (Exception e)
            {
            throw Base.ensureRuntimeException(e);
            }
        }

    /**
     * Instantiate a Message by the specified name.
     */
    public Message instantiateMessage(String sMsgName)
        {
        Class clz = getMessageClass(sMsgName);
        if (clz == null)
            {
            throw new IllegalArgumentException(
                "Unable to instantiate Message \"" + sMsgName + '"');
            }
        
        try
            {
            Message msg = (Message) clz.newInstance();
            msg.setService(this);
            return msg;
            }
        catch (Exception e)
            {
            throw Base.ensureRuntimeException(e);
            }
        }

    /**
     * Event - the Service failed to start within the startup timeout.
     */
    protected void onStartupTimeout()
        {
        com.tangosol.coherence.component.net.Cluster cluster = (com.tangosol.coherence.component.net.Cluster) getCluster();
        ClusterService svcCluster = cluster.getClusterService();
        
        throw new RequestTimeoutException("Timeout during service start: "
            + svcCluster.getServiceInfo(getServiceId()));
        }

    /**
     * Return the next Message to process; until this member accepts others,
     * remote requests are put on the deferred queue.
     */
    protected Message processDeferredQueue()
        {
        Queue queueDeferred = getQueueDeferred();
        Message msg  = null;
        
        if (isAcceptingOthers())
            {
            // we may have deferred messages
            if (queueDeferred != null)
                {
                // Deferred messages are returned before any new message from the main queue. This
                // keeps requests in the order they arrived while the member was starting up.
                msg = (Message) queueDeferred.removeNoWait();
                if (msg == null)
                    {
                    // no more deferred messages
                    setQueueDeferred(null);
                    }
                }
            if (msg == null)
                {
                msg = (Message) getQueue().removeNoWait();
                }
            }
        else
            {
            msg = (Message) getQueue().removeNoWait();
            if (msg != null)
                {
                // Before this member accepts others, only local messages and negative (internal)
                // types are processed. Remote requests with non-negative types are held in the
                // deferred queue in arrival order.
                if (!msg.isLocal() &&
                    msg.getMessageType() >= 0)
                    {
                    // defer the request processing until we accept others
                    queueDeferred.add(msg);
                    msg = null;
                    }
                }
            }
        
        return msg;
        }

    /**
     * Perform this service's registration with the cluster.  
     */
    protected void register()
        {
        com.tangosol.coherence.component.net.Cluster cluster = (com.tangosol.coherence.component.net.Cluster) getCluster();
        Component._assert(cluster != null, "Cluster is not configured!");
        
        ClusterService clusterservice = cluster.getClusterService();
        
        int nId = clusterservice.ensureService(getServiceName(), getServiceType());
        
        setServiceId(nId);
        setClusterMemberSet(clusterservice.getClusterMemberSet());
        setServiceMemberSet(clusterservice.getServiceInfo(nId).getMemberSet());
        }

    /**
     * The senior member creates the service configuration; other members
     * validate the one found in the service configuration map.
     */
    protected void validateServiceConfig()
        {
        // Only the senior creates the configuration under key '$'. A junior that finds no
        // configuration fails the assertion.
        boolean      fSenior     = getThisMember() == getServiceOldestMember();
        Character oConfigKey  = new Character('$');
        Map       mapConfig   = getServiceConfigMap();
        XmlElement elemConfig = fSenior ? null : (XmlElement) mapConfig.get(oConfigKey);
        
        if (elemConfig == null)
            {
            Component._assert(fSenior, "The service configuration is missing.");
        
            elemConfig = initServiceConfig();
        
            mapConfig.put(oConfigKey, elemConfig);
            }
        else
            {
            if (!validateServiceConfig(elemConfig))
                {
                stop();
                }
            }
        }

    /**
     * Helper method to facilitate removal of a range of SUID-keyed objects
     * from a LongArray.
     */
    public static List removeSUIDRange(com.tangosol.util.LongArray array, long lFrom, long lTo, boolean fValues)
        {
        // The list stays null when fValues is false, so callers that do not ask for values get
        // null back, not an empty list.
        List list = null;
        if (fValues)
            {
            list = new LinkedList();
            }
        
        synchronized (array)
            {
            // Entries are visited in ascending index order starting at lFrom, so the loop can stop
            // at the first index greater than or equal to lTo. lFrom is inclusive and lTo is
            // exclusive.
            LongArray.Iterator iter = array.iterator(lFrom);
            while (iter.hasNext())
                {
                Object oValue = iter.next();
                if (iter.getIndex() < lTo)
                    {
                    iter.remove();
                    if (fValues)
                        {
                        list.add(oValue);
                        }
                    }
                else
                    {
                    break;
                    }
                }
            }
        
        return list;
        }

    /**
     * Put the Message on the local queue, the send queue or both, depending
     * on its destination.
     * 
     * @return true if the Message was queued
     */
    protected boolean dispatchMessage(Message msg)
        {
        Member memberFrom = msg.getFromMember();
        if (memberFrom == null)
            {
            memberFrom = getThisMember();
            if (memberFrom != null)
                {
                msg.setFromMember(memberFrom);
                }
            }
        
        MemberSet setMemberTo = msg.getToMemberSet();
        // LOCAL and REMOTE are bit flags, so a message addressed to this member and to others can
        // be put on both queues.
        int LOCAL  = 1;
        int REMOTE = 2;
        int nDestination;
        if (setMemberTo == null)
            {
            // A message with no recipients and a negative type is internal and goes only to this
            // service's own queue. A non-negative type with no recipients goes to the send queue.
            if (msg.getMessageType() < 0)
                {
                nDestination = LOCAL;
                MemberSet.writeBarrier(memberFrom);
                }
            else
                {
                nDestination = REMOTE;
                }
            }
        else
            {
            if (memberFrom != null && setMemberTo.contains(memberFrom))
                {
                // A recipient set holding only the sender is handled entirely locally and never
                // reaches the send queue.
                if (setMemberTo.size() == 1)
                    {
                    nDestination = LOCAL;
                    }
                else
                    {
                    nDestination = LOCAL | REMOTE;
                    }
                }
            else
                {
                nDestination = REMOTE;
                }
            // The write barrier runs after the recipient set has been read and before the message
            // is queued, so the receiving thread sees the set in its final state. onMessage pairs
            // it with a read barrier on the sender.
            setMemberTo.writeBarrier();
            }
        
        boolean fSent = false;
        if ((nDestination & LOCAL) != 0)
            {
            fSent = getQueue().add(msg);
            }
        
        if ((nDestination & REMOTE) != 0 && getSendQueue().add(msg))
            {
            fSent = true;
            }
        else if (msg.isNotifySent())
            {
            onMessageReceipt(msg);
            }
        
        return fSent;
        }

    /**
     * Inform the cluster service that this service has joined.
     */
    protected void notifyServiceJoined()
        {
        ClusterService clusterService = ((com.tangosol.coherence.component.net.Cluster) getCluster())
                .getClusterService();
        if (clusterService != this)
            {
            clusterService.doServiceJoined(this);
            }
        }

    protected void onNotify()
        {
        long  lStart        = Base.getSafeTimeMillis();
        long  cMsgs         = getStatsReceived();
        // The deferred queue is read once per call. If processDeferredQueue sets it to null during
        // the loop, the rest of this call still goes through processDeferredQueue, which then
        // reads the main queue.
        Queue queueDeferred = getQueueDeferred();
        Queue queueIn       = getQueue();
        
        while (!isExiting())
            {
            // check the polls and heartbeat every 512 messages
            if ((cMsgs & 0x1FFL) == 0x1FFL)
                {
                getPollArray().checkPolls();
                heartbeat();
                }
        
            Message msg;
            if (queueDeferred == null)
                {
                msg = (Message) queueIn.removeNoWait();
                }
            else
                {
                msg = processDeferredQueue();
                }
        
            if (msg == null)
                {
                break;
                }
        
            // Local messages are already objects. Remote ones are deserialized here, and a message
            // that fails to deserialize is dropped without being counted as handled.
            if (msg.isLocal() || deserializeMessage(msg))
                {
                onMessage(msg);
                }
            cMsgs++;
            }
        
        setStatsReceived(cMsgs);
        setStatsCpu(getStatsCpu() + (Base.getSafeTimeMillis() - lStart));
        
        super.onNotify();
        }

    protected void onServiceState(int nState)
        {
        ClusterService clusterservice = ((com.tangosol.coherence.component.net.Cluster) getCluster())
                .getClusterService();
        switch (nState)
            {
            case 1:
                onServiceStarting();
                break;
        
            case 2:
                {
                clusterservice.doServiceJoining(this);
        
                Member memberSenior = getServiceOldestMember();
                if (memberSenior != null)
                    {
                    Component._trace("Service " + getServiceName()
                        + " joined the cluster with " + "senior service member "
                        + memberSenior.getId(), 5);
                    }
        
                // The cluster service and the senior member start immediately. Other members first
                // ask the existing members for a welcome.
                if (this == clusterservice || getThisMember() == memberSenior)
                    {
                    onServiceStarted();
                    }
                else
                    {
                    Grid$MemberWelcomeRequest msg = (Grid$MemberWelcomeRequest) instantiateMessage("MemberWelcomeRequest");
                    msg.setToMemberSet(getOthersMemberSet());
                    send(msg);
                    }
                break;
                }
        
            case 3:
                onServiceStopping();
                clusterservice.doServiceLeaving(this);
                break;
        
            case 4:
                onServiceStopped();
                // Polls are closed after the stopped event, before the cluster service is told the
                // service left, so blocked callers are released.
                closePolls();
                clusterservice.doServiceLeft(this);
                Component._trace("Service " + getServiceName() + " left the cluster", 5);
                break;
        
            default:
                break;
            }
        }

    /**
     * Send the request and block until its Poll is closed or the specified
     * timeout expires; zero means no timeout.
     * 
     * @return the result of the Poll
     * 
     * @exception RequestTimeoutException
     */
    public Object poll(RequestMessage msg, long lMillis)
        {
        // Responses are processed on the service thread, so blocking that thread here would mean
        // the Poll could never close.
        Component._assert(getThread() != Thread.currentThread(),
            "poll() is a blocking call and cannot be called on the Service thread");
        
        waitAcceptingClients();
        
        // The Poll is created before send so that a response arriving quickly still finds it
        // registered.
        Poll poll = msg.ensureRequestPoll();
        send(msg);
        
        synchronized (poll)
            {
            // A Poll with no remaining members will never get a response, so it is closed here
            // rather than waited on.
            if (poll.getRemainingMemberSet().isEmpty())
                {
                poll.close();
                }
        
            if (!poll.isClosed())
                {
                boolean fClosed = false;
                try
                    {
                    // A timeout of zero means wait with no limit. The loop also absorbs spurious
                    // wakeups by checking isClosed again.
                    if (lMillis == 0L)
                        {
                        do
                            {
                            poll.wait();
                            fClosed = poll.isClosed();
                            }
                        while (!fClosed);
                        }
                    else
                        {
                        long cWait    = lMillis;
                        long ldtStart = System.currentTimeMillis();
                        while (true)
                            {
                            poll.wait(cWait);
                            fClosed = poll.isClosed();
                            if (fClosed)
                                {
                                break;
                                }
                            // checkRequestTimeout throws once the full timeout has elapsed since
                            // ldtStart, so a wakeup only shortens the next wait and never restarts
                            // it.
                            cWait = checkRequestTimeout(ldtStart, lMillis);
                            }
                        }
                    }
                catch (InterruptedException e)
                    {
                    Thread.currentThread().interrupt();
                    throw processPollInterrupt(Collections.singleton(poll), e);
                    }
                finally
                    {
                    // On a timeout or interrupt the Poll is closed here so that it does not stay
                    // registered with no one waiting for it.
                    if (!fClosed)
                        {
                        poll.close();
                        }
                    }
                }
            }
        
        return poll.getResult();
        }

    /**
     * Dispatch the Message without flushing the send queue; a request gets
     * its Poll registered first.
     */
    public void post(Message msg)
        {
        if (msg.getService() == null)
            {
            msg.setService(this);
            }
        
        ((com.tangosol.coherence.component.net.Cluster) getCluster()).getPublisher().drainOverflow(msg);
        
        Grid$EventDispatcher dispatcher = (Grid$EventDispatcher) getEventDispatcher();
        if (dispatcher != null)
            {
            dispatcher.drainOverflow();
            }
        
        if (msg instanceof RequestMessage)
            {
            RequestMessage req      = (RequestMessage) msg;
            Poll           poll     = req.ensureRequestPoll();
            boolean        fSuccess = false;
            try
                {
                long lId = poll.getPollId();
                // A Poll that already has an id is reused as it is. Only a new Poll is configured
                // from the request and registered, so a resend does not register it twice.
                if (lId == 0L)
                    {
                    poll.configureFrom(req);
                    lId = registerPoll(poll);
                    }
                req.setFromPollId(lId);
                fSuccess = dispatchMessage(msg);
                }
            finally
                {
                // If dispatch threw or queued nothing, a NotifyPollClosed is put on the service
                // queue. The Poll is then closed on the service thread and a caller blocked in
                // poll() is released.
                if (!fSuccess)
                    {
                    // the request was not dispatched; close its poll
                    Grid$NotifyPollClosed msgRTS = (Grid$NotifyPollClosed) instantiateMessage("NotifyPollClosed");
                    msgRTS.setNotifyMessage(req);
                    getQueue().add(msgRTS);
                    }
                }
            }
        else
            {
            dispatchMessage(msg);
            }
        }

    /**
     * Register the Message class under the specified name and its message
     * type.
     */
    public void registerMessageType(String sMsgName, Class clz)
        {
        try
            {
            Message msg   = (Message) clz.newInstance();
            int     nType = msg.getMessageType();
            // Each message type maps to exactly one class. A second class with the same type is
            // rejected here, and the exception is caught and traced below, so the later class is
            // never registered.
            if (getMessageClass(nType) != null)
                {
                throw new IllegalStateException(clz + " - duplicate MessageType: "
                    + nType + " " + getMessageClass(nType));
                }
            setMessageClass(nType, clz);
            getMessageClassMap().put(sMsgName, clz);
            }
        catch (Exception e)
            {
            Component._trace("Service.registerMessageType: Unable to instantiate " + clz, 1);
            Component._trace(e);
            }
        }

    /**
     * Wrap the exception into a RuntimeException that names this service
     * and member.
     */
    public RuntimeException tagException(Throwable e)
        {
        // A LicenseException is returned unchanged, without the service context being added.
        if (e instanceof LicenseException)
            {
            return (LicenseException) e;
            }
        
        String sMsg = null;
        try
            {
            sMsg = "Failed request execution for " + getServiceName()
                + " service on " + getThisMember();
        
            if (e instanceof WrapperException)
                {
                WrapperException we = (WrapperException) e;
                e    = we.getOriginalException();
                sMsg = sMsg + ' ' + we.getMessage();
                }
        
            if (e instanceof OutOfMemoryError)
                {
                // replace an OutOfMemoryError that has no stack trace
                StackTraceElement[] atrace = e.getStackTrace();
                if (atrace == null || atrace.length == 0)
                    {
                    e = new OutOfMemoryError();
                    }
                }
            }
        catch (Throwable eIgnore) {}
        
        return Base.ensureRuntimeException(e, sMsg);
        }

    /**
     * Process the received Message and pass it to its Poll, if any.
     */
    public void onMessage(Message msg)
        {
        if (msg != null)
            {
            try
                {
                // This read barrier pairs with the write barrier in dispatchMessage, so state the
                // sender wrote is visible here.
                MemberSet.readBarrier(msg.getFromMember());
                msg.onReceived();
                }
            catch (EventDeathException e)
                {
                if (msg instanceof RequestMessage)
                    {
                    Component._trace("Processing for RequestMessage has been interrupted:\n" + msg, 2);
                    Component._trace(Component.getStackTrace(e), 4);
                    }
                }
        
            Poll poll = msg.getPoll();
            if (poll != null)
                {
                poll.onResponse(msg);
                }
            }
        }

    /**
     * Register the Poll in the PollArray and account for the poll members
     * that are not in the service.
     * 
     * @return the poll id
     */
    protected long registerPoll(Poll poll)
        {
        // A Poll can be registered only once, while it has no service, no id and is still open.
        Component._assert(poll.getService() == null && poll.getPollId() == 0L && !poll.isClosed());
        
        poll.setService(this);
        
        long lId = getPollArray().add(poll);
        poll.setPollId(lId);
        
        MemberSet setService = getServiceMemberSet();
        MemberSet setPoll    = poll.getRemainingMemberSet();
        if (!setService.containsAll(setPoll))
            {
            MasterMemberSet setMaster = getClusterMemberSet();
            // Members of the poll that are not in the service are reported as left straight away.
            // A member already gone from the cluster is looked up in the recycle set, and it must
            // be found there.
            for (int i = setPoll.getFirstId(), iLast = setPoll.getLastId(); i <= iLast; i++)
                {
                if (setPoll.contains(i) && !setService.contains(i))
                    {
                    Member member = setMaster.getMember(i);
                    if (member == null)
                        {
                        member = setMaster.getRecycleSet().getMember(i);
                        Component._assert(member != null);
                        }
                    poll.onLeft(member);
                    }
                }
            }
        
        // A Poll whose members have all been removed above, or one created after the service
        // stopped, is closed at once so that its waiter returns.
        if (setPoll.isEmpty() || getServiceState() == SERVICE_STOPPED)
            {
            poll.close();
            }
        
        return lId;
        }

    synchronized public void setAcceptingClients(boolean fAccepting)
        {
        boolean fWasAccepting = isAcceptingClients();
        
        super.setAcceptingClients(fAccepting);
        
        // Joined events, guard registration and policy initialization happen only on the first
        // change from not accepting to accepting.
        if (!fWasAccepting && fAccepting)
            {
            dispatchMemberEvent(getThisMember(), MemberEvent.MEMBER_JOINED);
        
            ClusterService clusterService = ((com.tangosol.coherence.component.net.Cluster) getCluster())
                    .getClusterService();
            if (clusterService != this)
                {
                long cGuardTimeout = getDefaultGuardTimeout();
                // The service is guarded separately by the cluster service only when its guard
                // timeout differs from the cluster service default.
                if (cGuardTimeout != clusterService.getDefaultGuardTimeout())
                    {
                    clusterService.guard(getGuardable(), cGuardTimeout, getDefaultGuardRecovery());
                    }
                }
        
            ActionPolicy policy = getActionPolicy();
            if (policy != null)
                {
                policy.init(this);
                }
            }
        }

    public void onInit()
        {
        super.onInit();
        
        // register all Message children
        Map   map        = get_ChildClasses();
        Class clzMessage = Message.get_CLASS();
        // Only children that extend Message are registered. Other children, such as Queue or
        // WrapperGuardable, share the same map and are skipped.
        for (Iterator iter = map.entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry entry    = (Map.Entry) iter.next();
            String    sMsgName = (String) entry.getKey();
            Class     clz      = (Class) entry.getValue();
        
            if (clzMessage.isAssignableFrom(clz))
                {
                registerMessageType(sMsgName, clz);
                }
            }
        
        Grid$PollArray waPoll = (Grid$PollArray) _findChild("PollArray");
        setPollArray(waPoll);
        
        // use up the first index, as a poll id of zero means "not registered"
        waPoll.remove(waPoll.add(new Poll()));
        }

    /**
     * Wait until the specified set of Polls has emptied or the specified
     * timeout expires; zero means no timeout.
     * 
     * @param setPolls the set of polls to wait for; the content of this set
     * has to be accessed from within synchronization
     * @param lTimeout the timeout
     */
    public void waitPolls(java.util.Set setPolls, long lTimeout)
        {
        // flush the send queue before waiting
        flushSend();
        
        try
            {
            synchronized (setPolls)
                {
                // Callers must change the set and call notify under the set's monitor, or this
                // wait can miss the change.
                if (!setPolls.isEmpty())
                    {
                    if (lTimeout == 0)
                        {
                        do
                            {
                            setPolls.wait();
                            }
                        while (!setPolls.isEmpty());
                        }
                    else
                        {
                        long cWait    = lTimeout;
                        long ldtStart = System.currentTimeMillis();
                        while (true)
                            {
                            setPolls.wait(cWait);
        
                            if (setPolls.isEmpty())
                                {
                                return;
                                }
                            cWait = checkRequestTimeout(ldtStart, lTimeout);
                            }
                        }
                    }
                }
            }
        catch (InterruptedException e)
            {
            // copy the pending Polls to avoid the synchronization conflicts
            Set setCopy;
            synchronized (setPolls)
                {
                // The set is copied under its lock because processPollInterrupt iterates over it,
                // and other threads may change it while Polls close.
                setCopy = new HashSet(setPolls);
                }
        
            Thread.currentThread().interrupt();
            throw processPollInterrupt(setCopy, e);
            }
        }

    protected void onEnter()
        {
        setStartTimestamp(Base.getSafeTimeMillis());
        resetStats();
        
        if (isGuarded())
            {
            GuardSupport.setThreadContext(getGuardable().getContext());
            }
        
        if (!(this instanceof ClusterService))
            {
            initializeSUID();
        
            // The serializer class name is published in this member's configuration map so other
            // members can spot a mismatch. The cluster service skips both this and SUID
            // initialization.
            getThisMemberConfigMap().put("Serializer", ensureSerializer().getClass().getName());
            }
        
        // The state is set to starting before NotifyStartup is queued, so the startup message is
        // handled in the starting state.
        setServiceState(SERVICE_STARTING);
        
        // start the "startup" phase
        send(instantiateMessage("NotifyStartup"));
        }

    /**
     * Unregister the finished Poll and update the poll statistics.
     */
    protected void unregisterPoll(com.tangosol.coherence.component.net.Poll poll)
        {
        Component._assert(poll != null && poll.getService() == this);
        
        getPollArray().remove(poll.getPollId());
        
        long cMillis = Base.getSafeTimeMillis() - poll.getInitTimeMillis();
        
        setStatsPollCount(getStatsPollCount() + 1);
        setStatsPollDuration(getStatsPollDuration() + cMillis);
        
        if (cMillis > getStatsPollMaxDuration())
            {
            setStatsPollMaxDuration(cMillis);
            }
        }

    synchronized public void configure(XmlElement xmlConfig)
        {
        com.tangosol.coherence.component.net.Cluster cluster = (com.tangosol.coherence.component.net.Cluster) getCluster();
        resolveSerializer(xmlConfig, cluster.getConfig().getSerializerMap());
        
        super.configure(xmlConfig);
        
        if (xmlConfig != null)
            {
            long cTimeoutMillis = parseTime(xmlConfig, "request-timeout", 0L);
            // A request timeout of zero or less in the configuration leaves the current value in
            // place, where zero means no timeout.
            if (cTimeoutMillis > 0)
                {
                setRequestTimeout(cTimeoutMillis);
                }
        
            XmlElement xmlListener = xmlConfig.getSafeElement("member-listener");
            if (!XmlHelper.isInstanceConfigEmpty(xmlListener))
                {
                try
                    {
                    MemberListener listener =
                        (MemberListener) XmlHelper.createInstance(xmlListener,
                        getContextClassLoader(), null);
                    addMemberListener(listener);
                    }
                catch (Exception e)
                    {
                    throw Base.ensureRuntimeException(e, "Invalid MemberListener configuration: "
                        + xmlListener);
                    }
                }
        
            // Guardian timeout:
            //   < 0 -> take the default
            //   ==0 -> no timeout
            //   > 0 -> the requested timeout
            cTimeoutMillis = parseTime(xmlConfig, "guardian-timeout", -1L);
            if (cTimeoutMillis >= 0)
                {
                if (cTimeoutMillis == 0)
                    {
                    cTimeoutMillis = 0;
                    }
                else
                    {
                    // A positive guardian timeout is raised to at least
                    // GUARDIAN_MAX_CHECK_INTERVAL.
                    cTimeoutMillis = Math.max(cTimeoutMillis, GuardSupport.GUARDIAN_MAX_CHECK_INTERVAL);
                    }
        
                setDefaultGuardTimeout(cTimeoutMillis);
                }
        
            // A guardian timeout of zero switches to the logging failure policy with its default
            // interval instead of disabling guarding altogether.
            if (cTimeoutMillis == 0)
                {
                // warn that guardian is disabled and use the logging policy
                com.tangosol.coherence.component.net.Cluster.warnDisabledGuardian("service " + getServiceName());
        
                setDefaultGuardTimeout(Cluster$DefaultFailurePolicy.DEFAULT_LOGGING_INTERVAL);
                setServiceFailurePolicy(cluster.instantiateDefaultFailurePolicy(
                    Cluster$DefaultFailurePolicy.POLICY_LOGGING));
                }
            else
                {
                // The configuration variable is reused for the policy sub-element, so nothing
                // after this line can read the service configuration through it.
                xmlConfig = xmlConfig.getSafeElement("service-failure-policy");
                setServiceFailurePolicy(cluster.instantiateServiceFailurePolicy(xmlConfig));
                }
            }
        }

    /**
     * Deserialize a Message. Return false if the Message should be ignored
     * because there was an error.
     */
    protected boolean deserializeMessage(Message msg)
        {
        int cPackets = msg.getMessagePartCount();
        ReadBuffer.BufferInput input;
        switch (cPackets)
            {
            case 0:
                // A message with no packets has nothing to read. This is a state error, not a read
                // error, so onMessageReadException is not used.
                throw new IllegalStateException("empty message: " + msg);
        
            case 1:
                input = msg.getPacket(0).getReadBuffer().getBufferInput();
                break;
        
            default:
                ReadBuffer[] arBuffers = new ReadBuffer[cPackets];
                for (int i = 0; i < cPackets; ++i)
                    {
                    arBuffers[i] = msg.getPacket(i).getReadBuffer();
                    }
                // Multi-packet messages are read as one logical buffer, so a field may span two
                // packets.
                ReadBuffer bufferMulti = new MultiBufferReadBuffer(arBuffers);
                input = bufferMulti.getBufferInput();
                break;
            }
        
        boolean fWrapped;
        try
            {
            // Get the input stream wrapped by protocol filter if needed
            fWrapped = isProtocolFiltered();
            if (fWrapped)
                {
                input = wrapStream(input, msg);
                }
        
            // readInternal must come before read because both consume the same stream in order.
            msg.readInternal(input);
            msg.read(input);
            if (fWrapped)
                {
                // Only a wrapped stream is closed. The unwrapped input reads directly over the
                // packet buffers.
                closeInput(input);
                }
            }
        catch (Throwable e)
            {
            // onMessageReadException returns false, so the message is skipped. The packet buffers
            // are still released by the finally block.
            return onMessageReadException(e, msg);
            }
        finally
            {
            // release the buffers only *after* the readout is complete
            PacketBufferPool pool = getPacketAllocator();
            for (int i = 0; i < cPackets; ++i)
                {
                pool.release(((MessagePacket) msg.getPacket(i)).getWriteBuffer());
                }
            }
        
        return true;
        }

    public void onServiceStarted()
        {
        validateServiceConfig();
        
        setAcceptingOthers(true);
        
        setAcceptingClients(true);
        }

    /**
     * Close the still open Polls of the set, log them and return the
     * exception to be thrown for the interrupt.
     * 
     * @param setPolls the set of pending Polls
     * @param e the pending interrupt
     */
    protected RuntimeException processPollInterrupt(java.util.Set setPolls, InterruptedException e)
        {
        StringBuilder sbLog = new StringBuilder();
        java.util.Map<Integer,String> mapMbrs = new TreeMap<Integer,String>();
        
        sbLog.append("This thread was interrupted "
             + "while waiting for the results of a request:\n");
        
        for (Object oPoll : setPolls)
            {
            Poll poll = (Poll) oPoll;
        
            // Only Polls that are still open are logged and closed. Members are collected in a
            // TreeMap so they are listed in id order.
            if (!poll.isClosed())
                {
                sbLog.append(poll.toString())
                     .append(',');
                int[] anMbr = poll.getRemainingMemberSet().toIdArray();
                for (int i = 0; i < anMbr.length; i++)
                    {
                    int nMemberId = anMbr[i];
                    Member member = getServiceMemberSet().getMember(nMemberId);
                    mapMbrs.put(Integer.valueOf(nMemberId),
                        (member == null ? String.valueOf(nMemberId)
                                : member.toString()));
                    }
                poll.close();
                }
            }
        
        _trace(sbLog.toString(), 1);
        
        return new WrapperException(e, "Interrupted while waiting for "
            + "response from:" + mapMbrs.values());
        }

    /**
     * Wrap the given stream with the configured stream factories, if any.
     * 
     * @param out the stream to wrap
     * @param msg the Message being written
     * 
     * @return the wrapped stream
     */
    public com.tangosol.io.WriteBuffer.BufferOutput wrapStream(com.tangosol.io.WriteBuffer.BufferOutput out,
                    Message msg)
        {
        // internal service list
        java.util.List listSvc = getWrapperStreamFactoryList();
        OutputStream   stream  = null;
        
        // On output the service factories wrap first and the all-services factories wrap last, so
        // the all-services layer is outermost on the wire.
        if (listSvc != null)
            {
            stream = new WrapperDataOutputStream(out);
            int cFactories = listSvc.size();
            for (int i = 0; i < cFactories; i++)
                {
                stream = ((WrapperStreamFactory) listSvc.get(i)).getOutputStream(stream);
                // Each protocol-aware layer gets a fresh ProtocolContext that carries the message
                // being written.
                if (stream instanceof ProtocolAwareStream)
                    {
                    ((ProtocolAwareStream) stream).setProtocolContext(getProtocolContext(msg));
                    }
                }
            }
        
        // all services list
        java.util.List listAll = getWrapperStreamFactoryAllList();
        if (listAll != null)
            {
            if (stream == null)
                {
                stream = new WrapperDataOutputStream(out);
                }
            int cFactories = listAll.size();
            for (int i = 0; i < cFactories; i++)
                {
                stream = ((WrapperStreamFactory) listAll.get(i)).getOutputStream(stream);
                if (stream instanceof ProtocolAwareStream)
                    {
                    ((ProtocolAwareStream) stream).setProtocolContext(getProtocolContext(msg));
                    }
                }
            }
        
        // If no factory is configured the original output is returned. A final stream that is not
        // already a BufferOutput is adapted through a DataOutputStream.
        return stream == null
               ? out
               : stream instanceof WriteBuffer.BufferOutput
                 ? (WriteBuffer.BufferOutput) stream
                 : new WrapperBufferOutput(new DataOutputStream(stream));
        }

    /**
     * Wrap the given stream with the configured stream factories, if any.
     * 
     * @param in   the stream to wrap
     * @param msg  the Message being read
     * 
     * @return the wrapped stream
     */
    protected com.tangosol.io.ReadBuffer.BufferInput wrapStream(com.tangosol.io.ReadBuffer.BufferInput in, Message msg)
        {
        InputStream stream = null;
        
        // all services list
        List listAll = getWrapperStreamFactoryAllList();
        // On input the all-services factories are applied first and the service factories second.
        // This is the reverse of the output side, so each wrapping is undone in the opposite order
        // it was added.
        if (listAll != null)
            {
            stream = new WrapperDataInputStream(in);
            int cFactories = listAll.size();
            for (int i = 0; i < cFactories; i++)
                {
                stream = ((WrapperStreamFactory) listAll.get(i)).getInputStream(stream);
                if (stream instanceof ProtocolAwareStream)
                    {
                    ((ProtocolAwareStream) stream).setProtocolContext(getProtocolContext(msg));
                    }
                }
            }
        
        // internal Service list
        List listSvc = getWrapperStreamFactoryList();
        if (listSvc != null)
            {
            if (stream == null)
                {
                stream = new WrapperDataInputStream(in);
                }
            int cFactories = listSvc.size();
            for (int i = 0; i < cFactories; i++)
                {
                stream = ((WrapperStreamFactory) listSvc.get(i)).getInputStream(stream);
                if (stream instanceof ProtocolAwareStream)
                    {
                    ((ProtocolAwareStream) stream).setProtocolContext(getProtocolContext(msg));
                    }
                }
            }
        
        return stream == null
               ? in
               : stream instanceof ReadBuffer.BufferInput
                 ? (ReadBuffer.BufferInput) stream
                 : new WrapperBufferInput(new DataInputStream(stream));
        }
    }
