/*
 * Builds the Iterator child component of the receiver's ThisMemberSet as a general queue iterator,
 * and exposes its runtime Class for registration in that set's child map. The superclass is
 * constructed uninitialized, and __init runs here only when fInit is true.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor;

import com.tangosol.coherence.Component;

/**
 * Iterator over a snapshot of the ThisMemberSet.
 */
public class PacketReceiver$ThisMemberSet$Iterator
        extends com.tangosol.coherence.component.util.Queue$Iterator
    {
    // Default constructor
    public PacketReceiver$ThisMemberSet$Iterator()
        {
        // Passes true, so a no-argument instance is fully initialized, with no name and no parent.
        this(null, null, true);
        }

    // Initializing constructor
    public PacketReceiver$ThisMemberSet$Iterator(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static Component get_Instance()
        {
        return new PacketReceiver$ThisMemberSet$Iterator();
        }

    private Component get_Module()
        {
        // Walks two levels up: the iterator's parent set, then that set's parent.
        return this.get_Parent().get_Parent();
        }

    public static Class get_CLASS()
        {
        try
            {
            // Converts the slash-separated path to a dotted binary name; a missing class becomes
            // NoClassDefFoundError.
            return Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/packetProcessor/PacketReceiver$ThisMemberSet$Iterator".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    }
