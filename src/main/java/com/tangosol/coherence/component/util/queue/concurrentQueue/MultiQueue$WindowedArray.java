package com.tangosol.coherence.component.util.queue.concurrentQueue;

/**
 * The storage of a MultiQueue: the window of elements between the first one not yet
 * removed and the last one added, in order.
 */
public class MultiQueue$WindowedArray
        extends com.tangosol.coherence.component.Util
    {
    // ---- Fields declarations ----

    /**
     * Map of child classes.
     */
    private static com.tangosol.util.ListMap __mapChildren;

    // the elements in the window, first one first
    private final java.util.ArrayDeque __m_Elements = new java.util.ArrayDeque();

    // Default constructor
    public MultiQueue$WindowedArray()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public MultiQueue$WindowedArray(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    static
        {
        __initStatic();
        }

    // Adds all of the children of this class into the children map
    private static void __initStatic()
        {
        __mapChildren = new com.tangosol.util.ListMap();
        // Registers PlaceHolder as this array's child class.
        __mapChildren.put("PlaceHolder", MultiQueue$WindowedArray$PlaceHolder.get_CLASS());
        }

    protected java.util.Map get_ChildClasses()
        {
        return __mapChildren;
        }

    /**
     * Every method locks this array, so each call is atomic; MultiQueue takes no other lock.
     * ArrayDeque rejects null elements, so null always means empty.
     */
    public synchronized void add(Object oElement)
        {
        __m_Elements.addLast(oElement);
        }

    public synchronized void addFirst(Object oElement)
        {
        __m_Elements.addFirst(oElement);
        }

    public synchronized Object peekFirst()
        {
        return __m_Elements.peekFirst();
        }

    public synchronized Object removeFirst()
        {
        // Gives null on an empty window instead of throwing, as removeNoWait expects.
        return __m_Elements.pollFirst();
        }

    public synchronized int size()
        {
        return __m_Elements.size();
        }

    public synchronized Object[] toArray()
        {
        // A copy taken under the lock, first element first.
        return __m_Elements.toArray();
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com.tangosol.coherence/component/util/queue/concurrentQueue/MultiQueue$WindowedArray".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    //-- Java CLASS
    }
