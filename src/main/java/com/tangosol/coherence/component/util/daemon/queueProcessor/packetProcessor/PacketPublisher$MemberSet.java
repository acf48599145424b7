/*
 * A member set held by the publisher as its child "MemberSet", extending the plain MemberSet. It
 * declares one child class, "Iterator", through a static map, and get_Module returns its parent,
 * the publisher.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor;

import com.tangosol.coherence.Component;
import com.tangosol.util.ListMap;

import java.util.Map;

/**
 * A set of members kept by the publisher.
 */
public class PacketPublisher$MemberSet
        extends com.tangosol.coherence.component.net.MemberSet
    {
    private static ListMap __mapChildren;

    static
        {
        __initStatic();
        }

    private static void __initStatic()
        {
        __mapChildren = new ListMap();
        // get_ChildClasses returns this map, so an "Iterator" child of this set is a
        // PacketPublisher$MemberSet$Iterator.
        __mapChildren.put("Iterator", PacketPublisher$MemberSet$Iterator.get_CLASS());
        }

    // Default constructor
    public PacketPublisher$MemberSet()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public PacketPublisher$MemberSet(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static Component get_Instance()
        {
        return new PacketPublisher$MemberSet();
        }

    private Component get_Module()
        {
        // The PacketPublisher adds this set as its child "MemberSet".
        return this.get_Parent();
        }

    protected Map get_ChildClasses()
        {
        return __mapChildren;
        }

    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/packetProcessor/PacketPublisher$MemberSet".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    }
