/*
 * Holds one cluster member's identity, this node's view of that member's state, and the packet
 * counters and traffic times kept for it. configure fills in the identity of the local member from
 * the cluster configuration and its listener address. write and read move that identity in one
 * fixed field order, and the Externalizable methods delegate to them. equals and hashCode depend
 * only on Uid32. toString(int) puts together a description whose license and statistics parts are
 * switched on by bit flags. The static initializer registers FlowControl as the child class
 * returned by get_ChildClasses.
 */
package com.tangosol.coherence.component.net;

/**
 * A cluster member: its identity (id, UID, timestamp, address, port, location names), its
 * state as seen by this node (dead, deaf, timed out, zombie) and its traffic times and stats.
 * A Member travels inside join messages through write(DataOutput) and read(DataInput).
 */
public class Member
        extends com.tangosol.coherence.component.Net
        implements com.tangosol.net.Member, java.io.Externalizable
    {
    // ---- Fields declarations ----

    /**
     * toString(int) option: add the edition, mode and CPU details.
     */
    public static final int SHOW_LICENSE = 1;

    /**
     * toString(int) option: add the traffic statistics.
     */
    public static final int SHOW_STATS = 2;

    /**
     * Written as a short by write and read back unsigned, so only ids 0 to 65535 survive the round
     * trip.
     */
    private int __m_Id;
    /**
     * Sole basis of equals and hashCode; while it is null a Member equals only itself.
     */
    private com.tangosol.util.UUID __m_Uid32;
    private com.tangosol.util.UID __m_Uid;
    private long __m_Timestamp;
    private java.net.InetAddress __m_Address;
    private int __m_Port;
    /**
     * Lazily built cache of Address and Port; setAddress and setPort reset it to null so
     * getSocketAddress rebuilds it from the new values.
     */
    private transient java.net.InetSocketAddress __m_SocketAddress;
    private int __m_PreferredPort;
    private int __m_PreferredPacketLength;
    private int __m_MachineId;
    /**
     * Edition, Mode and Priority each travel as a single byte, and read uses the signed readByte,
     * so a value such as 200 comes back as -56.
     */
    private int __m_Edition;
    private int __m_Mode;
    private int __m_Priority;
    /**
     * CPU and socket counts travel as shorts and are read unsigned, so they round-trip only within
     * 0 to 65535.
     */
    private int __m_CpuCount;
    private int __m_SocketCount;
    private String __m_ClusterName;
    private String __m_SiteName;
    private String __m_RackName;
    private String __m_MachineName;
    private String __m_ProcessName;
    private String __m_MemberName;
    private String __m_RoleName;

    // state of the member as seen by this node
    private volatile boolean __m_Dead;
    private volatile boolean __m_Deaf;
    private volatile boolean __m_TimedOut;
    private volatile boolean __m_Zombie;
    /**
     * A value of 0 is shown as "n/a" by formatAge in formatStats.
     */
    private volatile long __m_LastIncomingMillis;
    private volatile long __m_LastOutgoingMillis;
    private volatile long __m_LastSlowMillis;

    // the Ack to this member not yet sent (transport)
    private volatile com.tangosol.coherence.component.net.packet.notifyPacket.Ack __m_PacketAck;

    // the packet to this member up to which all were acknowledged (transport)
    private volatile com.tangosol.net.internal.PacketIdentifier __m_ContiguousToPacketId;

    // traffic statistics (packets)
    private volatile long __m_StatsSent;
    private volatile long __m_StatsResent;
    private volatile long __m_StatsReceived;
    private volatile long __m_StatsRepeated;
    /**
     * Despite the Stats prefix, this holds the time of the last resetStats call, not a packet
     * count.
     */
    private volatile long __m_StatsReset;

    /**
     * Map of child classes.
     */
    private static com.tangosol.util.ListMap __mapChildren;

    // Default constructor
    public Member()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Member(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    static
        {
        // Runs once when the class loads, so the children map exists before any instance asks for
        // it.
        __initStatic();
        }

    // Adds all of the children of this class into the children map
    private static void __initStatic()
        {
        __mapChildren = new com.tangosol.util.ListMap();
        __mapChildren.put("FlowControl", Member$FlowControl.get_CLASS());
        }

    public static com.tangosol.coherence.Component get_Instance()
        {
        return new Member();
        }

    protected java.util.Map get_ChildClasses()
        {
        return __mapChildren;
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

    // ---- identity ----

    /**
     * Configure this (local) Member from the cluster configuration and the address and port
     * its unicast listener is bound to.
     */
    public void configure(ClusterConfig config, java.net.InetAddress addr, int nPort)
        {
        // One reading of the clock feeds Timestamp, Uid32 and Uid, so all three carry the same
        // creation time.
        long ldtNow = com.tangosol.util.Base.getSafeTimeMillis();

        // CPU count, socket count and machine id
        int[] anCount = config.getCounters();

        setAddress(addr);
        setPort(nPort);
        setTimestamp(ldtNow);
        // anCount supplies the machine id from slot 2, and below the CPU count from slot 0 and the
        // socket count from slot 1.
        setMachineId(anCount[2]);
        setEdition(config.getEdition());
        setMode(config.getMode());
        setPriority(config.getMemberPriority());
        setClusterName(config.getClusterName());
        setSiteName(config.getSiteName());
        setRackName(config.getRackName());
        setMachineName(config.getMachineName());
        setProcessName(config.getProcessName());
        setMemberName(config.getMemberName());
        setRoleName(config.getRoleName());
        setCpuCount(anCount[0]);
        setSocketCount(anCount[1]);

        setUid32(new com.tangosol.util.UUID(ldtNow, addr, nPort, 0));
        // The cast to int keeps only the low 32 bits of the long produced from the address.
        setUid(new com.tangosol.util.UID((int) com.tangosol.util.UID.toLong(addr), ldtNow, nPort));
        }

    public int getId()
        {
        return __m_Id;
        }

    public void setId(int nId)
        {
        __m_Id = nId;
        }

    /**
     * The unique identity of this Member across the cluster's life time.
     */
    public com.tangosol.util.UUID getUid32()
        {
        return __m_Uid32;
        }

    public void setUid32(com.tangosol.util.UUID uid)
        {
        __m_Uid32 = uid;
        }

    public com.tangosol.util.UID getUid()
        {
        return __m_Uid;
        }

    public void setUid(com.tangosol.util.UID uid)
        {
        __m_Uid = uid;
        }

    /**
     * The time this Member was created (its join request time).
     */
    public long getTimestamp()
        {
        return __m_Timestamp;
        }

    public void setTimestamp(long ldt)
        {
        __m_Timestamp = ldt;
        }

    public java.net.InetAddress getAddress()
        {
        return __m_Address;
        }

    public void setAddress(java.net.InetAddress addr)
        {
        __m_Address = addr;
        // Clearing the cache here keeps getSocketAddress in step with the new address.
        __m_SocketAddress = null;
        }

    public int getPort()
        {
        return __m_Port;
        }

    public void setPort(int nPort)
        {
        __m_Port = nPort;
        // Same cache reset as setAddress, for a port change.
        __m_SocketAddress = null;
        }

    /**
     * The address and port of the member's unicast listener.
     */
    public java.net.InetSocketAddress getSocketAddress()
        {
        java.net.InetSocketAddress addr = __m_SocketAddress;
        // Returns null while no address is set. The cache is filled without locking, so concurrent
        // first calls may each create their own instance.
        if (addr == null && getAddress() != null)
            {
            __m_SocketAddress = addr = new java.net.InetSocketAddress(getAddress(), getPort());
            }
        return addr;
        }

    /**
     * The port of the member's preferred (large packet) unicast listener.
     */
    public int getPreferredPort()
        {
        return __m_PreferredPort;
        }

    public void setPreferredPort(int nPort)
        {
        __m_PreferredPort = nPort;
        }

    public int getPreferredPacketLength()
        {
        return __m_PreferredPacketLength;
        }

    public void setPreferredPacketLength(int cb)
        {
        __m_PreferredPacketLength = cb;
        }

    public int getMachineId()
        {
        return __m_MachineId;
        }

    public void setMachineId(int nId)
        {
        __m_MachineId = nId;
        }

    public int getEdition()
        {
        return __m_Edition;
        }

    public void setEdition(int nEdition)
        {
        __m_Edition = nEdition;
        }

    public int getMode()
        {
        return __m_Mode;
        }

    public void setMode(int nMode)
        {
        __m_Mode = nMode;
        }

    public int getPriority()
        {
        return __m_Priority;
        }

    public void setPriority(int nPriority)
        {
        __m_Priority = nPriority;
        }

    public int getCpuCount()
        {
        return __m_CpuCount;
        }

    public void setCpuCount(int c)
        {
        __m_CpuCount = c;
        }

    public int getSocketCount()
        {
        return __m_SocketCount;
        }

    public void setSocketCount(int c)
        {
        __m_SocketCount = c;
        }

    /**
     * A fresh {CPU count, socket count} array; callers may change it.
     */
    public int[] getStatsCount()
        {
        // Each call builds a new array, so callers changing it do not touch this Member.
        return new int[] {getCpuCount(), getSocketCount()};
        }

    public String getClusterName()
        {
        return __m_ClusterName;
        }

    public void setClusterName(String sName)
        {
        __m_ClusterName = sName;
        }

    public String getSiteName()
        {
        return __m_SiteName;
        }

    public void setSiteName(String sName)
        {
        __m_SiteName = sName;
        }

    public String getRackName()
        {
        return __m_RackName;
        }

    public void setRackName(String sName)
        {
        __m_RackName = sName;
        }

    public String getMachineName()
        {
        return __m_MachineName;
        }

    public void setMachineName(String sName)
        {
        __m_MachineName = sName;
        }

    public String getProcessName()
        {
        return __m_ProcessName;
        }

    public void setProcessName(String sName)
        {
        __m_ProcessName = sName;
        }

    public String getMemberName()
        {
        return __m_MemberName;
        }

    public void setMemberName(String sName)
        {
        __m_MemberName = sName;
        }

    public String getRoleName()
        {
        return __m_RoleName;
        }

    public void setRoleName(String sName)
        {
        __m_RoleName = sName;
        }

    // ---- state ----

    /**
     * True once the member has left (or was removed from) the cluster.
     */
    public boolean isDead()
        {
        return __m_Dead;
        }

    public void setDead(boolean fDead)
        {
        __m_Dead = fDead;
        }

    /**
     * True while the member does not acknowledge this node's packets.
     */
    public boolean isDeaf()
        {
        return __m_Deaf;
        }

    public void setDeaf(boolean fDeaf)
        {
        __m_Deaf = fDeaf;
        }

    /**
     * True once the member has been suspected of departure (timed out).
     */
    public boolean isTimedOut()
        {
        return __m_TimedOut;
        }

    public void setTimedOut(boolean fTimedOut)
        {
        __m_TimedOut = fTimedOut;
        }

    /**
     * True for a dead member that keeps sending; its messages are ignored.
     */
    public boolean isZombie()
        {
        return __m_Zombie;
        }

    /**
     * Declare this dead member a zombie.
     */
    public void declareZombie()
        {
        // A zombie is also marked dead, so checks on isDead cover zombies too. No method clears
        // the zombie flag.
        setDead(true);
        __m_Zombie = true;
        }

    public long getLastIncomingMillis()
        {
        return __m_LastIncomingMillis;
        }

    public void setLastIncomingMillis(long ldt)
        {
        __m_LastIncomingMillis = ldt;
        }

    public long getLastOutgoingMillis()
        {
        return __m_LastOutgoingMillis;
        }

    public void setLastOutgoingMillis(long ldt)
        {
        __m_LastOutgoingMillis = ldt;
        }

    public long getLastSlowMillis()
        {
        return __m_LastSlowMillis;
        }

    public void setLastSlowMillis(long ldt)
        {
        __m_LastSlowMillis = ldt;
        }

    public com.tangosol.coherence.component.net.packet.notifyPacket.Ack getPacketAck()
        {
        return __m_PacketAck;
        }

    public void setPacketAck(com.tangosol.coherence.component.net.packet.notifyPacket.Ack ack)
        {
        __m_PacketAck = ack;
        }

    public com.tangosol.net.internal.PacketIdentifier getContiguousToPacketId()
        {
        return __m_ContiguousToPacketId;
        }

    public void setContiguousToPacketId(com.tangosol.net.internal.PacketIdentifier packetId)
        {
        __m_ContiguousToPacketId = packetId;
        }

    // ---- statistics ----

    public long getStatsSent()
        {
        return __m_StatsSent;
        }

    public void setStatsSent(long c)
        {
        __m_StatsSent = c;
        }

    public long getStatsResent()
        {
        return __m_StatsResent;
        }

    public void setStatsResent(long c)
        {
        __m_StatsResent = c;
        }

    public long getStatsReceived()
        {
        return __m_StatsReceived;
        }

    public void setStatsReceived(long c)
        {
        __m_StatsReceived = c;
        }

    public long getStatsRepeated()
        {
        return __m_StatsRepeated;
        }

    public void setStatsRepeated(long c)
        {
        __m_StatsRepeated = c;
        }

    public long getStatsReset()
        {
        return __m_StatsReset;
        }

    /**
     * Packet statistics of the traffic between this node and the member.
     */
    public String formatStats()
        {
        // Each counter is read once into a local, but the reads are separate volatile reads, so
        // under concurrent traffic the figures need not belong to the same instant.
        long cSent   = getStatsSent();
        long cResent = getStatsResent();
        long cRecv   = getStatsReceived();
        long cRepeat = getStatsRepeated();
        return "PacketsSent=" + cSent
            + ", PacketsResent=" + cResent
            + ", SuccessRate=" + formatRate(cSent, cResent)
            + ", PacketsReceived=" + cRecv
            + ", PacketsRepeated=" + cRepeat
            + ", LastIn=" + formatAge(getLastIncomingMillis())
            + ", LastOut=" + formatAge(getLastOutgoingMillis())
            + ", LastSlow=" + formatAge(getLastSlowMillis());
        }

    public void resetStats()
        {
        // Zeroes the four packet counters and stamps the reset time. LastIn, LastOut and LastSlow
        // are left as they are.
        __m_StatsSent     = 0L;
        __m_StatsResent   = 0L;
        __m_StatsReceived = 0L;
        __m_StatsRepeated = 0L;
        __m_StatsReset    = com.tangosol.util.Base.getSafeTimeMillis();
        }

    // the share of packets that went through the first time
    private static String formatRate(long cSent, long cResent)
        {
        // Share of first-time sends rounded to three decimals, e.g. 990 sent and 10 resent gives a
        // total of 1000, then round(990.0) / 1000.0 = 0.99. A total of zero yields "n/a" rather
        // than dividing by zero.
        long cTotal = cSent + cResent;
        return cTotal == 0L ? "n/a" : String.valueOf(Math.round(1000.0 * cSent / cTotal) / 1000.0);
        }

    // how long ago the specified time was
    private static String formatAge(long ldt)
        {
        // A time of 0 means never, shown as "n/a". Otherwise the output is the elapsed
        // milliseconds, e.g. a time 1500 ms before now gives "1500ms".
        return ldt == 0L ? "n/a" : (com.tangosol.util.Base.getSafeTimeMillis() - ldt) + "ms";
        }

    // ---- serialization ----

    /**
     * Write the identity of this Member (not its local state).
     */
    public void write(java.io.DataOutput out)
            throws java.io.IOException
        {
        // read consumes the fields in exactly this order, so any field added, removed or reordered
        // here must change there too.
        out.writeShort(getId());
        // Uid32, Uid and Address must already be set (as configure or read sets them), otherwise
        // these calls throw a NullPointerException.
        getUid32().writeExternal(out);
        getUid().save(out);
        out.writeLong(getTimestamp());
        // InetAddress.getAddress gives 4 bytes for IPv4 and 16 for IPv6, so a one-byte length
        // prefix is enough to tell them apart on read.
        byte[] abAddr = getAddress().getAddress();
        out.writeByte(abAddr.length);
        out.write(abAddr);
        out.writeInt(getPort());
        out.writeInt(getPreferredPort());
        out.writeInt(getPreferredPacketLength());
        out.writeInt(getMachineId());
        out.writeByte(getEdition());
        out.writeByte(getMode());
        out.writeByte(getPriority());
        out.writeShort(getCpuCount());
        out.writeShort(getSocketCount());
        // Each name is written as a presence flag followed by its UTF form, so null and the empty
        // string stay distinct.
        writeString(out, getClusterName());
        writeString(out, getSiteName());
        writeString(out, getRackName());
        writeString(out, getMachineName());
        writeString(out, getProcessName());
        writeString(out, getMemberName());
        writeString(out, getRoleName());
        }

    /**
     * Read the identity written by write(DataOutput) into this Member.
     */
    public void read(java.io.DataInput in)
            throws java.io.IOException
        {
        // Reading unsigned undoes writeShort for ids in 0 to 65535.
        setId(in.readUnsignedShort());
        com.tangosol.util.UUID uid32 = new com.tangosol.util.UUID();
        uid32.readExternal(in);
        setUid32(uid32);
        setUid(new com.tangosol.util.UID(in));
        setTimestamp(in.readLong());
        // The length byte written by write sizes the address array before readFully fills it.
        byte[] abAddr = new byte[in.readUnsignedByte()];
        in.readFully(abAddr);
        // getByAddress rejects lengths other than 4 or 16 with an UnknownHostException, which
        // surfaces as this method's IOException.
        setAddress(java.net.InetAddress.getByAddress(abAddr));
        setPort(in.readInt());
        setPreferredPort(in.readInt());
        setPreferredPacketLength(in.readInt());
        setMachineId(in.readInt());
        // readByte sign-extends, the counterpart of the single-byte write noted at the field
        // declarations.
        setEdition(in.readByte());
        setMode(in.readByte());
        setPriority(in.readByte());
        setCpuCount(in.readUnsignedShort());
        setSocketCount(in.readUnsignedShort());
        setClusterName(readString(in));
        setSiteName(readString(in));
        setRackName(readString(in));
        setMachineName(readString(in));
        setProcessName(readString(in));
        setMemberName(readString(in));
        setRoleName(readString(in));
        }

    /**
     * A Member travels as its identity (a cache key of the transactional service).
     */
    public void writeExternal(java.io.ObjectOutput out)
            throws java.io.IOException
        {
        // ObjectOutput is a DataOutput, so Java serialization uses the same wire layout as write.
        write(out);
        }

    public void readExternal(java.io.ObjectInput in)
            throws java.io.IOException
        {
        read(in);
        }

    private static void writeString(java.io.DataOutput out, String s)
            throws java.io.IOException
        {
        // writeUTF throws UTFDataFormatException when a string's encoding exceeds 65535 bytes,
        // which ends the write partway through.
        out.writeBoolean(s != null);
        if (s != null)
            {
            out.writeUTF(s);
            }
        }

    private static String readString(java.io.DataInput in)
            throws java.io.IOException
        {
        return in.readBoolean() ? in.readUTF() : null;
        }

    // ---- Object ----

    /**
     * Members are equal when their UIDs are.
     */
    public boolean equals(Object o)
        {
        if (o == this)
            {
            return true;
            }
        // The check is against this class, not the com.tangosol.net.Member interface, so any other
        // implementation of that interface is never equal.
        if (o instanceof Member)
            {
            com.tangosol.util.UUID uid = getUid32();
            // Two Members with equal Uid32 are equal even if their id, address or state differ. A
            // null Uid32 never equals anything but the same object.
            return uid != null && uid.equals(((Member) o).getUid32());
            }
        return false;
        }

    public int hashCode()
        {
        com.tangosol.util.UUID uid = getUid32();
        // Stays consistent with equals: without Uid32 only identity counts, so the identity hash
        // is used. Setting Uid32 afterwards changes the hash of a Member already stored in a
        // hash-based collection.
        return uid == null ? System.identityHashCode(this) : uid.hashCode();
        }

    public String toString()
        {
        return toString(0);
        }

    /**
     * Describe this Member; nOptions is a combination of SHOW_LICENSE and SHOW_STATS.
     */
    public String toString(int nOptions)
        {
        // The creation time is printed through java.sql.Timestamp's date and time format, and a
        // missing address prints as "n/a".
        StringBuilder sb = new StringBuilder("Member(Id=").append(getId())
            .append(", Timestamp=").append(new java.sql.Timestamp(getTimestamp()))
            .append(", Address=").append(getAddress() == null ? "n/a" : getAddress().getHostAddress())
            .append(':').append(getPort())
            .append(", MachineId=").append(getMachineId());

        // Location is built in its own buffer so the "Location=" part appears only when at least
        // one name is non-empty, e.g. site "s1" and machine "m1" give
        // "Location=site:s1,machine:m1".
        StringBuilder sbLoc = new StringBuilder();
        appendLocation(sbLoc, "site", getSiteName());
        appendLocation(sbLoc, "rack", getRackName());
        appendLocation(sbLoc, "machine", getMachineName());
        appendLocation(sbLoc, "process", getProcessName());
        appendLocation(sbLoc, "member", getMemberName());
        if (sbLoc.length() > 0)
            {
            sb.append(", Location=").append(sbLoc);
            }
        if (getRoleName() != null && getRoleName().length() > 0)
            {
            sb.append(", Role=").append(getRoleName());
            }
        // The options are bit flags, so passing SHOW_LICENSE | SHOW_STATS (3) adds both sections.
        // toString() passes 0 and adds neither.
        if ((nOptions & SHOW_LICENSE) != 0)
            {
            sb.append(", Edition=").append(getEdition())
              .append(", Mode=").append(getMode())
              .append(", CpuCount=").append(getCpuCount())
              .append(", SocketCount=").append(getSocketCount());
            }
        if ((nOptions & SHOW_STATS) != 0)
            {
            sb.append(", ").append(formatStats());
            }
        return sb.append(')').toString();
        }

    private static void appendLocation(StringBuilder sb, String sKey, String sValue)
        {
        if (sValue != null && sValue.length() > 0)
            {
            // A comma is written only before the second and later entries, so the list has no
            // leading separator.
            if (sb.length() > 0)
                {
                sb.append(',');
                }
            sb.append(sKey).append(':').append(sValue);
            }
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            // The class is loaded by name after turning the slashes into dots. A
            // ClassNotFoundException is rethrown as NoClassDefFoundError so callers see an Error
            // rather than a checked exception.
            return Class.forName("com.tangosol.coherence/component/net/Member".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
