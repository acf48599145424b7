/*
 * Defines the receiver's inbound packet queue as a DualQueue. Its __init sets a batch size of one,
 * separate RecyclingLinkedList instances for the element list and the head element list, and a
 * dedicated head lock object. A static child-class map registers the Iterator component by name
 * when the class loads, and get_ChildClasses returns that one shared map to every instance.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor;

import com.tangosol.coherence.Component;
import com.tangosol.util.ListMap;

import java.util.Map;

/**
 * The receiver's queue of Packets, filled by the listeners.
 */
public class PacketReceiver$InQueue
        extends com.tangosol.coherence.component.util.queue.concurrentQueue.DualQueue
    {
    /**
     * Shared by all instances and filled once by the static initializer; it maps child names to
     * classes.
     */
    private static ListMap __mapChildren;

    static
        {
        __initStatic();
        }

    private static void __initStatic()
        {
        __mapChildren = new ListMap();
        // Calling get_CLASS loads the Iterator class during this class's static initialization, so
        // a missing Iterator class surfaces as a NoClassDefFoundError from that initializer.
        __mapChildren.put("Iterator", PacketReceiver$InQueue$Iterator.get_CLASS());
        }

    // Default constructor
    public PacketReceiver$InQueue()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public PacketReceiver$InQueue(String sName, Component compParent, boolean fInit)
        {
        // Passing false keeps the superclass from initializing, so __init below runs at most once,
        // and only when fInit is true.
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static Component get_Instance()
        {
        return new PacketReceiver$InQueue();
        }

    private Component get_Module()
        {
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
        setElementList(new com.tangosol.util.RecyclingLinkedList());
        setHeadElementList(new com.tangosol.util.RecyclingLinkedList());
        setHeadLock(new Object());

        // Marks the component constructed only after the batch size, both lists and the head lock
        // have been set.
        set_Constructed(true);
        }

    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/packetProcessor/PacketReceiver$InQueue".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    }
