package com.tangosol.coherence.component.util.queue.concurrentQueue;

/**
 * A ConcurrentQueue of two lists: producers append to the tail list (the ElementList), the
 * consumer takes from the head list (HeadElementList) under the HeadLock; when the head list
 * runs empty the two lists are swapped, so producers and consumer rarely meet on one list.
 */
public class DualQueue
        extends com.tangosol.coherence.component.util.queue.ConcurrentQueue
    {
    // ---- Fields declarations ----

    /**
     * Map of child classes.
     */
    private static com.tangosol.util.ListMap __mapChildren;

    // the list the consumer takes from
    private volatile java.util.List __m_HeadElementList;

    // guards the head list and the swap
    private Object __m_HeadLock;

    // Default constructor
    public DualQueue()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public DualQueue(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
        {
        // Same pattern as ConcurrentQueue: initialization runs once, after the constructor chain.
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
        __mapChildren.put("Iterator", com.tangosol.coherence.component.util.Queue$Iterator.get_CLASS());
        }

    protected java.util.Map get_ChildClasses()
        {
        return __mapChildren;
        }

    /**
     * Private initializer: the head list and its lock.
     */
    protected void __initPrivate()
        {
        super.__initPrivate();
        setHeadElementList(new com.tangosol.util.SafeLinkedList());
        setHeadLock(new Object());
        }

    public java.util.List getHeadElementList()
        {
        return __m_HeadElementList;
        }

    public void setHeadElementList(java.util.List list)
        {
        __m_HeadElementList = list;
        }

    public Object getHeadLock()
        {
        return __m_HeadLock;
        }

    public void setHeadLock(Object oLock)
        {
        __m_HeadLock = oLock;
        }

    /**
     * Insert the element in front of the head list.
     */
    public boolean addHead(Object oElement)
        {
        // The element goes in front of the head list, under the HeadLock, so the consumer gets it
        // next, ahead of the tail list.
        synchronized (getHeadLock())
            {
            getHeadElementList().add(0, oElement);
            }
        onAddElement();
        return true;
        }

    // under the HeadLock: the head list, refilled from the tail by a swap when it is empty
    private java.util.List ensureHead()
        {
        // Callers must hold the HeadLock. The swap happens only when the head list is empty, so
        // every head element is older than every tail element.
        java.util.List listHead = getHeadElementList();
        if (listHead.isEmpty())
            {
            java.util.List listTail = getElementList();
            if (!listTail.isEmpty())
                {
                // Producers now append to the emptied old head list; an add that still holds the
                // old tail list puts its element into the new head list.
                setElementList(listHead);
                setHeadElementList(listTail);
                listHead = listTail;
                }
            }
        return listHead;
        }

    public Object peekNoWait()
        {
        synchronized (getHeadLock())
            {
            java.util.List listHead = ensureHead();
            return listHead.isEmpty() ? null : listHead.get(0);
            }
        }

    public Object removeNoWait()
        {
        synchronized (getHeadLock())
            {
            java.util.List listHead = ensureHead();
            return listHead.isEmpty() ? null : listHead.remove(0);
            }
        }

    public boolean isEmpty()
        {
        // Reads both lists without the HeadLock, so a swap between the two reads can affect the
        // answer.
        return getHeadElementList().isEmpty() && getElementList().isEmpty();
        }

    public int size()
        {
        return getHeadElementList().size() + getElementList().size();
        }

    /**
     * The head list followed by the tail list, as they are now.
     */
    protected Object[] snapshotElements()
        {
        java.util.List listAll = new java.util.ArrayList();
        synchronized (getHeadLock())
            {
            // Head first, then tail, matching removal order; producers do not take the HeadLock,
            // so the tail may grow while it is copied.
            listAll.addAll(java.util.Arrays.asList(getHeadElementList().toArray()));
            listAll.addAll(java.util.Arrays.asList(getElementList().toArray()));
            }
        return listAll.toArray();
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return DualQueue.class;
        }
    //-- Java CLASS
    }
