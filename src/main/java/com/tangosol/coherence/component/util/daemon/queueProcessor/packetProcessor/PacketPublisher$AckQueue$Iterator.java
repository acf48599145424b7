package com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.util.Queue$Iterator;

/**
 * Iterator for the non-destructive iteration of the contents of the Queue.
 */
public class PacketPublisher$AckQueue$Iterator
        extends Queue$Iterator {

    // Default constructor
    public PacketPublisher$AckQueue$Iterator() {
        this(null, null, true);
    }

    // Initializing constructor
    public PacketPublisher$AckQueue$Iterator(String sName, Component compParent, boolean fInit) {
        // The super constructor is told not to initialize, so __init() runs once, here, after the
        // superclass has been built.
        super(sName, compParent, false);
        if (fInit) {
            __init();
        }
    }

    //++ The mechanism to instantiate components (pseudo-constructor)
    public static Component get_Instance() {
        return new PacketPublisher$AckQueue$Iterator();
    }

    /**
     * The grandparent is the module, since this iterator is a child of the AckQueue, which is
     * itself a child of the PacketPublisher.
     */
    private final Component get_Module() {
        return this.get_Parent().get_Parent();
    }

    public void __init() {
        __initPrivate();
        
        // signal the fact that the construction is complete
        set_Constructed(true);
    }
    
    protected void __initPrivate() {
        super.__initPrivate();
    }

    /**
     * Getter for property _CLASS.<p>
     * Property containing the class of this component
     */
    public static Class get_CLASS() {
        Class clz;
        try {
            // The name is written with slashes and converted to dots before lookup; the '$'
            // separators must match the class name exactly.
            clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/packetProcessor/PacketPublisher$AckQueue$Iterator".replace('/', '.'));
        }
        catch (ClassNotFoundException e) {
            // A missing class is reported as an Error rather than a checked exception, because the
            // component cannot work without its own class.
            throw new NoClassDefFoundError(e.getMessage());
        }
        return clz;
    }
}
