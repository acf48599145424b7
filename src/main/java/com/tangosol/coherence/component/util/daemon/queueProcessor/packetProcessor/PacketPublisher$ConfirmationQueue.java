package com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.util.queue.concurrentQueue.DualQueue;
import com.tangosol.util.ListMap;
import com.tangosol.util.RecyclingLinkedList;
import com.tangosol.util.WrapperException;

import java.util.Map;

/**
 * A queue of awaiting-for-confirmation Packets.
 */
public class PacketPublisher$ConfirmationQueue
        extends DualQueue {
    
    // Default constructor
    public PacketPublisher$ConfirmationQueue() {
        this(null, null, true);
    }
    
    // Initializing constructor
    public PacketPublisher$ConfirmationQueue(String sName,
            Component compParent, boolean fInit) {
        // Initialization is left to the __init() call below, so it runs once after the superclass
        // has been built.
        super(sName, compParent, false);
        if (fInit) {
            __init();
        }
    }
    
    private static void __initStatic() { // static initializer
        __mapChildren = new ListMap();
        __mapChildren.put("Iterator",
                PacketPublisher$ConfirmationQueue$Iterator.get_CLASS());
    }
    
    //++ The mechanism to instantiate components (pseudo-constructor)
    public static Component get_Instance() {
        return new PacketPublisher$ConfirmationQueue();
    }
    
    private final Component get_Module() {
        return this.get_Parent();
    }
    
    /**
    * Return the map of the child components keyed by their names.
    * 
    * @return the map
    */
    protected Map get_ChildClasses() {
        return __mapChildren;
    }
    
    public void onInit()
        {
        super.onInit();
        
        // The parent of this queue must be a PacketPublisher for this cast to hold.
        PacketPublisher ppub = (PacketPublisher) get_Module();
        
        // use the Notifier of the PacketPublisher's queue for our updates
        setNotifier(ppub.getQueue());
        }
    
    public void __init()
        {
        // private initialization
        __initPrivate();
        
        // state initialization: private properties
        try
            {
            // A batch size of 1 lets each packet be flushed on its own.
            setBatchSize(1);
            setElementList(new RecyclingLinkedList());
            setHeadElementList(new RecyclingLinkedList());
            setHeadLock(new Object());
            }
        catch (Exception e)
            {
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
            clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/packetProcessor/PacketPublisher$ConfirmationQueue".replace('/', '.'));
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return clz;
    }
    
    // Data members
    private static ListMap __mapChildren;
    
    // Static initializer
    static {
        __initStatic();
    }
}
