/*
 * The publisher's queue of outgoing Messages. add first has the publisher turn the Message into
 * its packets, which can fail or refuse the Message. It then raises the PacketAdapter's packet
 * counter by the part count and only then enqueues the Message. addHead goes through add, so no
 * Message is put ahead of those already queued. __init creates the PacketAdapter and WindowedArray
 * children, which the publisher and this queue look up by name.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.util.Base;
import com.tangosol.util.ListMap;

import java.util.Map;

/**
 * The publisher's queue of Messages. Adding a Message serializes it and splits
 * it into its packets on the adding thread; the child PacketAdapter then hands
 * out the packets one by one.
 */
public class PacketPublisher$InQueue
        extends com.tangosol.coherence.component.util.queue.concurrentQueue.MultiQueue
    {
    private static ListMap __mapChildren;

    static
        {
        __initStatic();
        }

    private static void __initStatic()
        {
        __mapChildren = new ListMap();
        __mapChildren.put("Iterator", PacketPublisher$InQueue$Iterator.get_CLASS());
        }

    // Default constructor
    public PacketPublisher$InQueue()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public PacketPublisher$InQueue(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static Component get_Instance()
        {
        return new PacketPublisher$InQueue();
        }

    private Component get_Module()
        {
        // The parent is the PacketPublisher, which add casts to in order to call preparePackets.
        return this.get_Parent();
        }

    protected Map get_ChildClasses()
        {
        return __mapChildren;
        }

    public void __init()
        {
        __initPrivate();

        setBatchSize(1);
        setElementList(null);

        // getPacketAdapter finds this child by the name "PacketAdapter", so the names given here
        // must match the lookups.
        _addChild(new PacketPublisher$InQueue$PacketAdapter("PacketAdapter", this, true), "PacketAdapter");
        _addChild(new PacketPublisher$InQueue$WindowedArray("WindowedArray", this, true), "WindowedArray");

        set_Constructed(true);
        }

    public PacketPublisher$InQueue$PacketAdapter getPacketAdapter()
        {
        return (PacketPublisher$InQueue$PacketAdapter) _findChild("PacketAdapter");
        }

    /**
     * Add a Message to send; false if it has no remote recipient.
     */
    public boolean add(Object oElement)
        {
        Message msg = (Message) oElement;
        try
            {
            // preparePackets returns false when every listed recipient is this member, null, or
            // has an id of 0 or less. Such a Message is neither counted nor queued.
            if (!((PacketPublisher) get_Module()).preparePackets(msg))
                {
                return false;
                }
            }
        catch (java.io.IOException e)
            {
            // The IOException covers serialization failures and a Message needing more than 65535
            // packets. It reaches the caller as an unchecked exception, and nothing has been
            // queued.
            throw Base.ensureRuntimeException(e, "Failed to serialize " + msg);
            }
        // preparePackets has already set the part count by this point. A Message split into 3
        // packets raises the counter by 3.
        getPacketAdapter().getPacketCounter().increment(msg.getMessagePartCount());
        return super.add(msg);
        }

    /**
     * Messages are sent in the order they are added.
     */
    public boolean addHead(Object oElement)
        {
        return add(oElement);
        }

    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/packetProcessor/PacketPublisher$InQueue".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    }
