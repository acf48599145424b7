/*
 * An iterator component under the publisher's ResendQueue. It takes all its behavior from
 * Queue$Iterator. get_Instance and the constructors create it, and get_Module returns the
 * component two levels up.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor;

import com.tangosol.coherence.Component;

/**
 * Iterator over a snapshot of the ResendQueue.
 */
public class PacketPublisher$ResendQueue$Iterator
        extends com.tangosol.coherence.component.util.Queue$Iterator
    {
    // Default constructor
    public PacketPublisher$ResendQueue$Iterator()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public PacketPublisher$ResendQueue$Iterator(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    public static Component get_Instance()
        {
        return new PacketPublisher$ResendQueue$Iterator();
        }

    private Component get_Module()
        {
        // The parent is the ResendQueue and its parent is the publisher.
        return this.get_Parent().get_Parent();
        }

    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/packetProcessor/PacketPublisher$ResendQueue$Iterator".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    }
