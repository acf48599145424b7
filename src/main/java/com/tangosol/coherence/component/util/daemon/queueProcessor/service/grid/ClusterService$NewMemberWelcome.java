/*
 * Carries the welcoming member's UID, preferred packet length and port, and one record per service
 * it runs, each record held at the same index of six parallel arrays. A joining member receiving
 * it checks that the transport sender has the UID the message names. It then stores the sender's
 * preferences and adds the sender to each listed service's member set with its version, join time
 * and state. Finally it marks the sender as welcomed in the cluster service's member set and calls
 * checkJoined. checkJoined reads those welcomed flags, which NewMemberWelcomeAnnounce also sets at
 * the senior. It moves this member from JOINING to JOINED once no older member is still unwelcomed
 * and at least one member has welcomed it, then welcomes the younger members itself.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.MemberSet;
import com.tangosol.coherence.component.net.ServiceInfo;
import com.tangosol.coherence.component.net.memberSet.actualMemberSet.ServiceMemberSet;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$MemberConfigUpdate;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;
import com.tangosol.util.UUID;

import java.io.IOException;
import java.util.Iterator;

/**
 * A member's welcome to a joining member: the services it runs (ClusterService.populateWelcomeMessage).
 * Once every older member has welcomed it, the joining member has joined.
 */
