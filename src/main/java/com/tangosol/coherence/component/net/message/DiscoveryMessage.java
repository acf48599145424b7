package com.tangosol.coherence.component.net.message;

import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;

import java.io.IOException;

/**
 * A Message that members exchange before they know each other (announcements, senior
 * heartbeats). It carries the sender's cluster name and its whole Member, so the receiver
 * needs no member table to read it. A receiver that cannot read it (an incompatible sender)
 * marks it ReadError instead of failing; SourceAddress is where its packet came from.
 */
public class DiscoveryMessage
        extends com.tangosol.coherence.component.net.Message
    {
    // ---- Fields declarations ----

    // the sender's cluster name
    private String __m_ClusterName;

    // the message could not be read
    private transient boolean __m_ReadError;

    // Default constructor
    public DiscoveryMessage()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public DiscoveryMessage(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static com.tangosol.coherence.Component get_Instance()
        {
        return new DiscoveryMessage();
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
     * The sender's cluster name: the one read, else that of the local service.
     */
    public String getClusterName()
        {
        String sName = __m_ClusterName;
        // The fallback applies only to a local message. A received message without a name stays
        // null.
        if (sName == null && isLocal())
            {
            Grid service = getService();
            if (service != null && service.getCluster() != null)
                {
                sName = service.getCluster().getClusterName();
                }
            }
        return sName;
        }

    public void setClusterName(String sName)
        {
        __m_ClusterName = sName;
        }

    /**
     * The address the first packet of the message came from.
     */
    public java.net.SocketAddress getSourceAddress()
        {
        // Returns null when the message has no parts or its first packet is missing.
        return getMessagePartCount() > 0 && getPacket(0) != null ? getPacket(0).getFromAddress() : null;
        }

    public boolean isReadError()
        {
        return __m_ReadError;
        }

    public void setReadError(boolean fError)
        {
        __m_ReadError = fError;
        }

    public void readInternal(ReadBuffer.BufferInput input)
            throws IOException
        {
        // The field order (superclass data, name flag and name, member flag and Member) must
        // mirror writeInternal.
        super.readInternal(input);
        setClusterName(input.readBoolean() ? input.readUTF() : null);
        if (input.readBoolean())
            {
            // The Member is read in full even when a known one replaces it, so the stream moves
            // past its bytes.
            Member member = new Member();
            member.read(input);

            // a Member this node knows is used as it is
            Grid service = getService();
            // Without a service or a cluster member set, the Member just read is used as is.
            Member memberKnown = service == null || service.getClusterMemberSet() == null ? null
                : service.getClusterMemberSet().getMember(member.getUid32());
            setFromMember(memberKnown == null ? member : memberKnown);
            }
        }

    public void writeInternal(WriteBuffer.BufferOutput output)
            throws IOException
        {
        super.writeInternal(output);
        // This goes through the getter, so a local message sends the local cluster name even when
        // none was set.
        String sName = getClusterName();
        output.writeBoolean(sName != null);
        if (sName != null)
            {
            output.writeUTF(sName);
            }
        Member member = getFromMember();
        output.writeBoolean(member != null);
        if (member != null)
            {
            member.write(output);
            }
        }

    public String toString()
        {
        return super.toString() + "{ClusterName=" + getClusterName()
            + ", SourceAddress=" + getSourceAddress() + ", ReadError=" + isReadError() + '}';
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com.tangosol.coherence/component/net/message/DiscoveryMessage".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
