package com.tangosol.coherence.component.util;

/**
 * A FIFO queue of elements kept in its ElementList and guarded by its own monitor; adding
 * wakes the threads waiting in remove(long).
 */
public class Queue
        extends com.tangosol.coherence.component.Util
    {
    // ---- Fields declarations ----

    /**
     * Map of child classes.
     */
    private static com.tangosol.util.ListMap __mapChildren;

    // the elements, head first
    private volatile java.util.List __m_ElementList = new java.util.LinkedList();

    // Default constructor
    public Queue()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public Queue(String sName, com.tangosol.coherence.Component compParent, boolean fInit)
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
        // The child class registered as "Iterator" is what iterator() creates.
        __mapChildren = new com.tangosol.util.ListMap();
        __mapChildren.put("Iterator", Queue$Iterator.get_CLASS());
        }

    protected java.util.Map get_ChildClasses()
        {
        return __mapChildren;
        }

    public java.util.List getElementList()
        {
        return __m_ElementList;
        }

    public void setElementList(java.util.List list)
        {
        __m_ElementList = list;
        }

    /**
     * Append the element at the tail.
     */
    public synchronized boolean add(Object oElement)
        {
        getElementList().add(oElement);
        // Wakes every waiter in remove(long). Each one rechecks for an element.
        notifyAll();
        return true;
        }

    /**
     * Insert the element at the head, to be removed first.
     */
    public synchronized boolean addHead(Object oElement)
        {
        // Puts the element ahead of everything already queued.
        getElementList().add(0, oElement);
        notifyAll();
        return true;
        }

    /**
     * Elements of this queue are visible as soon as they are added: nothing to flush.
     */
    public void flush()
        {
        }

    public synchronized boolean isEmpty()
        {
        return getElementList().isEmpty();
        }

    public synchronized int size()
        {
        return getElementList().size();
        }

    public synchronized Object peekNoWait()
        {
        java.util.List list = getElementList();
        return list.isEmpty() ? null : list.get(0);
        }

    public synchronized Object removeNoWait()
        {
        java.util.List list = getElementList();
        return list.isEmpty() ? null : list.remove(0);
        }

    /**
     * Remove the head element, waiting up to cMillis (0 = without limit) for one; null when
     * none came in time or the thread was interrupted (the interrupt stays set).
     */
    public synchronized Object remove(long cMillis)
        {
        // cMillis 0 or less means no time limit.
        long ldtEnd = cMillis > 0L ? System.currentTimeMillis() + cMillis : Long.MAX_VALUE;
        // A loop, because another woken waiter may take the element first.
        while (isEmpty())
            {
            // Example: with cMillis 500, a wakeup after 300 ms with the queue still empty waits
            // the remaining 200 ms. wait(0) waits without limit.
            long cWait = cMillis > 0L ? ldtEnd - System.currentTimeMillis() : 0L;
            if (cMillis > 0L && cWait <= 0L)
                {
                return null;
                }
            try
                {
                wait(cWait);
                }
            catch (InterruptedException e)
                {
                Thread.currentThread().interrupt();
                return null;
                }
            }
        // Still under this monitor, so the element just found is the one removed.
        return removeNoWait();
        }

    /**
     * Iterate over a snapshot of the elements, head first.
     */
    public java.util.Iterator iterator()
        {
        // When no child is made, a plain Queue$Iterator is created and linked instead.
        Queue$Iterator iter = (Queue$Iterator) _newChild("Iterator");
        if (iter == null)
            {
            iter = new Queue$Iterator();
            _linkChild(iter);
            }
        iter.setElements(snapshotElements());
        return iter;
        }

    /**
     * The elements, head first, as they are now.
     */
    protected synchronized Object[] snapshotElements()
        {
        // Copied under this monitor, so the snapshot does not mix states before and after a
        // concurrent add or remove.
        return getElementList().toArray();
        }

    public String toString()
        {
        return get_Name() + "{size=" + size() + '}';
        }

    //++ Java CLASS
    public static Class get_CLASS()
        {
        return Queue.class;
        }
    //-- Java CLASS
    }
