/*
 * Defines a MemberSet component held by the receiver, and registers its Iterator child class under
 * the name "Iterator" in a static map built when the class loads. Every instance returns that
 * single shared map from get_ChildClasses. Construction is two-phase: the MemberSet superclass is
 * built without initialization, then __init runs here only if fInit is true.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor;

import com.tangosol.coherence.Component;
import com.tangosol.util.ListMap;

import java.util.Map;

/**
 * A set of members kept by the receiver.
 */
public class PacketReceiver$ThisMemberSet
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
        // Loading the Iterator class here ties this class's static initialization to that class
        // being present.
        __mapChildren.put("Iterator", PacketReceiver$ThisMemberSet$Iterator.get_CLASS());
        }

    // Default constructor
    public PacketReceiver$ThisMemberSet()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public PacketReceiver$ThisMemberSet(String sName, Component compParent, boolean fInit)
        {
        // False defers initialization, so __init is not run twice.
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static Component get_Instance()
        {
        return new PacketReceiver$ThisMemberSet();
        }

    private Component get_Module()
        {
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
            // Dots replace slashes to form the binary class name; ClassNotFoundException is
            // rethrown as an Error.
            return Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/packetProcessor/PacketReceiver$ThisMemberSet".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    }
