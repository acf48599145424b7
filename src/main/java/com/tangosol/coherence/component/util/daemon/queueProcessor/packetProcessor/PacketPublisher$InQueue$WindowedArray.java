/*
 * Storage for the publisher's InQueue, built on MultiQueue's windowed array. The static map
 * returned by get_ChildClasses declares one child class, "PlaceHolder", and get_Module reaches two
 * components up, past the InQueue to the publisher that owns it.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor;

import com.tangosol.coherence.Component;
import com.tangosol.util.ListMap;

import java.util.Map;

/**
 * The storage of the publisher's queued Messages.
 */
public class PacketPublisher$InQueue$WindowedArray
        extends com.tangosol.coherence.component.util.queue.concurrentQueue.MultiQueue$WindowedArray
    {
    private static ListMap __mapChildren;

    static
        {
        __initStatic();
        }

    private static void __initStatic()
        {
        __mapChildren = new ListMap();
        // The map is filled once when the class loads, and every instance returns this same map
        // from get_ChildClasses.
        __mapChildren.put("PlaceHolder", PacketPublisher$InQueue$WindowedArray$PlaceHolder.get_CLASS());
        }

    // Default constructor
    public PacketPublisher$InQueue$WindowedArray()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public PacketPublisher$InQueue$WindowedArray(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static Component get_Instance()
        {
        return new PacketPublisher$InQueue$WindowedArray();
        }

    private Component get_Module()
        {
        // The parent is the InQueue, which adds this array as its child "WindowedArray". The
        // InQueue's own parent is the publisher.
        return this.get_Parent().get_Parent();
        }

    protected Map get_ChildClasses()
        {
        return __mapChildren;
        }

    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/packetProcessor/PacketPublisher$InQueue$WindowedArray".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    }
