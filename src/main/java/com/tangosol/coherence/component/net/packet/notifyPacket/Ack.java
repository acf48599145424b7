package com.tangosol.coherence.component.net.packet.notifyPacket;

import com.tangosol.coherence.component.net.Member;

/**
 * The acknowledgement of directed packets received from one member.
 */
public class Ack
        extends com.tangosol.coherence.component.net.packet.NotifyPacket
    {
    // Default constructor
    public Ack()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Ack(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static com.tangosol.coherence.Component get_Instance()
        {
        return new Ack();
        }

    private com.tangosol.coherence.Component get_Module()
        {
        return this;
        }

    public void __init()
        {
        __initPrivate();
        // The packet type is set before the component is marked constructed.
        setPacketType(TYPE_ACK);
        set_Constructed(true);
        }

    /**
     * End the packet's time in the queue: it takes no more ids and is no longer
     * the member's pending Ack.
     */
    public void close(Member member)
        {
        // Closed first, so no id is added once the Ack leaves the member. The member's slot is
        // cleared only while it still holds this Ack, so a newer pending Ack is kept.
        setClosed(true);
        if (member != null && member.getPacketAck() == this)
            {
            member.setPacketAck(null);
            }
        }

    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com.tangosol.coherence/component/net/packet/notifyPacket/Ack".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    }
