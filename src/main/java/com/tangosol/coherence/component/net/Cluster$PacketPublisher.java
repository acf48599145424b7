package com.tangosol.coherence.component.net;

import com.tangosol.coherence.component.net.memberSet.ActualMemberSet;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.ClusterService;

import java.util.Iterator;

/**
 * Cluster-specific packet publisher. It routes exceptions and slow or undeliverable packets to the
 * owning Cluster and its ClusterService.
 */
public class Cluster$PacketPublisher
        extends com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor.PacketPublisher
    {
    // Default constructor
    public Cluster$PacketPublisher()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Cluster$PacketPublisher(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // Passing false defers initialization, so the defaults below are applied once.
        super(sName, compParent, false);
        
        if (fInit)
            {
            __init();
            }
        }

    //++ getter for static property _Instance
    /**
     * Getter for property _Instance.
     */
    public static com.tangosol.coherence.Component get_Instance()
        {
        return new Cluster$PacketPublisher();
        }
    //-- getter for static property _Instance

    //++ getter for autogen property _Module
    /**
     * Returns the global [design time] parent component.
     */
    private com.tangosol.coherence.Component get_Module()
        {
        // The direct parent must be a Cluster, since callers cast the result without checking.
        return this.get_Parent();
        }
    //-- getter for autogen property _Module


    // Declared at the super level
    public void halt()
        {
        super.halt();
        }

    // Declared at the super level
    public void onException(Throwable e)
        {
        ((Cluster) get_Module()).onException(e);
        }

    // Accessor for the property "StatsCpu"
    /**
     * Setter for property StatsCpu.
     */
    public void setStatsCpu(long cMillis)
        {
        super.setStatsCpu(cMillis);
        }

    // Accessor for the property "StatsSent"
    /**
     * Setter for property StatsSent.
     */
    public void setStatsSent(long cPackets)
        {
        super.setStatsSent(cPackets);
        }

    // Declared at the super level
    /**
     * Initializes the properties and children of this component.
     */
    public void __init()
        {
        // state initialization: private properties
        __initPrivate();
        
        // property initialization
        try
            {
            setAckdPacketListTemp(new com.tangosol.util.RecyclingLinkedList());
            // Clogging is tuned by a count of 1024 and a delay of 32.
            setCloggedCount(1024);
            setCloggedDelay(32);
            setDaemonState(0);
            // A guard recovery fraction of 0.9 applies against a 60000 ms guard timeout.
            setDefaultGuardRecovery(0.9F);
            setDefaultGuardTimeout(60000L);
            setLostPacketListTemp(new com.tangosol.util.RecyclingLinkedList());
            setMulticastEnabled(true);
            // Multicast is enabled, with a threshold of 0.25.
            setMulticastThreshold(0.25);
            setSingleMemberSetTemp(new com.tangosol.coherence.component.net.memberSet.SingleMemberSet());
            }
        catch (java.lang.Exception e)
            {
            throw new com.tangosol.util.WrapperException(e);
            }
        
        // containment initialization: children
        _addChild(new Cluster$PacketPublisher$AckQueue("AckQueue", this, true), "AckQueue");
        // The children are attached before set_Constructed, so they exist as soon as the publisher
        // reports itself constructed.
        _addChild(new Cluster$PacketPublisher$ConfirmationQueue("ConfirmationQueue", this, true), "ConfirmationQueue");
        _addChild(new Cluster$PacketPublisher$InQueue("InQueue", this, true), "InQueue");
        _addChild(new Cluster$PacketPublisher$MemberSet("MemberSet", this, true), "MemberSet");
        // OutgoingMessageArray uses the base packetProcessor class directly, not a
        // Cluster-specific subclass.
        _addChild(new com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor.PacketPublisher$OutgoingMessageArray("OutgoingMessageArray", this, true), "OutgoingMessageArray");
        _addChild(new Cluster$PacketPublisher$ResendQueue("ResendQueue", this, true), "ResendQueue");
        
        // signal the end of the initialization
        set_Constructed(true);
        }
    
    // Declared at the super level
    /**
     * Private initializer (properties with the initializer expression).
     */
    protected void __initPrivate()
        {
        
        super.__initPrivate();
        }

    //++ Java CLASS
    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        try
            {
            Class clz = Class.forName("com.tangosol.coherence/component/net/Cluster$PacketPublisher".replace('/', '.'));
            return clz;
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
       }
    //-- Java CLASS
    
    // Declared at the super level
    public void onSlowPacket(com.tangosol.coherence.component.net.packet.MessagePacket packet)
        {
        // The cast throws ClassCastException if the parent is not a Cluster.
        Cluster    cluster = (Cluster) get_Module();
        ClusterService service = cluster.getClusterService();
        
        int     nToId = packet.getToId();
        // A destination id of 0 means the packet is addressed to a member set rather than to one
        // member.
        boolean fOne  = nToId != 0;
        if (fOne)
            {
            // getMember may return null for a departed member, and that null is passed to
            // verifyMemberSlow as is.
            service.verifyMemberSlow(getMember(nToId), packet);
            }
        else
            {
            MemberSet setToMember = packet.getToMemberSet();
            // A multi-member packet with no member set is skipped silently.
            if (setToMember != null)
                {
                for (Iterator iter = setToMember.iterator(); iter.hasNext(); )
                    {
                    Member member = (Member) iter.next();
                    service.verifyMemberSlow(member, packet);
                    }
                }
            }
        }

    // Declared at the super level
    public void onUndeliverablePacket(com.tangosol.coherence.component.net.packet.MessagePacket packet)
        {
        Cluster    cluster = (Cluster) get_Module();
        ClusterService service = cluster.getClusterService();
        
        MemberSet setLate = null;
        int     nToId = packet.getToId();
        // A nonzero id means a single destination. That member is reported only if it can still be
        // found.
        if (nToId != 0)
            {
            // verify if the member is still a cluster member
            Member member = getMember(nToId);
            if (member != null)
                {
                setLate = new ActualMemberSet();
                setLate.add(member);
                }
            }
        else
            {
            // verify if any of the members are still cluster members
            MemberSet setToMember = packet.getToMemberSet();
            // An empty or null member set produces no notification.
            if (setToMember != null && !setToMember.isEmpty())
                {
                // A copy is made so the notification does not share or alter the packet's own
                // member set.
                setLate = new ActualMemberSet(); // need a copy
                setLate.addAll(setToMember);     // of the set
                }
            }
        
        // A timeout is raised only when at least one destination member remains.
        if (setLate != null)
            {
            service.doNotifyTcmpTimeout(packet, setLate);
            }
        }
}
