/*
 * Keeps the id, name and type of one service as plain fields and hands every per-member question,
 * such as join time, version and the oldest member, to its ServiceMemberSet. The set is made with
 * the object and never replaced, so all member data lives in that one instance. Nothing here
 * synchronizes, so concurrent callers rely on whatever the set itself guarantees.
 */
package com.tangosol.coherence.component.net;

/**
 * What this node knows about one cluster service: its id, name and type and the Members
 * running it (with their join times and versions).
 */
public class ServiceInfo
        extends com.tangosol.coherence.component.Net
        implements com.tangosol.net.ServiceInfo
    {
    // ---- Fields declarations ----

    private int __m_ServiceId;
    /**
     * Name and type stay null until set.
     */
    private String __m_ServiceName;
    private String __m_ServiceType;

    // the Members running the service
    private com.tangosol.coherence.component.net.memberSet.actualMemberSet.ServiceMemberSet __m_MemberSet =
            new com.tangosol.coherence.component.net.memberSet.actualMemberSet.ServiceMemberSet();

    // Default constructor
    public ServiceInfo()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public ServiceInfo(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        // The base constructor got false, so __init runs only here and only when fInit is true.
        if (fInit)
            {
            __init();
            }
        }

    public static com.tangosol.coherence.Component get_Instance()
        {
        return new ServiceInfo();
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

    public int getServiceId()
        {
        return __m_ServiceId;
        }

    public void setServiceId(int nId)
        {
        __m_ServiceId = nId;
        }

    public String getServiceName()
        {
        return __m_ServiceName;
        }

    public void setServiceName(String sName)
        {
        __m_ServiceName = sName;
        }

    public String getServiceType()
        {
        return __m_ServiceType;
        }

    public void setServiceType(String sType)
        {
        __m_ServiceType = sType;
        }

    public com.tangosol.coherence.component.net.memberSet.actualMemberSet.ServiceMemberSet getMemberSet()
        {
        // Returns the held set itself, so members added or removed through it change this
        // ServiceInfo directly.
        return __m_MemberSet;
        }

    /**
     * The Member that has run the service longest.
     */
    public Member getOldestMember()
        {
        // The answer comes entirely from the member set; this class adds no check for an empty
        // set.
        return getMemberSet().getOldestMember();
        }

    public long getServiceJoinTime(int nMemberId)
        {
        // Join times and versions are looked up and stored by int member id, not by Member object.
        return getMemberSet().getServiceJoinTime(nMemberId);
        }

    public void setServiceJoinTime(int nMemberId, long ldt)
        {
        getMemberSet().setServiceJoinTime(nMemberId, ldt);
        }

    public String getServiceVersion(int nMemberId)
        {
        return getMemberSet().getServiceVersion(nMemberId);
        }

    public void setServiceVersion(int nMemberId, String sVersion)
        {
        getMemberSet().setServiceVersion(nMemberId, sVersion);
        }

    public String toString()
        {
        // Name and type print as null when unset; the member set goes on its own line.
        return "ServiceInfo(Id=" + getServiceId() + ", Name=" + getServiceName()
            + ", Type=" + getServiceType() + "\n  MemberSet=" + getMemberSet() + "\n)";
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            // Converts the slash path to a dotted name; a missing class surfaces as
            // NoClassDefFoundError.
            return Class.forName("com.tangosol.coherence/component/net/ServiceInfo".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
