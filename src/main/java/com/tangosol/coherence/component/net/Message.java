package com.tangosol.coherence.component.net;

import com.tangosol.coherence.component.net.memberSet.ActualMemberSet;
import com.tangosol.coherence.component.net.memberSet.SingleMemberSet;
import com.tangosol.coherence.component.net.packet.MessagePacket;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;

import java.io.IOException;

/**
 * A unit of communication between the services of the cluster members. A
 * Message made here is local; one that a PacketReceiver put together from its
 * packets is not, and its service reads it (readInternal, then read).
 */
public class Message
        extends com.tangosol.coherence.component.Net
    {
    // ---- Fields declarations ----

    private Grid __m_Service;
    private int __m_MessageType;
    private Member __m_FromMember;
    private MemberSet __m_ToMemberSet;

    /**
     * The id of the sender's Poll that this Message answers, 0 if none.
     */
    private long __m_ToPollId;

    /**
     * False once the Message came from the wire.
     */
    private boolean __m_Local = true;

    /**
     * The sender-wide id given by the publisher (or read from the packets).
     */
    private long __m_FromMessageId;

    private MessagePacket[] __m_Packet;

    // Default constructor
    public Message()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Message(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // The base is built with fInit false, so __init runs here at most once, and only when
        // fInit is set.
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static com.tangosol.coherence.Component get_Instance()
        {
        return new Message();
        }

    private com.tangosol.coherence.Component get_Module()
        {
        return this;
        }

    public Grid getService()
        {
        return __m_Service;
        }

    public void setService(Grid service)
        {
        __m_Service = service;
        }

    public int getMessageType()
        {
        return __m_MessageType;
        }

    public void setMessageType(int nType)
        {
        __m_MessageType = nType;
        }

    public Member getFromMember()
        {
        return __m_FromMember;
        }

    public void setFromMember(Member member)
        {
        __m_FromMember = member;
        }

    /**
     * The recipients; null means all (a broadcast).
     */
    public MemberSet getToMemberSet()
        {
        return __m_ToMemberSet;
        }

    public void setToMemberSet(MemberSet setMember)
        {
        __m_ToMemberSet = setMember;
        }

    public void setToMember(Member member)
        {
        setToMemberSet(SingleMemberSet.instantiate(member));
        }

    /**
     * Add a recipient, keeping any set already given.
     */
    public void addToMember(Member member)
        {
        MemberSet setTo = getToMemberSet();
        // A null set means broadcast. Adding to it makes a one-member set, and the Message is no
        // longer a broadcast.
        if (setTo == null || setTo instanceof SingleMemberSet)
            {
            // A null or SingleMemberSet recipient set is replaced by a new ActualMemberSet holding
            // the old recipients. Any other set is added to in place.
            MemberSet setNew = new ActualMemberSet();
            if (setTo != null)
                {
                setNew.addAll(setTo);
                }
            setToMemberSet(setTo = setNew);
            }
        setTo.add(member);
        }

    public long getToPollId()
        {
        return __m_ToPollId;
        }

    public void setToPollId(long lId)
        {
        __m_ToPollId = lId;
        }

    /**
     * The service's Poll that this Message answers, null if none.
     */
    public Poll getPoll()
        {
        // A poll id of 0 means no Poll. Without a service there is no PollArray to look in, so
        // both cases give null.
        return getToPollId() == 0L || getService() == null
            ? null : (Poll) getService().getPollArray().get(getToPollId());
        }

    /**
     * False: no Message asks to hear that it was sent.
     */
    public boolean isNotifySent()
        {
        return false;
        }

    public boolean isLocal()
        {
        return __m_Local;
        }

    public void setLocal(boolean fLocal)
        {
        __m_Local = fLocal;
        }

    public long getFromMessageId()
        {
        return __m_FromMessageId;
        }

    public void setFromMessageId(long lId)
        {
        __m_FromMessageId = lId;
        }

    public int getMessagePartCount()
        {
        MessagePacket[] aPacket = __m_Packet;
        // A Message whose packet array was never sized counts as zero parts.
        return aPacket == null ? 0 : aPacket.length;
        }

    /**
     * Size the packet array (dropping the packets held).
     */
    public void setMessagePartCount(int c)
        {
        // Any prior packets are lost. A negative c throws NegativeArraySizeException.
        __m_Packet = new MessagePacket[c];
        }

    public MessagePacket getPacket(int i)
        {
        // Before setMessagePartCount this throws NullPointerException. An index outside 0..count-1
        // throws ArrayIndexOutOfBoundsException.
        return __m_Packet[i];
        }

    public void setPacket(int i, MessagePacket packet)
        {
        __m_Packet[i] = packet;
        }

    /**
     * Event: the service received this Message.
     */
    public void onReceived()
        {
        }

    /**
     * Event: this Message, sent with NotifySent, was delivered (raised on the
     * service thread by Grid$NotifyMessageReceipt).
     */
    public void onDelivery()
        {
        }

    /**
     * Read what every Message carries before its own body.
     */
    public void readInternal(ReadBuffer.BufferInput input)
            throws IOException
        {
        // This must read exactly what writeInternal writes, in the same order: one 8-byte long,
        // ahead of the subclass body.
        setToPollId(input.readLong());
        }

    /**
     * Write what readInternal reads.
     */
    public void writeInternal(WriteBuffer.BufferOutput output)
            throws IOException
        {
        // The poll id goes before the body that write adds. Changing this changes the wire format
        // for both sides.
        output.writeLong(getToPollId());
        }

    /**
     * Read the body; the base Message has none.
     */
    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        }

    /**
     * Write the body; the base Message has none.
     */
    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        }

    public String toString()
        {
        Member memberFrom = getFromMember();
        // ServiceId shows as -1 without a service. The sender is shown by id only.
        return get_Name() + "{Type=" + getMessageType()
            + ", ServiceId=" + (getService() == null ? -1 : getService().getServiceId())
            + ", FromMember=" + (memberFrom == null ? "null" : String.valueOf(memberFrom.getId()))
            + ", ToMemberSet=" + getToMemberSet()
            + ", ToPollId=" + getToPollId()
            + ", Local=" + isLocal() + '}';
        }

    public static Class get_CLASS()
        {
        try
            {
            // The replace turns the slashes into dots, giving
            // "com.tangosol.coherence.component.net.Message".
            return Class.forName("com.tangosol.coherence/component/net/Message".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            // The checked exception is rethrown as an Error, so callers need no try block.
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    }
