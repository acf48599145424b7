package com.tangosol.coherence.component.util.daemon;

import com.tangosol.coherence.component.net.ClusterConfig;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.ClusterService;

/**
 * Watches the machines of the other cluster members. Every WaitMillis it checks the next
 * machine address in turn: when the address does not answer a reachability check within
 * ip-timeout, ip-attempts times in a row, the ClusterService is told (doNotifyIpTimeout) so
 * that the members on it become suspect. Machines that host this member are not watched.
 * Without configure() (ip-timeout x ip-attempts = 0) there is nothing to check.
 */
public class IpMonitor
        extends com.tangosol.coherence.component.util.Daemon
    {
    // ---- Fields declarations ----

    // the service told about unreachable addresses
    private ClusterService __m_ClusterService;

    // how long one reachability check may take
    private int __m_TimeoutMillis;

    // failed checks in a row after which an address counts as unreachable
    private int __m_Attempts;

    // the watched addresses: InetAddress -> Set of the Members on it (in check order)
    private final java.util.Map __m_AddressMap = new java.util.LinkedHashMap();

    // the address checked last
    private java.net.InetAddress __m_LastAddress;

    // statistics
    private volatile long __m_StatsChecks;
    private volatile long __m_StatsTimeouts;

    // Default constructor
    public IpMonitor()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public IpMonitor(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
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

    /**
     * Take the check timeout and attempts from the configuration.
     */
    public void configure(ClusterConfig config, ClusterService service)
        {
        __m_ClusterService = service;
        // Negative timeouts become 0 and longer ones are capped at Integer.MAX_VALUE, since
        // InetAddress.isReachable takes an int. A timeout of 0 turns checking off in onWait.
        __m_TimeoutMillis  = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, config.getIpMonitorTimeout()));
        // A negative count becomes 0, which also turns checking off.
        __m_Attempts       = Math.max(0, config.getIpMonitorAttempts());
        }

    public ClusterService getClusterService()
        {
        return __m_ClusterService;
        }

    public int getTimeoutMillis()
        {
        return __m_TimeoutMillis;
        }

    public int getAttempts()
        {
        return __m_Attempts;
        }

    public String getThreadName()
        {
        return "IpMonitor";
        }

    /**
     * Watch the machine of a member that joined, unless this member runs on it too.
     */
    public void onMemberJoined(Member member)
        {
        java.net.InetAddress addr = member.getAddress();
        // Members without an address, and those on this member's own machine, are never watched.
        if (addr == null || isLocal(addr))
            {
            return;
            }
        // The map is changed by member events and read by the daemon thread; every access holds
        // its lock.
        synchronized (__m_AddressMap)
            {
            java.util.Set setMember = (java.util.Set) __m_AddressMap.get(addr);
            if (setMember == null)
                {
                // One set per address, since several members may run on one machine.
                __m_AddressMap.put(addr, setMember = new java.util.HashSet());
                }
            setMember.add(member);
            }
        }

    /**
     * Stop watching the machine of a member that left once no member is left on it.
     */
    public void onMemberLeft(Member member)
        {
        java.net.InetAddress addr = member.getAddress();
        synchronized (__m_AddressMap)
            {
            java.util.Set setMember = (java.util.Set) __m_AddressMap.get(addr);
            // The address is dropped only when its last member leaves; a member that was never
            // added changes nothing.
            if (setMember != null && setMember.remove(member) && setMember.isEmpty())
                {
                __m_AddressMap.remove(addr);
                }
            }
        }

    // true if this member runs on the address
    private boolean isLocal(java.net.InetAddress addr)
        {
        ClusterService service = getClusterService();
        // Before configure() there is no service, so no address counts as local.
        Member memberThis = service == null ? null : service.getThisMember();
        return memberThis != null && addr.equals(memberThis.getAddress());
        }

    /**
     * The address to check next (after the last one checked), or null.
     */
    protected java.net.InetAddress nextAddress()
        {
        synchronized (__m_AddressMap)
            {
            java.util.Iterator iter = __m_AddressMap.keySet().iterator();
            java.net.InetAddress addrFirst = iter.hasNext() ? (java.net.InetAddress) iter.next() : null;
            java.net.InetAddress addrLast  = __m_LastAddress;
            java.net.InetAddress addrNext  = addrFirst;
            // Round robin in join order: with A, B, C and B checked last, C is next; after C it
            // wraps to A. If the last address was dropped, the first one is next. An empty map
            // gives null.
            if (addrLast != null && __m_AddressMap.containsKey(addrLast))
                {
                for (java.net.InetAddress addr = addrFirst; addr != null;
                        addr = iter.hasNext() ? (java.net.InetAddress) iter.next() : null)
                    {
                    if (addr.equals(addrLast))
                        {
                        addrNext = iter.hasNext() ? (java.net.InetAddress) iter.next() : addrFirst;
                        break;
                        }
                    }
                }
            __m_LastAddress = addrNext;
            return addrNext;
            }
        }

    /**
     * Check the next address, then wait.
     */
    protected void onWait()
            throws InterruptedException
        {
        int cAttempts = getAttempts();
        int cMillis   = getTimeoutMillis();
        // No address is taken when attempts or timeout is 0, so nothing is checked until
        // configure() sets both.
        java.net.InetAddress addr = cAttempts > 0 && cMillis > 0 ? nextAddress() : null;
        if (addr != null && !isReachable(addr, cMillis, cAttempts))
            {
            // The check ran without the lock and may have taken a while, so the address is looked
            // up again before anyone is told.
            synchronized (__m_AddressMap)
                {
                if (!__m_AddressMap.containsKey(addr))
                    {
                    addr = null; // its members left meanwhile
                    }
                }
            if (addr != null)
                {
                // Only timeouts that are reported are counted.
                __m_StatsTimeouts++;
                getClusterService().doNotifyIpTimeout(addr);
                }
            }

        // The wait comes after the check, so one address is checked per wakeup.
        super.onWait();
        }

    // true if the address answers within cAttempts checks of cMillis each
    private boolean isReachable(java.net.InetAddress addr, int cMillis, int cAttempts)
        {
        // An address that does not answer holds this thread up to cAttempts x cMillis, e.g. 3 x
        // 5000 ms = 15 s, before the timeout is reported.
        for (int i = 0; i < cAttempts && !isExiting(); i++)
            {
            heartbeat();
            __m_StatsChecks++;
            try
                {
                if (addr.isReachable(cMillis))
                    {
                    return true;
                    }
                }
            catch (java.io.IOException e)
                {
                // an error counts as a failed attempt
                }
            }
        // While exiting, the address counts as reachable, so a stopping monitor reports no
        // timeout.
        return isExiting();
        }

    public String formatStats()
        {
        int cAddr;
        synchronized (__m_AddressMap)
            {
            cAddr = __m_AddressMap.size();
            }
        // The counters are volatile and read without the lock.
        return "Addresses=" + cAddr + ", Checks=" + __m_StatsChecks + ", Timeouts=" + __m_StatsTimeouts;
        }

    public void resetStats()
        {
        __m_StatsChecks   = 0L;
        __m_StatsTimeouts = 0L;
        }

    public String toString()
        {
        StringBuilder sb = new StringBuilder("IpMonitor{State=")
            .append(isStarted() ? "started" : "stopped")
            .append(", TimeoutMillis=").append(getTimeoutMillis())
            .append(", Attempts=").append(getAttempts())
            .append(", Addresses=");
        synchronized (__m_AddressMap)
            {
            sb.append(__m_AddressMap.keySet());
            }
        return sb.append('}').toString();
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com.tangosol.coherence/component/util/daemon/IpMonitor".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
