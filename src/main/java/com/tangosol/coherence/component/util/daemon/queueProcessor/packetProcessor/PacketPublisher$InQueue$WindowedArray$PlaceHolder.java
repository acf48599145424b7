/*
 * Subclass of MultiQueue$WindowedArray$PlaceHolder whose only change is its starting state: __init
 * sets VirtualOffset to -1 before the instance is flagged constructed. get_Module climbs three
 * parents, and get_CLASS resolves the class by name, as in the sibling components.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.util.queue.concurrentQueue.MultiQueue$WindowedArray$PlaceHolder;
import com.tangosol.util.WrapperException;

public class PacketPublisher$InQueue$WindowedArray$PlaceHolder
        extends MultiQueue$WindowedArray$PlaceHolder {
    
    // Default constructor
    public PacketPublisher$InQueue$WindowedArray$PlaceHolder() {
        this(null, null, true);
    }
    
    // Initializing constructor
    public PacketPublisher$InQueue$WindowedArray$PlaceHolder(String sName,
            Component compParent, boolean fInit) {
        // False stops the superclass from initializing, so the VirtualOffset set in __init is not
        // overwritten by a second pass.
        super(sName, compParent, false);
        if (fInit) {
            __init();
        }
    }
    
    //++ The mechanism to instantiate components (pseudo-constructor)
    public static Component get_Instance() {
        return new PacketPublisher$InQueue$WindowedArray$PlaceHolder();
    }
    
    private final Component get_Module() {
        // Three parents up; the first two are the containing window structure and its owner.
        return this.get_Parent().get_Parent().get_Parent();
    }
    
    public void __init() {
        // private initialization
        __initPrivate();

        // state initialization: public and protected properties
        try {
            // Runs only through __init, so an instance built with fInit false keeps whatever
            // offset the superclass leaves; any exception here is rethrown unchecked as a
            // WrapperException.
            setVirtualOffset(-1L);
        }
        catch (Exception e) {
            // re-throw as a runtime exception
            throw new WrapperException(e);
        }

        // signal the fact that the construction is complete
        set_Constructed(true);
    }
    
    protected void __initPrivate() {
        super.__initPrivate();
    }
    
    public static Class get_CLASS() {
        Class clz;
        try {
            // The slash-separated path becomes a dotted class name; a missing class is reported as
            // NoClassDefFoundError.
            clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/packetProcessor/PacketPublisher$InQueue$WindowedArray$PlaceHolder".replace(
                            '/', '.'));
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return clz;
    }
}
