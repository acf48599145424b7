/*
 * A component subclass of Queue$Iterator that PacketPublisher$ConfirmationQueue registers under
 * the child name "Iterator". It adds no iteration logic of its own, only construction, a
 * pseudo-constructor, a module lookup and a by-name class lookup.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.util.Queue$Iterator;

/**
 * Iterator for the non-destructive iteration of the contents of the Queue.
 */
public class PacketPublisher$ConfirmationQueue$Iterator
        extends Queue$Iterator {
    
    // Default constructor
    public PacketPublisher$ConfirmationQueue$Iterator() {
        this(null, null, true);
    }
    
    // Initializing constructor
    public PacketPublisher$ConfirmationQueue$Iterator(String sName,
            Component compParent, boolean fInit) {
        // Passing false keeps the superclass from initializing, so __init runs exactly once, here,
        // and only when fInit is true.
        super(sName, compParent, false);
        if (fInit) {
            __init();
        }
    }
    
    //++ The mechanism to instantiate components (pseudo-constructor)
    public static Component get_Instance() {
        return new PacketPublisher$ConfirmationQueue$Iterator();
    }
    
    private final Component get_Module() {
        // The parent is the queue, and the queue's parent is the PacketPublisher its own
        // get_Module returns.
        return this.get_Parent().get_Parent();
    }
    
    protected void __initPrivate() {
        super.__initPrivate();
    }
    
    public void __init() {
        __initPrivate();
        
        // signal the fact that the construction is complete
        set_Constructed(true);
    }
    
    public static Class get_CLASS() {
        Class clz;
        try {
            // Slashes become dots to form the binary class name; a missing class surfaces as the
            // unchecked NoClassDefFoundError instead of ClassNotFoundException.
            clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/packetProcessor/PacketPublisher$ConfirmationQueue$Iterator".replace(
                            '/', '.'));
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return clz;
    }
}
