package com.tangosol.coherence.component.util.daemon.queueProcessor.packetProcessor;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.coherence.component.util.Queue;
import com.tangosol.util.AtomicCounter;
import com.tangosol.util.ListMap;
import com.tangosol.util.WrapperException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A Queue of single Packets over the queue of Messages.
 */
public class PacketPublisher$InQueue$PacketAdapter
        extends Queue {
    /**
     * Property LastPacketIndex
     *
     * The index pointing to the last packet in the current message.
     * 
     * @see #removeNoWait()
     */
    transient private int __m_LastPacketIndex;
    
    /**
     * Property NextMessage
     *
     * The next message.
     * 
     * @see #removeNoWait()
     */
    transient private Message __m_NextMessage;
    
    /**
     * Property NextPacketIndex
     *
     * The index pointing to the next packet in the current message.
     * 
     * @see #removeNoWait()
     */
    transient private int __m_NextPacketIndex;
    
    /**
     * Property PacketCounter
     *
     * The number of Packets in the backing Queue.
     */
    transient private AtomicCounter __m_PacketCounter;
    
    // Default constructor
    public PacketPublisher$InQueue$PacketAdapter() {
        this(null, null, true);
    }
    
    // Initializing constructor
    public PacketPublisher$InQueue$PacketAdapter(String sName,
            Component compParent, boolean fInit) {
        super(sName, compParent, false);
        if (fInit) {
            __init();
        }
    }
    
    private static void __initStatic() { // static initializer
        __mapChildren = new ListMap();
        __mapChildren.put("Iterator",
                PacketPublisher$InQueue$PacketAdapter$Iterator.get_CLASS());
    }
    
    //++ The mechanism to instantiate components (pseudo-constructor)
    public static Component get_Instance() {
        return new PacketPublisher$InQueue$PacketAdapter();
    }
    
    private final Component get_Module() {
        // The module is the grandparent; the direct parent is the InQueue that holds the messages.
        return this.get_Parent().get_Parent();
    }
    
    /**
    * Return the map of the child components keyed by their names.
    * 
    * @return the map
    */
    protected Map get_ChildClasses() {
        return __mapChildren;
    }
    
    public synchronized boolean add(Object oElement)
        {
        throw new UnsupportedOperationException();
        }
    
    /**
    * Accessor for the property "ElementList".
    * 
    * @return the ElementList property
    */
    public List getElementList()
        {
        return super.getElementList();
        }
    
    /**
    * Getter for property LastPacketIndex.<p>
    * The index pointing to the last packet in the current message.
    * 
    * @see #removeNoWait()
    */
    public int getLastPacketIndex()
        {
        return __m_LastPacketIndex;
        }
    
    /**
    * Getter for property NextMessage.<p>
    * The next message.
    * 
    * @see #removeNoWait()
    */
    public Message getNextMessage()
        {
        return __m_NextMessage;
        }
    
    /**
    * Getter for property NextPacketIndex.<p>
    * The index pointing to the next packet in the current message.
    * 
    * @see #removeNoWait()
    */
    public int getNextPacketIndex()
        {
        return __m_NextPacketIndex;
        }
    
    /**
    * Getter for property PacketCounter.<p>
    * The number of Packets in the backing Queue.
    */
    public AtomicCounter getPacketCounter()
        {
        return __m_PacketCounter;
        }
    
    /**
    * @see #add(Object)
    */
    public synchronized boolean addHead(Object oElement)
        {
        throw new UnsupportedOperationException();
        }
    
    /**
    * Return true iff this PacketAdapter is empty.
    * 
    * @return true iff the size of this PacketAdapter is zero
    */
    public boolean isEmpty()
        {
        // Emptiness comes from the packet counter, not from an element list, because this adapter
        // keeps none of its own.
        return size() == 0;
        }
    
    /**
    * Not supported.
    */
    public Iterator iterator()
        {
        throw new UnsupportedOperationException();
        }
    
    /**
    * Not supported.
    */
    public synchronized Object peekNoWait()
        {
        throw new UnsupportedOperationException();
        }
    
    /**
    * @see #removeNoWait
    */
    public Object remove(long cMillis)
        {
        throw new UnsupportedOperationException();
        }
    
    /**
    * Setter for property LastPacketIndex.<p>
    * The index pointing to the last packet in the current message.
    * 
    * @see #removeNoWait()
    */
    protected void setLastPacketIndex(int i)
        {
        __m_LastPacketIndex = i;
        }
    
    /**
    * Setter for property NextMessage.<p>
    * The next message.
    * 
    * @see #removeNoWait()
    */
    protected void setNextMessage(Message message)
        {
        __m_NextMessage = message;
        }
    
    /**
    * Setter for property NextPacketIndex.<p>
    * The index pointing to the next packet in the current message.
    * 
    * @see #removeNoWait()
    */
    protected void setNextPacketIndex(int i)
        {
        __m_NextPacketIndex = i;
        }
    
    protected void __initPrivate() {
        super.__initPrivate();
    }
    
    /**
    * Setter for property PacketCounter.<p>
    * The number of Packets in the backing Queue.
    */
    protected void setPacketCounter(AtomicCounter counter)
        {
        __m_PacketCounter = counter;
        }
    
    public void onInit()
        {
        // The counter is created before super.onInit(), so it already exists if initialization in
        // the superclass calls size().
        setPacketCounter(AtomicCounter.newAtomicCounter());
        super.onInit();
        }
    
    /**
    * @return the human-readable description of the contents of this PacketAdapter
    */
    public String toString()
        {
        StringBuffer sb = new StringBuffer();
        
        sb.append(get_Name())
          .append("{size=").append(size())
          .append(", NextIndex=").append(getNextPacketIndex())
          .append(", LastIndex=").append(getLastPacketIndex())
          .append('}');
        
        return sb.toString();
        }
    
    public static Class get_CLASS() {
        Class clz;
        try {
            clz = Class.forName("com.tangosol.coherence/component/util/daemon/queueProcessor/packetProcessor/PacketPublisher$InQueue$PacketAdapter".replace('/', '.'));
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return clz;
    }
    
    public void __init()
        {
        // private initialization
        __initPrivate();
        
        // state initialization: private properties
        try
            {
            // This adapter stores no elements; it reads packets through to the parent message
            // queue.
            setElementList(null);
            }
        catch (Exception e)
            {
            // re-throw as a runtime exception
            throw new WrapperException(e);
            }
        
        // signal the fact that the construction is complete
        set_Constructed(true);
        }
    
    /**
     * Remove the first Packet from the front of the queue.
     */
    public Object removeNoWait() {
        Message message = getNextMessage();
        boolean fNewMessage;
        int iPacket, iPacketLast;
        
        if (message == null) {
            // The parent queue holds messages, and each one is split into packets here one at a
            // time.
            message = (Message) ((Queue) get_Parent()).removeNoWait();
            if (message == null) {
                return null;
            }
            
            // an unvisited message
            iPacket = 0;
            // For example, a message with 3 parts gives a last index of 2, and packets 0, 1 and 2
            // are handed out over three calls.
            iPacketLast = message.getMessagePartCount() - 1;
            fNewMessage = true;
        } else {
            iPacket = getNextPacketIndex();
            iPacketLast = getLastPacketIndex();
            fNewMessage = false;
        }
        
        // The message is kept as current only while more of its packets remain. A one-part message
        // is never stored, so NextMessage stays null.
        if (iPacket < iPacketLast) {
            if (fNewMessage) {
                setNextMessage(message);
                setLastPacketIndex(iPacketLast);
            }
            setNextPacketIndex(iPacket + 1);
        } else if (!fNewMessage) {
            setNextMessage(null);
        }
        
        // The counter is lowered for each packet handed out, so whoever adds messages must raise
        // it by their part count for size() to stay correct.
        getPacketCounter().decrement();
        
        return message.getPacket(iPacket);
    }
    
    /**
    * Return the number of Packets in this queue.
    */
    public int size()
        {
        // The count is narrowed to int, so size() is correct only while the packet count fits in
        // an int.
        return (int) getPacketCounter().getCount();
        }
    
    // Data members
    private static ListMap __mapChildren;
    
    // Static initializer
    static {
        __initStatic();
    }
}
