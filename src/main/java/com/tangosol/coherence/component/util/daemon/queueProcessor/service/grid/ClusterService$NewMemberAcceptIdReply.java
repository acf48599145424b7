/*
 * Carries the senior's view of the cluster as two groups of parallel arrays: members with their
 * ClusterService versions, and services with id, name and type. setMemberCount and setServiceCount
 * allocate those arrays, so a count must be set before the indexed setters, and setting it again
 * discards any entries already stored. On the wire it is the member count, each member followed by
 * its version, then the service count, and for each service its id, name and type; read follows
 * that same order. On receipt while joining, it registers every other member and each named
 * service with a positive id, then sends a NewMemberWelcomeRequest to the other members.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$MemberConfigUpdate;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;

import java.io.IOException;

/**
 * The senior's list of the members and services of the cluster for an admitted member,
 * which then asks every other member for a welcome (NewMemberWelcomeRequest).
 */
public class ClusterService$NewMemberAcceptIdReply
        extends com.tangosol.coherence.component.net.Message
    {
    // ---- Fields declarations ----

    // Members and their ClusterService versions.
    private int __m_MemberCount;
    /**
     * The two arrays share one index: the version at index i belongs to the member at index i.
     */
    private Member[] __m_Member;
    private String[] __m_ServiceVersion;

    // The registered services.
    private int __m_ServiceCount;
    /**
     * The service arrays also share one index, i, across id, name and type.
     */
    private int[] __m_ServiceId;
    private String[] __m_ServiceName;
    private String[] __m_ServiceType;

    // Default constructor
    public ClusterService$NewMemberAcceptIdReply()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterService$NewMemberAcceptIdReply(String sName, Component compParent, boolean fInit)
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

        setMessageType(41);

        set_Constructed(true);
        }

    public int getMemberCount()
        {
        return __m_MemberCount;
        }

    public void setMemberCount(int c)
        {
        __m_MemberCount = c;
        // New arrays start as nulls. Every index below the count must be filled before write runs,
        // because write calls getMember(i).write with no null test.
        __m_Member = new Member[c];
        __m_ServiceVersion = new String[c];
        }

    public Member getMember(int i)
        {
        return __m_Member[i];
        }

    public void setMember(int i, Member value)
        {
        __m_Member[i] = value;
        }

    public String getServiceVersion(int i)
        {
        return __m_ServiceVersion[i];
        }

    public void setServiceVersion(int i, String value)
        {
        __m_ServiceVersion[i] = value;
        }

    public int getServiceCount()
        {
        return __m_ServiceCount;
        }

    public void setServiceCount(int c)
        {
        __m_ServiceCount = c;
        // Ids start at 0, and onReceived skips any entry whose id is 0 or less.
        __m_ServiceId = new int[c];
        __m_ServiceName = new String[c];
        __m_ServiceType = new String[c];
        }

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

    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        super.read(input);
        // The count is read before any entry so that the arrays can be sized first. A negative
        // count makes the array allocation in setMemberCount throw.
        int cMemberCount = input.readInt();
        setMemberCount(cMemberCount);
        for (int i = 0; i < cMemberCount; i++)
            {
            Member member = new Member();
            member.read(input);
            setMember(i, member);
            // Each version follows its own member, the same interleaving write uses.
            setServiceVersion(i, (String) Grid$MemberConfigUpdate.readValue(input));
            }
        int cServiceCount = input.readInt();
        setServiceCount(cServiceCount);
        for (int i = 0; i < cServiceCount; i++)
            {
            // Id, name and type are read in the order write emits them.
            setServiceId(i, input.readInt());
            setServiceName(i, (String) Grid$MemberConfigUpdate.readValue(input));
            setServiceType(i, (String) Grid$MemberConfigUpdate.readValue(input));
            }
        }

    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.write(output);
        int cMemberCount = getMemberCount();
        output.writeInt(cMemberCount);
        for (int i = 0; i < cMemberCount; i++)
            {
            getMember(i).write(output);
            Grid$MemberConfigUpdate.writeValue(output, getServiceVersion(i));
            }
        int cServiceCount = getServiceCount();
        output.writeInt(cServiceCount);
        for (int i = 0; i < cServiceCount; i++)
            {
            output.writeInt(getServiceId(i));
            Grid$MemberConfigUpdate.writeValue(output, getServiceName(i));
            Grid$MemberConfigUpdate.writeValue(output, getServiceType(i));
            }
        }

    public void onReceived()
        {
        super.onReceived();

        ClusterService service = (ClusterService) getService();
        Member memberThis = service.getThisMember();
        // Acts only while the service is joining and this member already has its identity. A reply
        // that arrives in any other state returns without changes.
        if (service.getState() != ClusterService.STATE_JOINING || memberThis == null)
            {
            return;
            }

        for (int i = 0, c = getMemberCount(); i < c; i++)
            {
            Member member = getMember(i);
            // This member's own entry is skipped by id, so only the others go through
            // ensureMember.
            if (member.getId() != memberThis.getId())
                {
                service.ensureMember(member, getServiceVersion(i));
                }
            }

        for (int i = 0, c = getServiceCount(); i < c; i++)
            {
            // Entries with an id of 0 or less, or with a null name, are not registered. An index
            // that was never given an id keeps the default 0 and is skipped this way.
            if (getServiceId(i) > 0 && getServiceName(i) != null)
                {
                service.ensureServiceInfo(getServiceId(i), getServiceName(i), getServiceType(i));
                }
            }

        // The welcome request is built only after both loops, so the members and services in this
        // reply are registered before it is sent.
        ClusterService$NewMemberWelcomeRequest msg = (ClusterService$NewMemberWelcomeRequest)
            service.instantiateMessage("NewMemberWelcomeRequest");
        msg.setToMemberSet(service.getOthersMemberSet());
        service.send(msg);
        }

    // Looks up the Class object of this component.
    public static Class get_CLASS()
        {
        return ClusterService$NewMemberAcceptIdReply.class;
        }
    }