public class ClusterService$NewMemberWelcome
        extends com.tangosol.coherence.component.net.Message
    {
    // ---- Fields declarations ----

    // The UID of the welcoming member.
    private UUID __m_FromMemberUid;

    // The welcoming member's preferred packet length.
    private int __m_PreferredPacketLength;

    // The welcoming member's preferred port.
    private int __m_PreferredPort;

    // The services the welcoming member runs.
    private int __m_ServiceCount;
    /**
     * Index i in all six arrays describes the same service; setServiceCount allocates them
     * together.
     */
    private int[] __m_ServiceId;
    private String[] __m_ServiceName;
    private String[] __m_ServiceType;
    private String[] __m_ServiceVersion;
    private long[] __m_ServiceJoinTime;
    private int[] __m_ServiceState;

    // Default constructor
    public ClusterService$NewMemberWelcome()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$NewMemberWelcome(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    // Main initializer
    public void __init()
        {
        __initPrivate();

        setMessageType(45);

        set_Constructed(true);
        }

    public UUID getFromMemberUid()
        {
        return __m_FromMemberUid;
        }

    public void setFromMemberUid(UUID value)
        {
        __m_FromMemberUid = value;
        }

    public int getPreferredPacketLength()
        {
        return __m_PreferredPacketLength;
        }

    public void setPreferredPacketLength(int value)
        {
        __m_PreferredPacketLength = value;
        }

    public int getPreferredPort()
        {
        return __m_PreferredPort;
        }

    public void setPreferredPort(int value)
        {
        __m_PreferredPort = value;
        }

    public int getServiceCount()
        {
        return __m_ServiceCount;
        }

    /**
     * Reallocates all six arrays at length c and discards earlier entries, so it must run before
     * any indexed setter, which would otherwise fail on a null or short array; a negative c throws
     * NegativeArraySizeException.
     */
    public void setServiceCount(int c)
        {
        __m_ServiceCount = c;
        __m_ServiceId = new int[c];
        __m_ServiceName = new String[c];
        __m_ServiceType = new String[c];
        __m_ServiceVersion = new String[c];
        __m_ServiceJoinTime = new long[c];
        __m_ServiceState = new int[c];
        }

    /**
     * Valid indexes run from 0 to getServiceCount() - 1; the array bounds are the only check.
     */
    public int getServiceId(int i)
        {
        return __m_ServiceId[i];
        }

    public void setServiceId(int i, int value)
        {
        __m_ServiceId[i] = value;
        }

    public String getServiceName(int i)
        {
        return __m_ServiceName[i];
        }

    public void setServiceName(int i, String value)
        {
        __m_ServiceName[i] = value;
        }

    public String getServiceType(int i)
        {
        return __m_ServiceType[i];
        }

    public void setServiceType(int i, String value)
        {
        __m_ServiceType[i] = value;
        }

    public String getServiceVersion(int i)
        {
        return __m_ServiceVersion[i];
        }

    public void setServiceVersion(int i, String value)
        {
        __m_ServiceVersion[i] = value;
        }

    public long getServiceJoinTime(int i)
        {
        return __m_ServiceJoinTime[i];
        }

    public void setServiceJoinTime(int i, long value)
        {
        __m_ServiceJoinTime[i] = value;
        }

    public int getServiceState(int i)
        {
        return __m_ServiceState[i];
        }

    public void setServiceState(int i, int value)
        {
        __m_ServiceState[i] = value;
        }

    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        super.read(input);
        UUID uidFromMemberUid = new UUID();
        // The UID comes first, matching writeExternal in write.
        uidFromMemberUid.readExternal(input);
        setFromMemberUid(uidFromMemberUid);
        setPreferredPacketLength(input.readInt());
        setPreferredPort(input.readInt());
        // The count is read before the records so setServiceCount can size the arrays the loop
        // fills.
        int cServiceCount = input.readInt();
        setServiceCount(cServiceCount);
        for (int i = 0; i < cServiceCount; i++)
            {
            // Each record is id, name, type, version, join time, state, the same order as the
            // write loop; the strings pass through readValue and are cast to String.
            setServiceId(i, input.readInt());
            setServiceName(i, (String) Grid$MemberConfigUpdate.readValue(input));
            setServiceType(i, (String) Grid$MemberConfigUpdate.readValue(input));
            setServiceVersion(i, (String) Grid$MemberConfigUpdate.readValue(input));
            setServiceJoinTime(i, input.readLong());
            setServiceState(i, input.readInt());
            }
        }

    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.write(output);
        // FromMemberUid must be set before sending, since writeExternal is called on it directly.
        getFromMemberUid().writeExternal(output);
        output.writeInt(getPreferredPacketLength());
        output.writeInt(getPreferredPort());
        int cServiceCount = getServiceCount();
        output.writeInt(cServiceCount);
        for (int i = 0; i < cServiceCount; i++)
            {
            output.writeInt(getServiceId(i));
            Grid$MemberConfigUpdate.writeValue(output, getServiceName(i));
            Grid$MemberConfigUpdate.writeValue(output, getServiceType(i));
            Grid$MemberConfigUpdate.writeValue(output, getServiceVersion(i));
            output.writeLong(getServiceJoinTime(i));
            output.writeInt(getServiceState(i));
            }
        }

    public void onReceived()
        {
        super.onReceived();

        ClusterService service = (ClusterService) getService();
        Member memberFrom = getFromMember();
        // Ignored unless this member is joining, the sender is known and its UID equals the UID in
        // the message.
        if (service.getState() != ClusterService.STATE_JOINING || memberFrom == null
                || !memberFrom.getUid32().equals(getFromMemberUid()))
            {
            return;
            }

        int nFrom = memberFrom.getId();
        // The sender's preferences are stored on its Member object, not on this message.
        memberFrom.setPreferredPacketLength(getPreferredPacketLength());
        memberFrom.setPreferredPort(getPreferredPort());

        for (int i = 0, c = getServiceCount(); i < c; i++)
            {
            int         nServiceId = getServiceId(i);
            // Service id 0 uses the existing info from getServiceInfo(0); any other id goes
            // through ensureServiceInfo with the listed name and type.
            ServiceInfo info       = nServiceId == 0 ? service.getServiceInfo(0)
                : service.ensureServiceInfo(nServiceId, getServiceName(i), getServiceType(i));
            ServiceMemberSet setMember = info.getMemberSet();

            // The sender is added first; the three values after it are keyed by its id nFrom.
            setMember.add(memberFrom);
            setMember.setServiceVersion(nFrom, getServiceVersion(i));
            setMember.setServiceJoinTime(nFrom, getServiceJoinTime(i));
            setMember.setState(nFrom, getServiceState(i));
            }
        // This flag is what checkJoined counts as a welcome.
        service.getServiceMemberSet().setServiceJoined(nFrom);

        checkJoined(service);
        }

    /**
     * A joining member is joined once every older member has welcomed it; also checked when
     * a member it waited for has left (ClusterService$NotifyMemberLeft). A younger member that
     * is still joining waits for this one, which welcomes it once joined: a joining member
     * does not answer a welcome request.
     */
    static void checkJoined(ClusterService service)
        {
        Member           memberThis = service.getThisMember();
        ServiceMemberSet setCluster = service.getServiceMemberSet();
        // Only a joining member with a known identity can complete a join.
        if (service.getState() != ClusterService.STATE_JOINING || memberThis == null)
            {
            return;
            }

        // Younger members that have not welcomed this one are collected so this member can welcome
        // them once joined.
        MemberSet setYounger = new MemberSet();
        int       cWelcomed  = 0;
        for (Iterator iter = service.getClusterMemberSet().iterator(); iter.hasNext(); )
            {
            Member member = (Member) iter.next();
            // Compared by identity, so this member itself is neither counted nor collected.
            if (member != memberThis)
                {
                // A welcome counts no matter how old the welcoming member is.
                if (setCluster.isServiceJoined(member.getId()))
                    {
                    cWelcomed++;
                    }
                else if (member.getTimestamp() > memberThis.getTimestamp()
                        || (member.getTimestamp() == memberThis.getTimestamp() && member.getId() > memberThis.getId()))
                    {
                    // Younger means a later timestamp, or the same timestamp and a higher id; with
                    // this member at timestamp 100 and id 4, a member at 100 with id 5 is younger
                    // and one at 100 with id 3 is older.
                    setYounger.add(member);
                    }
                else
                    {
                    // An older member has not welcomed yet, so the state stays JOINING; a later
                    // welcome or a departure calls this again.
                    return;
                    }
                }
            }
        // At least one welcome is required; with no other members, or only younger ones, the state
        // stays JOINING. Example: this member, older A welcomed, younger B not yet: cWelcomed is
        // 1, so it joins and welcomes B.
        if (cWelcomed > 0)
            {
            // Set before sending, so from here on this member also answers welcome requests.
            service.setState(ClusterService.STATE_JOINED);
            if (!setYounger.isEmpty())
                {
                ClusterService$NewMemberWelcome msg = (ClusterService$NewMemberWelcome)
                    service.instantiateMessage("NewMemberWelcome");
                // One message goes to the whole younger set, filled the same way as the reply to a
                // request.
                msg.setToMemberSet(setYounger);
                service.populateWelcomeMessage(msg);
                service.send(msg);
                }
            }
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$NewMemberWelcome.class;
        }
    }
