/*
 * Extends Queue$Iterator without adding iteration behavior. Construction defers initialization to
 * __init, the pseudo-constructor builds a fully initialized instance, get_Module climbs two
 * parents, and get_CLASS looks the class up by name.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.util.Queue$Iterator;

/**
 * Iterator for the non-destructive iteration of the contents of the Queue.
 */
public class PacketPublisher$InQueue$Iterator
        extends Queue$Iterator {
    
    // Default constructor
    public PacketPublisher$InQueue$Iterator() {
        this(null, null, true);
    }
    
    // Initializing constructor
    public PacketPublisher$InQueue$Iterator(String sName,
            Component compParent, boolean fInit) {
        // False stops the superclass from running its own initialization; __init then runs once,
        // only if fInit is true.
        super(sName, compParent, false);
        if (fInit) {
            __init();
        }
    }
    
    //++ The mechanism to instantiate components (pseudo-constructor)
    public static Component get_Instance() {
        return new PacketPublisher$InQueue$Iterator();
    }
    
    private final Component get_Module() {
        // The parent is the owning queue, so its parent is the component that queue belongs to.
        return this.get_Parent().get_Parent();
    }
    
    protected void __initPrivate() {
        super.__initPrivate();
    }
    
    /**
     * __initPrivate must finish before set_Constructed(true), so the instance is never flagged
     * constructed half-initialized.
     */
    public void __init() {
        __initPrivate();
        
        // signal the fact that the construction is complete
        set_Constructed(true);
    }
    
    public static Class get_CLASS() {
        Class clz;
        try {
            // The replace turns the slash path into a dotted class name; lookup failure is
            // rethrown as NoClassDefFoundError.
            clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/packetProcessor/PacketPublisher$InQueue$Iterator".replace(
                            '/', '.'));
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return clz;
    }
}
